/*
 * Shows one speaker's photo, name, company and description as a header above the programme
 * sessions they appear in, all looked up in rdeApp.programFeed by the "speakerId" extra. Tapping a
 * session opens ScheduleDetailsActivity, and sharing fills a configured template with the
 * speaker's name and link. The message button runs a chain of steps: with no saved "account_pin"
 * it opens LoginActivity; otherwise it logs in through APIManager. processFinish then stores the
 * login reply, fetches delegates if none are cached, and opens NewMessageToSpeaker.
 * speakerDelegateId, set by displayMessageMe, is the state these steps share.
 */
package com.renvolia.conference.base.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.DelegatesItem;
import com.renvolia.conference.base.data.ProgrammeItem;
import com.renvolia.conference.base.data.SpeakerItem;
import com.renvolia.conference.base.list.SpeakerProgrammeListAdapter;
import com.renvolia.conference.base.utils.APIManager;
import com.renvolia.framework.controller.fragment.ProgressDialogFragment;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the APIManager callback, so login and delegate replies arrive in processFinish on this
 * instance.
 */
public class SpeakersDetailsActivity extends ConferenceActivity implements APIManager.AsyncResponse {

	// ******************************************
	// VARIABLES
	// ******************************************
	String speakerId = null;
	/**
	 * Filled once in onCreate and read by onShareButtonClick; when it stays null, sharing sends
	 * the configured template with its placeholders untouched.
	 */
	SpeakerItem item;
	/**
	 * Set by the mere presence of a "fromSchedule" extra, whatever its value;
	 * onHeaderBackButtonListener uses it to choose between finishing and returning to
	 * SpeakersActivity.
	 */
	protected boolean fromSchedule = false;
	/**
	 * Only set when the speaker has a delegate id; while null, every later step of the message
	 * chain stops with a log line instead of opening a screen.
	 */
	String speakerDelegateId = null;

	private TextView txtSpeakerDetailsName;
	private TextView txtSpeakerDetailsDes;
	private TextView txtSpeakerDetails;
	private ImageView imgSpeakerDetailsImage;
	private TextView imgWhereToCatch;
	private ListView lstSpeakerProgramme;
	private Toolbar tlbMain;
	protected ImageButton btnMessageMe;


	/**
	 * Shared by the login and delegates steps; processFinish dismisses whichever dialog is showing
	 * before it reads a reply.
	 */
	private ProgressDialogFragment progressDialog;


	// ******************************************
	// CALLBACKS
	// ******************************************
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speaker_detail_list);

		if (app != null && app.frameworkInitialised) {

			Intent intent = getIntent();

			// Without the extra, speakerId stays null and the whole details and sessions block
			// below is skipped, leaving an empty list under the header.
			if (intent.hasExtra("speakerId")) {
				speakerId = intent.getStringExtra("speakerId");
				if (rdeApp != null) {
					if (rdeApp.programFeed != null) {
						if (rdeApp.programFeed.getSpeakerById(speakerId) != null) {
							item = rdeApp.programFeed.getSpeakerById(speakerId);
						}
					}
				}
			}
			if (intent.hasExtra("fromSchedule")) {
				fromSchedule = true;
			}


			lstSpeakerProgramme = (ListView) findViewById(R.id.lstSpeakerProgramme);

			// The speaker details live in a list header so they scroll together with the sessions;
			// its views must be looked up before anything is written to them below.
			View header = View.inflate(this, R.layout.speaker_detail_header, null);
			if (header != null) {
				imgSpeakerDetailsImage = (ImageView) header.findViewById(R.id.imgSpeakerDetailsImage);
				txtSpeakerDetailsName = (TextView) header.findViewById(R.id.txtSpeakerDetailsName);
				txtSpeakerDetailsDes = (TextView) header.findViewById(R.id.txtSpeakerDetailsDes);
				txtSpeakerDetails = (TextView) header.findViewById(R.id.txtSpeakerDetails);
				imgWhereToCatch = (TextView) header.findViewById(R.id.imgWhereToCatch);
				btnMessageMe = (ImageButton) header.findViewById(R.id.btnMessageMe);

				// A header added with this call carries no data, so getItemAtPosition returns null
				// for it and the click listener ignores taps on the header.
				lstSpeakerProgramme.addHeaderView(header);

			}



			if (this.speakerId != null) {
				// Starts as an empty array so the adapter always gets a list; when the feed has no
				// sessions for this speaker, the "where to catch" label is hidden instead.
				ProgrammeItem[] programmeItems = new ProgrammeItem[0];
				if (rdeApp.programFeed.getProgrammesBySpeakerId(speakerId) != null)
				{
					programmeItems =  rdeApp.programFeed.getProgrammesBySpeakerId(speakerId);
				}
				else
				{
					imgWhereToCatch.setVisibility(View.GONE);
				}
				SpeakerProgrammeListAdapter adapter = new SpeakerProgrammeListAdapter(this, R.id.txtSpeakerDetailsName, programmeItems);
				lstSpeakerProgramme.setAdapter(adapter);
				lstSpeakerProgramme.setOnItemClickListener(onItemClickListener);


				if (rdeApp.programFeed.getSpeakerById(speakerId) != null) {

					SpeakerItem speakerItem = rdeApp.programFeed.getSpeakerById(speakerId);


					// Only addresses starting with "http" (which includes "https") are loaded;
					// otherwise the image view keeps whatever the layout gives it.
					if (speakerItem.imageUrl != null) {
						if (speakerItem.imageUrl.startsWith("http")) {

							// Loads through the application context and rounds the image corners
							// with a radius of 16 pixels.
							Glide.with(rdeApp).load(speakerItem.imageUrl).transform(new RoundedCorners(16)).into(imgSpeakerDetailsImage);
						}
					}
					if (speakerItem.name != null) {
						txtSpeakerDetailsName.setText(speakerItem.name);
					} else {
						txtSpeakerDetailsName.setText("");
					}
					if (speakerItem.company != null) {
						// Parsed as HTML so markup in the company text shows as styled text; a
						// null value clears the field instead.
						txtSpeakerDetailsDes.setText(Html.fromHtml(speakerItem.company));
					} else {
						txtSpeakerDetailsDes.setText("");
					}

					if (speakerItem.description != null) {
						txtSpeakerDetails.setText(Html.fromHtml(item.description));
					} else {
						txtSpeakerDetails.setText("");
					}

					// Decides whether the message button is shown and records the delegate id that
					// onMessageMeListener needs.
					displayMessageMe(speakerItem);

				}
			}

			tlbMain = (Toolbar) findViewById(R.id.tlbMain);
			// Picks the share menu for this screen's toolbar.
			this.menuResourceId = R.menu.share_menu;
			initToolbar();

		} else {
			Log.e("Tried to restart crashed app. Exiting.");
			finish();
		}
	}

	private void initToolbar() {
		// Set Status bar colour
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.golden_yellow));
		}
		setSupportActionBar(tlbMain);
		ActionBar actionBar = getSupportActionBar();
		// The title is blanked and the up arrow shown, so the header carries the speaker name
		// instead.
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Does nothing when the header failed to inflate and btnMessageMe is null; otherwise shows the
	 * button only when a delegate id exists.
	 */
	protected void displayMessageMe(SpeakerItem speakerItem) {
		Log.d("MESS displayMessageMe()");
		if (btnMessageMe != null) {
			Log.d("MESS item.delegateId: " + speakerItem.delegateId);
			if (speakerItem.delegateId != null) {
				speakerDelegateId = speakerItem.delegateId;
				btnMessageMe.setVisibility(View.VISIBLE);
			}else {
				btnMessageMe.setVisibility(View.GONE);
			}
		}
	}


	// ******************************************
	// METHODS
	// ******************************************
	protected void startScheduleDetailsActivity(ProgrammeItem item) {
		// The session is identified by its position field, and "fromSpeaker" marks where the
		// detail screen was opened from.
		Intent intent = new Intent(this,ScheduleDetailsActivity.class);
		intent.putExtra("position",item.position);
		intent.putExtra("fromSpeaker",true);
		startActivity(intent);
	}

	/**
	 * Builds the share text from the "shareMessageSpeaker" template. For example, "Hear
	 * #SPEAKER_NAME# at #LINK#" with name "Ann" and no link becomes "Hear Ann at ".
	 */
	@Override
	public void onShareButtonClick(View v) {
		Log.d("onShareButtonClick()");

		Bundle info = new Bundle();
		String subject = app.config.getValue("text", "shareSubjectSpeaker");
		// Stays empty when the config has no template, so the share then carries only the subject.
		String message = "";


		if (app != null && app.config != null && app.config.hasValue("text", "shareMessageSpeaker")) {

			message = app.config.getValue("text", "shareMessageSpeaker");

			if (item != null) {
				if (item.name != null) {
					message = message.replace("#SPEAKER_NAME#", item.name);
				}
				else
				{
					message = message.replace("#SPEAKER_NAME#", "");
				}

				if (item.link != null) {
					message = message.replace("#LINK#", item.link);
					info.putString("link", item.link);
				}
				else
				{
					message = message.replace("#LINK#", "");
				}

			}
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The chooser is dropped from the task when the task is reset, so relaunching the app does
		// not bring it back.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);

		startActivity(Intent.createChooser(intent, "Share"));
	}

	/**
	 * Sends the system back key through the same path as the header back button.
	 */
	@Override
	public void onBackPressed() {
		onHeaderBackButtonListener(null);
	}


	@Override
	public void onHeaderBackButtonListener(View view) {
		Log.d("onHeaderBackButtonListener()");
		// CLEAR_TOP with SINGLE_TOP brings an existing SpeakersActivity forward and closes screens
		// above it, instead of stacking a new copy.
		if (!fromSchedule) {
			Intent intent = new Intent(getApplicationContext(), SpeakersActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}else{
			finish();
		}
	}

	public void onMessageMeListener(View view) {
		Log.d("onMessageMeListener()");

		if (rdeApp != null && rdeApp.settings != null) {
			if (Utils.isNetworkConnected(this)) {
				// With no stored PIN the user must log in first; LoginActivity receives the
				// delegate id so it can carry on to the message.
				if (!app.settings.contains("account_pin")) {
					if (speakerDelegateId != null) {
						Log.e("speakerDelegateId!=null" + speakerDelegateId);
						startLoginActivity(speakerDelegateId);
					} else {
						Log.e("speakerDelegateId is null");
					}

				} else {
					// The delegate is a single static field, so it has to point here before the
					// request is sent, or the reply would reach another screen.
					APIManager.delegate = this;
					progressDialog = new ProgressDialogFragment();
					progressDialog.init("Logging in...", "", 1);
					progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");

					APIManager.login(app.settings.getString("account_pin"));
				}
			}
			else
			{
				// Offline: the dialog offers the system wireless settings screen and cannot be
				// dismissed by tapping outside it.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.network_error_title_text));
				builder.setMessage(getString(R.string.network_error_message_text));
				builder.setCancelable(false);

				// "Settings..." Button
				builder.setPositiveButton("Settings...", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),
						1234);
					}
				});

				// "Cancel" Button
				builder.setNegativeButton("Cancel", null);

				// Show the dialog
				builder.show();
			}
		}
	}

	protected void startLoginActivity(String speakerDelegateId) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("speakerDelegateId",speakerDelegateId);
		startActivity(intent);
	}



	// ******************************************
	// LISTENERS
	// ******************************************
	public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			ProgrammeItem item = (ProgrammeItem) adapterView.getItemAtPosition(position);
			if (item != null) {
				startScheduleDetailsActivity(item);
			}
		}
	};



	@Override
	public void processFinish(int requestCode, int responseCode, String result) {
		// A reply that comes after the screen was left is dropped.
		if (isFinishing() || isDestroyed())
			return;

		// Each reply, successful or not, first closes the progress dialog of the request it
		// answers.
		if (progressDialog != null && progressDialog.isAdded()) {
			progressDialog.dismiss();
		}

		// 1 = login request
		if (requestCode == APIManager.CALLER_LOGIN) {
			// Only 200 counts as success; any other code shows "Failed to login" and logs the body
			// if there is one.
			if (responseCode == 200) {
				Log.e("login success");
				try {
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject jsonObject = new JSONObject(jsonParser);

					try {

						// A missing value or a wrong value type fails the login, so no stale token is
						// used below.
						String token = (String) jsonObject.get("token");
						// The delegate id is stored under both "account_id" and "userId", and save
						// persists all three values together.
						int id = (int) jsonObject.get("delegateId");

						app.settings.set("account_token", token);

						app.settings.set("account_id", id);
						app.settings.set("userId", id);
						app.settings.save();

					} catch (JSONException e) {
						e.printStackTrace();
						new AlertDialog.Builder(this).setCancelable(true).setMessage("Failed to login").setPositiveButton("OK", null).show();
						return;
					} catch (Exception e) {
						e.printStackTrace();
						new AlertDialog.Builder(this).setCancelable(true).setMessage("Failed to login").setPositiveButton("OK", null).show();
						return;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					new AlertDialog.Builder(this).setCancelable(true).setMessage("Failed to login").setPositiveButton("OK", null).show();
					return;
				}

				// Delegates are fetched once per app session; when already cached, the flow skips
				// straight to the message screen.
				if (rdeApp.delegates == null) {
					progressDialog = new ProgressDialogFragment();
					progressDialog.init("Loading...", "", 1);
					progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
					// Uses the token saved just above; its reply comes back here under
					// CALLER_DELEGATES.
					APIManager.delegates(app.settings.getString("account_token"));

				} else {
					if (speakerDelegateId != null) {
						Log.e("speakerDelegateId!=null" + speakerDelegateId);
						Intent intent = new Intent(this, NewMessageToSpeaker.class);
						intent.putExtra("speakerDelegateId", speakerDelegateId);
						startActivity(intent);
					} else {
						Log.e("speakerDelegateId is null");

					}
				}
			} else {
				Log.e("login failed");
				if (result != null) {
					Log.e("login failed result = " + result);
				}

				new AlertDialog.Builder(this).setCancelable(true).setMessage("Failed to login").setPositiveButton("OK", null).show();
			}
		}
		// 2 = delegates request
		else if (requestCode == APIManager.CALLER_DELEGATES) {
			try {
				// A failed request has no result, which fails here like invalid data.
				JSONTokener jsonParser = new JSONTokener(result != null ? result : "");
				JSONArray jsonArray = new JSONArray(jsonParser);

				ArrayList<DelegatesItem> delegatesList = new ArrayList<DelegatesItem>();
				// A bad entry is skipped and the rest are kept; for example, three entries with a
				// non-object second one give two delegates.
				for (int i = 0; i < jsonArray.length(); i++) {
					try {

						DelegatesItem delegateItem = new DelegatesItem();
						delegateItem.populate(jsonArray.getJSONObject(i));

						delegatesList.add(delegateItem);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}


				// The array is sized from the list and then filled by toArray before sorting by
				// name.
				rdeApp.delegates = new DelegatesItem[delegatesList.size()];
				rdeApp.delegates = delegatesList.toArray(rdeApp.delegates);
				rdeApp.sortDelegateNameAlphabetically();

				if (app.settings.contains("lastHighId")) {
					String highId = app.settings.getString("lastHighId");
				}


				// With no delegate id, the delegates are still cached but no message screen opens.
				if (speakerDelegateId != null) {
					Log.e("speakerDelegateId!=null" + speakerDelegateId);
					Intent intent = new Intent(this, NewMessageToSpeaker.class);
					intent.putExtra("speakerDelegateId", speakerDelegateId);
					startActivity(intent);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				new AlertDialog.Builder(this).setCancelable(true).setMessage("Failed to load delegates").setPositiveButton("OK", null).show();
			}
		}
	}

}
