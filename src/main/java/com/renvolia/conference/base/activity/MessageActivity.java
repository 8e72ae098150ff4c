/*
 * Shows the user's conversations in a list and keeps it current by polling the server. APIManager
 * sends every reply to processFinish, because onResume registers this activity as
 * APIManager.delegate. While no list is shown yet, onResume shows a loading dialog and starts a
 * chain: delegates first when none are cached, whose reply then asks for the conversations. The
 * conversation reply fills the list, stores the items in rdeApp.conViewItem so clicks can find
 * them, clears isRefreshing and schedules the refreshMessages tick on mHandler. A 401 on any
 * request other than login starts a re-login with the stored pin, and a successful login carries
 * on the same chain.
 */
package com.renvolia.conference.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.ConversationOverviewItem;
import com.renvolia.conference.base.data.DelegatesItem;
import com.renvolia.conference.base.list.ConversationAdapter;
import com.renvolia.conference.base.utils.APIManager;
import com.renvolia.framework.controller.fragment.ProgressDialogFragment;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Message page class
 * 
 * */
public class MessageActivity extends ConferenceActivity implements APIManager.AsyncResponse {

	/* MEMBERS */
	protected ListView lstMessages;
	/**
	 * Built once by initAdapter, the first time a non-empty list arrives; later replies refresh it
	 * in place.
	 */
	protected ConversationAdapter conversationAdapter;

	private TextView txtNoMessage;
	/**
	 * Only one dialog is kept; each new one dismisses the previous one if it is still added.
	 */
	private ProgressDialogFragment progressDialog;

	/**
	 * All polling ticks are posted here, so onPause and onDestroy can cancel every pending tick
	 * with one call.
	 */
	private Handler mHandler = new Handler();
	boolean isRefreshing = false;
	/**
	 * Set in onPause and onDestroy and cleared in onResume. A tick scheduled by a reply that
	 * arrives after onPause finds it true, so it neither sends a request nor reschedules itself.
	 */
	boolean isPaused = false;

	/* OVERRIDES */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		/* Call to super.onCreate() */
		super.onCreate(savedInstanceState);

		/* Set the layout for this screen */
		setContentView(R.layout.message_page);

		/* Ensure framework is initialised */

		if (app != null && app.frameworkInitialised) {

			/* Set txt view */
			txtNoMessage = (TextView) findViewById(R.id.txtNoMessage);

			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				ab.setTitle("");
				ab.setDisplayUseLogoEnabled(false);
				ab.setDisplayHomeAsUpEnabled(true);
			}

		} else {

			/* Attempting to recover from crashing to home screen */

			/* Exit */
			Log.e("Tried to restart crashed app. Exiting.");
			// Calling finish in onCreate ends the activity without running onResume, so no request
			// is sent.
			finish();
		}

	}

	@Override
	public void onResume() {
		Log.d("onResume()");
		super.onResume();
		// APIManager.delegate is a single static field, so replies go to whichever activity
		// registered last; re-registering on every resume takes it back.
		APIManager.delegate = this;
		isPaused = false;
		// lstMessages stays null until showMessageList runs or an unparseable conversation reply
		// is handled, so only the first load shows the loading dialog. After that, resuming just
		// polls.
		if (lstMessages == null) {

			// The dialog is shown from a posted runnable, so it appears after onResume returns.
			new Handler().post(new Runnable() {
				@Override
				public void run() {

					// Show progress dialog
					if (progressDialog != null
							&& progressDialog.isAdded()) {
						progressDialog.dismiss();
					}

					progressDialog = new ProgressDialogFragment();
					progressDialog.init("Loading...", "", 1);
					progressDialog.show(getSupportFragmentManager(),
							"ProgressDialogFragment");

				}
			});
			
			// isRefreshing stops a second request chain while one is in flight. Only the end of
			// the chain, a conversation list reply (callerId 4) or a failed request, clears it.
			if(!isRefreshing)
			{
				isRefreshing = true;
				// Delegates cached in rdeApp are reused; otherwise the delegates reply starts the
				// conversation request.
				if(rdeApp.delegates == null)
				{
					APIManager.delegates(app.settings
							.getString("account_token"));
				}
				else
				{
					APIManager.getAllConversations(app.settings
							.getString("account_token"));
				}
			}
			
		}
		else if(mHandler != null)
		{
			// Any pending tick is removed before one is posted now, so the list refreshes at once
			// and only one tick chain runs.
			mHandler.removeCallbacks(refreshMessages);
			mHandler.post(refreshMessages);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
		if(mHandler != null)
		{
			// A null token removes every pending callback and message on mHandler, including the
			// scheduled refreshMessages.
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isPaused = true;
		if(mHandler != null)
		{
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/* INSTANCE METHODS */

	public void showMessageList(final ArrayList<ConversationOverviewItem> convObject) {
		Log.e("showMessageList");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// lstMessages is assigned here, inside the posted runnable, so onResume only
				// switches to polling after this has run on the UI thread.
				lstMessages = (ListView) findViewById(R.id.lstMessages);
				txtNoMessage = (TextView) findViewById(R.id.txtNoMessage);

				// An empty reply hides the list and shows the no-message text, but leaves the
				// adapter holding the previous items.
				if (convObject.size() > 0) {

					if(lstMessages.getVisibility() != View.VISIBLE)
					{
						lstMessages.setVisibility(View.VISIBLE);
						txtNoMessage.setVisibility(View.GONE);
					}

					if(lstMessages.getAdapter() == null)
					{
						initAdapter(convObject);
					}
					else
					{
						conversationAdapter.refresh(convObject);
					}
				} else {
					if(lstMessages.getVisibility() != View.INVISIBLE)
					{
						lstMessages.setVisibility(View.INVISIBLE);
						txtNoMessage.setVisibility(View.VISIBLE);
					}
				}
			}
		});

	}
	
	/**
	 * Does nothing here. processFinish calls it with the sorted list just before showMessageList,
	 * so a subclass can override it.
	 */
	protected void updateHeader(final ArrayList<ConversationOverviewItem> convObject)
	{
		
	}

	protected void initAdapter(ArrayList<ConversationOverviewItem> messageObject)
	{
		conversationAdapter = new ConversationAdapter(this,
				R.id.txtMessageName, messageObject);
		lstMessages.setAdapter(conversationAdapter);
		// Clicks are resolved through rdeApp.conViewItem, not through the adapter.
		lstMessages.setOnItemClickListener(onMessagesListItemClickListener);
	}
	
	protected void startMessageViewActivity(int conversationId)
	{
		/* Start activity */
		Intent intent = new Intent(MessageActivity.this,
				MessageViewActivity.class);
		// The id is passed under the key conversationId.
		intent.putExtra("conversationId", conversationId);
		startActivity(intent);
	}
	
	/* BUTTONS */

	@Override
	public void onBackPressed() {
		finish();
	}

	public void onLogoutButtonListener(View view) {
		Log.d("onLogoutButtonListener()");

		/* Delete credentials */
		app.settings.delete("account_pin");
		// All four stored credential keys are deleted, and save persists the removal before the
		// main screen starts.
		app.settings.delete("account_token");
		app.settings.delete("account_id");
		app.settings.delete("userId");
		app.settings.save();

		/* Remove data */
		rdeApp.delegates = null;
		
		/* Start main activity */
		startMainActivity();
	}

	/* NAVIGATION */

	protected void startMainActivity() {
		/* Start activity */
		startActivity(new Intent(MessageActivity.this, MainActivity.class));
		finish();
	}

	public void onNewMessageListener(View view) {
		Log.d("onNewMessageListener()");

		// The new message screen lists the delegates, so it opens once they are loaded.
		if (rdeApp.delegates == null)
			return;

		/* Start activity */
		startActivity(new Intent(MessageActivity.this,
				NewMessageDelegateActivity.class));
	}

	/* LISTENERS */

	public AdapterView.OnItemClickListener onMessagesListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int conversationId = -1;
			// rdeApp.conViewItem comes from the same sorted list as the adapter, so a row position
			// indexes it directly. A position past its end is ignored.
			if (position < rdeApp.conViewItem.length) {
				conversationId = rdeApp.conViewItem[position].conversationId;

				/* Start activity */
				startMessageViewActivity(conversationId);
			}
		}
	};

	/**
	 * Each tick asks for delegates when they failed to load, or for conversations when no chain is
	 * running. While not paused it always schedules itself again after
	 * rdeApp.messageRefreshInterval, whether or not it sent a request.
	 */
	Runnable refreshMessages = new Runnable() {
		@Override
		public void run() {
			if(!isPaused)
			{
				// Delegates that failed to load are asked for again; their reply chains into
				// the conversations.
				if(!isRefreshing && rdeApp.delegates == null)
				{
					APIManager.delegates(app.settings
							.getString("account_token"));
				}
				else if(!isRefreshing)
				{
					APIManager.getAllConversations(app.settings
							.getString("account_token"));
				}
				if(mHandler != null)
				{
					// Removing before posting keeps at most one tick pending.
					mHandler.removeCallbacks(refreshMessages);
					mHandler.postDelayed(refreshMessages, rdeApp.messageRefreshInterval);
				}
			}
			
		}
	};

	/* ASYNC */
	
	@Override
	public void processFinish(int callerId, int requestStatus,
			String result) {
		/* Handle results and flow here, using callerId and requestStatus */
		Log.e("Message processFinish callerId = " + callerId
				+ " , requestStatus = " + requestStatus + " , result = "
				+ result);
		// APIManager gives no body for a status other than 200, so a 401 comes with none. A failed
		// request, or a 401 on the re-login itself, is handled after this block.
		if (result != null || (callerId != APIManager.CALLER_LOGIN && requestStatus == 401)) {

			try {

				// isRefreshing stays true during the re-login, and the login reply starts the
				// chain again.
				if (callerId != APIManager.CALLER_LOGIN && requestStatus == 401) {

					/* OFFER BACK UP (LOGGING IN) */
					new Handler().post(new Runnable() {
						@Override
						public void run() {

							// Show progress dialog
							if (progressDialog != null
									&& progressDialog.isAdded()) {
								progressDialog.dismiss();
							}

							progressDialog = new ProgressDialogFragment();
							progressDialog.init("Logging in...", "", 1);
							progressDialog.show(getSupportFragmentManager(),
									"ProgressDialogFragment");

						}
					});

					// The stored pin is sent again to get a new token.
					APIManager.login(app.settings.getString("account_pin"));
				} else {

					/* Successful response below */

					if (callerId == APIManager.CALLER_DELEGATES) { // get all delegates list

						try {

							JSONTokener tokener = new JSONTokener(result);
							JSONArray array = new JSONArray(tokener);

							ArrayList<DelegatesItem> delegatesObject = new ArrayList<DelegatesItem>();
							for (int i = 0; i < array.length(); i++) {

								DelegatesItem delegItem = new DelegatesItem();
								// An entry that fails to populate is skipped; the rest are kept.
								try {
									delegItem.populate(array.getJSONObject(i));
									delegatesObject.add(delegItem);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// When account_id is not -1, every delegate whose id equals it is
							// dropped. Iterating over a copy lets delegatesObject shrink without
							// breaking the iterator. Example: ids [3, 7, 3] with account_id 3
							// leave [7].
							if(app.settings.getInt("account_id") != -1)
							{

								/* Remove the logged-in user from the list */
								ArrayList<DelegatesItem> tmpDelegatesObject = new ArrayList<DelegatesItem>(
										delegatesObject);
								for (Iterator<DelegatesItem> iterator = tmpDelegatesObject
										.iterator(); iterator.hasNext();) {
									DelegatesItem value = iterator.next();
									if (value.id == app.settings
											.getInt("account_id")) {
										delegatesObject.remove(value);
									}
								}
							}

							// The array is sized to the filtered list, filled by toArray, then
							// sorted by name.
							rdeApp.delegates = new DelegatesItem[delegatesObject
									.size()];
							rdeApp.delegates = delegatesObject
									.toArray(rdeApp.delegates);
							rdeApp.sortDelegateNameAlphabetically();

							// The flag stays set because the chain continues with the conversation
							// request.
							isRefreshing = true;
							APIManager.getAllConversations(app.settings.getString("account_token"));
							
						} catch (JSONException e) {
							e.printStackTrace();
							// The conversations still load, only their delegates' names stay unknown.
							APIManager.getAllConversations(app.settings.getString("account_token"));
						}

					} else if (callerId == APIManager.CALLER_ALL_CONVERSATION) {

						if (progressDialog != null
								&& progressDialog.isAdded()) {
							progressDialog.dismiss();
						}

						try {

							JSONTokener tokener = new JSONTokener(result);
							JSONArray array = new JSONArray(tokener);

							ArrayList<ConversationOverviewItem> conViewObject = new ArrayList<ConversationOverviewItem>();
							for (int i = 0; i < array.length(); i++) {

								ConversationOverviewItem conViewItem = new ConversationOverviewItem();
								try {
									conViewItem
											.populate(array.getJSONObject(i));
									conViewObject.add(conViewItem);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							/* SORT */
							Collections.sort(conViewObject);

							updateHeader(conViewObject);
							showMessageList(conViewObject);

							// This is assigned on the calling thread, while the list update runs
							// later on the UI thread. Both use the same sorted list.
							rdeApp.conViewItem = new ConversationOverviewItem[conViewObject
									.size()];
							rdeApp.conViewItem = conViewObject
									.toArray(rdeApp.conViewItem);
							
						} catch (JSONException e) {
							e.printStackTrace();

							// Assigning lstMessages here also means later resumes poll instead of
							// showing the loading dialog again.
							lstMessages = (ListView) findViewById(R.id.lstMessages);
							lstMessages.setVisibility(View.INVISIBLE);
							txtNoMessage.setVisibility(View.VISIBLE);
						}

						// Clearing the flag lets polling issue requests again, whether or not the
						// list parsed. The next tick is then scheduled from this response.
						isRefreshing = false;
						if(mHandler != null)
						{
							mHandler.removeCallbacks(refreshMessages);
							mHandler.postDelayed(refreshMessages, rdeApp.messageRefreshInterval);
						}

					} else if (callerId == APIManager.CALLER_LOGIN && requestStatus == 200) {
						Log.e("login success");

						try {

							JSONTokener tokener = new JSONTokener(result);
							JSONObject loginObject = new JSONObject(tokener);

							try {

								Log.e(loginObject.toString(2));

								// The casts require the token to be a string and delegateId an
								// integer. A ClassCastException is caught by the Exception
								// handler, and the previously stored values are kept.
								String token = (String) loginObject.get("token");
								Log.e("token = " + token);

								int delegateId = (Integer) loginObject.get("delegateId");

								app.settings.set("account_token", token);
								// account_id and userId both take the delegate id. Later delegate
								// replies use account_id to drop the user's own entry.
								app.settings.set("account_id", delegateId);
								app.settings.set("userId", delegateId);
								app.settings.save();

							} catch (JSONException e) {
								e.printStackTrace();

							} catch (Exception e) {
								e.printStackTrace();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						/* Initialise message list */
						/* If delegates listed already */
						if (rdeApp.delegates != null) {
							APIManager.getAllConversations(app.settings
									.getString("account_token"));
						} else {
							APIManager.delegates(app.settings
									.getString("account_token"));
						}

					}
				}
			} catch (Exception e) {
				// Any other exception is only printed.
				e.printStackTrace();
			}
		} else if (callerId == APIManager.CALLER_DELEGATES) {
			// The conversations still load, only their delegates' names stay unknown.
			APIManager.getAllConversations(app.settings.getString("account_token"));
		} else if (callerId == APIManager.CALLER_LOGIN || callerId == APIManager.CALLER_ALL_CONVERSATION) {
			// A failed list or re-login closes the dialog, and polling asks again later.
			if (progressDialog != null && progressDialog.isAdded()) {
				// The dialog may belong to the first load or to a re-login.
				progressDialog.dismiss();
			}
			isRefreshing = false;
			if(mHandler != null)
			{
				// The tick is rescheduled from here, so polling continues after a failure.
				mHandler.removeCallbacks(refreshMessages);
				mHandler.postDelayed(refreshMessages, rdeApp.messageRefreshInterval);
			}
		}

	}

}
