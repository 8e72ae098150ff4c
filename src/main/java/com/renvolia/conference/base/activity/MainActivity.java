/*
 * Home screen: it points APIManager at the configured API address, builds a swipeable pager with
 * one page per station, and opens another screen from each home button. The pager adapter keeps
 * its fragments in an array sized to the station count and gives each page the shared play
 * listener. That listener either stops the stream or switches to the pressed station, and it
 * resets the buttons on every other page. The message button opens the login screen, logs in
 * through APIManager with this activity as its delegate, or opens messages. processFinish stores
 * the token from a successful login and then opens messages.
 */
package com.renvolia.conference.base.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.fragment.HomeStationFragment;
import com.renvolia.conference.base.utils.APIManager;
import com.renvolia.framework.controller.fragment.ProgressDialogFragment;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;
import com.renvolia.framework.view.CustomViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends ConferenceActivity implements APIManager.AsyncResponse, ViewPager.OnPageChangeListener {
    private CirclePageIndicator indStations;
    /**
     * One slot per pager position. The adapter constructor creates the array with numStations
     * slots, and getItem fills a slot the first time that position is requested.
     */
    private HomeStationFragment[] homeStationFragment;
    protected ProgressDialogFragment progressDialog;
    /**
     * Set in configureStations before the adapter is built, because the adapter constructor reads
     * it to size the array. It stays 0 when app.stations is null, and then no pager is set up.
     */
    int numStations = 0;
    private CustomViewPager vpHomeStations;
    private PagerAdapter mPagerAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_page);

        // When the framework is not initialised, the activity finishes before building any
        // stations or listeners. The layout set just above is still applied.
        if (app == null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
        } else {
            if (app.config != null) {
                Log.e("setting api url");
                // The API address is only replaced when the config holds a "urls"/"apiUrl" value;
                // otherwise APIManager keeps whatever address it already has.
                String apiUrl = app.config.getValue("urls", "apiUrl");
                if (apiUrl != null)
                    APIManager.setApiUrl(apiUrl);
            }
            // Setting the status bar colour requires API 21 (Lollipop) or later, so older devices
            // keep the default bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.white));
            }
            addImg = (ImageView) findViewById(R.id.imgAdvert);
            configureStations();
            // Only requests the Firebase registration token; the returned value is discarded here.
            FirebaseInstanceId.getInstance().getToken();
        }
    }

    /**
     * Must run after setContentView, because it looks up the pager and indicator in that layout.
     * It also handles a launch intent that asks to rate a session.
     */
    protected void configureStations() {
        if (app.stations != null) {
            numStations = app.stations.getTotalStations();
            vpHomeStations = (CustomViewPager) findViewById(R.id.vpHomeStations);
            // The adapter is created after numStations is set, so its array and getCount match the
            // station total.
            mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
            vpHomeStations.setOnPageChangeListener(this);
            vpHomeStations.setAdapter(mPagerAdapter);
            // With the offscreen limit at the station count, every station page stays attached.
            // The play listener's loop over the pager's children can then reach all of their
            // buttons.
            vpHomeStations.setOffscreenPageLimit(numStations);
            indStations = (CirclePageIndicator) findViewById(R.id.indStations);
            indStations.setViewPager(vpHomeStations);
        }
        // This runs even when no stations are configured. When "rateSession" is present, the
        // schedule details screen opens at the given position; if "position" is missing, getInt
        // returns 0.
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null && extras.containsKey("rateSession")) {
            Intent schedIntent = new Intent(this, ScheduleDetailsActivity.class);
            schedIntent.putExtra("rateSession", true);
            schedIntent.putExtra("position", extras.getInt("position"));
            schedIntent.putExtra("fromPlanner", false);
            startActivity(schedIntent);
        }
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            // The array length and getCount both come from numStations, so every position the
            // pager asks for is in range as long as numStations is not changed afterwards.
            homeStationFragment = new HomeStationFragment[numStations];
        }

        @Override
        public Fragment getItem(int position) {
            if (homeStationFragment[position] == null) {
                homeStationFragment[position] = HomeStationFragment.newInstance();
            }
            // The station id, name and play listener are bound again on every call, so a reused
            // fragment is refreshed from app.stations each time.
            homeStationFragment[position].setStation(position,
                    app.stations.getOption(position, "id"),
                    app.stations.getOption(position, "name"),
                    onPlayButtonClickListener);
            return homeStationFragment[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page that the pager restores with the activity's state skips getItem, so getItem
            // is asked here to give it its station.
            homeStationFragment[position] = (HomeStationFragment) super.instantiateItem(container, position);
            // The fragment stored above is non-null, so getItem returns that same instance after
            // binding its station.
            return getItem(position);
        }

        @Override
        public int getCount() {
            return numStations;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Clears the "appStarted" setting before exiting the whole app.
        if (app.settings.contains("appStarted"))
            app.settings.delete("appStarted");
        app.exit();
    }

    // listeners
    public void onHomeScheduleButtonListener(View v) {
        Log.d("onHomeScheduleButtonListener()");
        Intent schedIntent = new Intent(this, ScheduleActivity.class);
        startActivity(schedIntent);
    }

    public void onHomeSpeakersButtonListener(View v) {
        Log.d("onHomeSpeakersButtonListener()");
        Intent speakerIntent = new Intent(this, SpeakersActivity.class);
        startActivity(speakerIntent);
    }

    public void onHomePlannerButtonListener(View v) {
        Log.d("onHomePlannerButtonListener()");
        Intent plannerIntent = new Intent(this, PlannerActivity.class);
        startActivity(plannerIntent);
    }

    public void onHomeYouTubeButtonListener(View v) {
        Log.d("onHomeYouTubeButtonListener()");
        Intent ytIntent = new Intent(this, WebPageActivity.class);
        ytIntent.putExtra("title", this.getString(R.string.you_tube_page_title));
        // The page address comes from the "urls" section of the app config; the same source
        // supplies the map, ACRAS and info addresses below.
        ytIntent.putExtra("url", app.config.getValue("urls", "youTubeUrl"));
        startActivity(ytIntent);
    }

    public void onHomeSponsorButtonListener(View v) {
        Log.d("onHomeSponsorButtonListener()");
        Intent sponsIntent = new Intent(this, SponsorsActivity.class);
        startActivity(sponsIntent);
    }

    public void onHomeMapButtonListener(View v) {
        Log.d("onHomeMapButtonListener()");
        Intent mapIntent = new Intent(this, MapActivity.class);
        mapIntent.putExtra("title", this.getString(R.string.map_page_title));
        mapIntent.putExtra("url", app.config.getValue("urls", "mapImageUrl"));
        startActivity(mapIntent);
    }

    public void onHomeReviewDayButtonListener(View v) {
        Log.d("onHomeReviewDayButtonListener()");
        Intent rateIntent = new Intent(this, RateActivity.class);
        startActivity(rateIntent);
    }

    public void onHomeACRASButtonListener(View v) {
        Log.d("onHomeACRASButtonListener()");
        Intent acrasIntent = new Intent(this, AcrasActivity.class);
        acrasIntent.putExtra("title", this.getString(R.string.acras_title));
        acrasIntent.putExtra("url", app.config.getValue("urls", "acrasImageUrl"));
        acrasIntent.putExtra("background", app.config.getValue("urls", "acrasBackgroundImageUrl"));
        startActivity(acrasIntent);
    }

    public void onHomeDrinksButtonListener(View v) {
        Log.d("onHomeDrinksButtonListener()");
        Intent drinksIntent = new Intent(this, DrinksRegistrationActivity.class);
        startActivity(drinksIntent);
    }

    public void onHomeSocialButtonListener(View v) {
        Log.d("onHomeSocialButtonListener()");
        Intent socialIntent = new Intent(this, SocialActivity.class);
        startActivity(socialIntent);
    }

    public void onHomeInfoButtonListener(View v) {

        android.util.Log.d("XXX", "onHomeInfoButtonListener()");
        Intent infoIntent = new Intent(this, WebPageActivity.class);
        // The info page is opened with an empty title.
        infoIntent.putExtra("title", "");
        infoIntent.putExtra("url", app.config.getValue("urls", "infoUrl"));
        android.util.Log.d("XXX", "url: " + app.config.getValue("urls", "infoUrl"));
        startActivity(infoIntent);
    }

    public void onHomeMoreButtonListener(View v) {
        Log.d("onHomeMoreButtonListener()");
        Intent moreIntent = new Intent(this, MoreActivity.class);
        startActivity(moreIntent);
    }

    public void onHomeMessageButtonListener(View v) {
        Log.d("onHomeMessageButtonListener()");
        // Without a network connection, a non-cancelable dialog is shown whose "Settings..."
        // button opens the system wireless settings.
        if (Utils.isNetworkConnected(this)) {
            // The message button has three outcomes. With no saved pin, it opens login. With a pin
            // but no token, it logs in with the pin. With both saved, it opens messages directly.
            if (!app.settings.contains("account_pin")) {
                Log.d("!app.settings.contains(account_pin)");
                Intent pinIntent = new Intent(this, LoginActivity.class);
                startActivity(pinIntent);
            } else {
                if (!app.settings.contains("account_token")) {
                    // The delegate is set before the login request so that processFinish on this
                    // activity receives the result.
                    APIManager.delegate = this;
                    // login
                    progressDialog = new ProgressDialogFragment();
                    progressDialog.init("Logging in...", "", 1);
                    progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
                    APIManager.login(app.settings.getString("account_pin"));
                } else {
                    startMessageActivity();
                }
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(R.string.network_error_title_text));
            builder.setMessage(this.getString(R.string.network_error_message_text));
            builder.setCancelable(false);
            builder.setPositiveButton("Settings...", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 1234);
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.show();
        }
    }

    protected void startMessageActivity() {
        //Prepare to start the message page
        Intent msgIntent = new Intent(this, MessageActivity.class);
        startActivity(msgIntent);
    }

    /**
     * Sends the message text and the name "Twitter" as extras, and starts the screen with request
     * code 2.
     */
    protected void startMessageActivityWithMessage(String message) {
        Bundle extras = new Bundle();
        Intent msgIntent = new Intent(this, MessageActivity.class);
        extras.putString("message", message);
        extras.putString("name", "Twitter");
        msgIntent.putExtras(extras);
        startActivityForResult(msgIntent, 2);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the exit dialog instead of leaving, and the menu key is consumed with
        // no action.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The dialog offers three actions. Exit removes all observers from rdeApp.monitor, finishes
     * and calls app.exit(). Cancel only closes the dialog. Minimise stops on-demand playback if it
     * is paused, then finishes this activity without calling app.exit().
     */
    protected void showExitDialog() {
        // The theme wrapper applies DialogBaseTheme to this dialog only, not to the activity.
        ContextThemeWrapper newContext = new ContextThemeWrapper(this, R.style.DialogBaseTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(newContext);
        builder.setTitle(this.getString(R.string.exit_title_text));
        builder.setMessage(this.getString(R.string.exit_message_text));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.exit_exit_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (rdeApp.monitor != null)
                    rdeApp.monitor.deleteObservers();
                finish();
                app.exit();
            }
        });
        builder.setNegativeButton(R.string.exit_cancel_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });
        builder.setNeutralButton(R.string.exit_minimise_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // kill the activity
                if (app.isOnDemandPaused())
                    app.stopOnDemand();
                finish();
                Toast.makeText(thisActivity, R.string.exit_minimise_text, Toast.LENGTH_SHORT).show();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void processFinish(int callerId, int status, String result) {
        Log.e("processFinish callerId = " + callerId + " status = " + status);
        // dismiss any progress dialog
        if (progressDialog != null && progressDialog.isAdded())
            progressDialog.dismiss();
        // account checks
        if (callerId == APIManager.CALLER_LOGIN) {
            if (status == 200) {
                // login ok
                Log.e("login success");
                try {
                    JSONTokener jsonTokener;
                    jsonTokener = new JSONTokener(result);
                    JSONObject jsonObject = new JSONObject(jsonTokener);
                    try {
                        // For example, {"token":"abc","delegateId":42} stores account_token "abc"
                        // and stores 42 under both account_id and userId, then saves. If a key is
                        // missing or has another type, the exception is printed, nothing is saved,
                        // and messages still open.
                        String token = (String) jsonObject.get("token");
                        int delegateId = (int) jsonObject.get("delegateId");
                        app.settings.set("account_token", token);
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
                startMessageActivity();
            }
        }
    }

    /**
     * Each play button's tag holds its station index as a string; for example, the tag "2" selects
     * station 2.
     */
    public View.OnClickListener onPlayButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.e("onPlayButtonClickListener onClick");
            if (v.getTag() != null) {
                Log.e("onPlayButtonClickListener v.getTag() != null tag = " + v.getTag()
                        .toString());
                ImageButton lastPb;
                View lastPr;
                //reset any buffering buttons
                View viewButton;
                int stationNum = Integer.parseInt((String) v.getTag());
                // Resets the play and buffering views on every other child of the pager, skipping
                // the child that holds the pressed button (children are not in page order).
                // reset all except the current one
                for (int i = 0; i < vpHomeStations.getChildCount(); i++) {
                    // Pager children are not in page order, so the pressed button is recognised by
                    // identity rather than by index.
                    if (vpHomeStations.getChildAt(i).findViewById(R.id.btnPlayStop) != v) {
                        viewButton = vpHomeStations.getChildAt(i);
                        if (viewButton != null) {
                            lastPb = (ImageButton) viewButton.findViewById(R.id.btnPlayStop);
                            lastPr = viewButton.findViewById(R.id.prgBuffering);
                            if (lastPb != null)
                                lastPb.setImageResource(R.drawable.play_button);
                            if (lastPr != null)
                                lastPr.setVisibility(View.GONE);
                        }
                    }
                }
                // set the proper state for this button
                ImageButton currPb = (ImageButton) v;
                View parent = (View) v.getParent();
                View currPr = null;
                if (parent != null)
                    currPr = parent.findViewById(R.id.prgBuffering);
                // This branch stops when the pressed station is the current one and is playing, or
                // when the player is buffering on any station. For example, with station 1
                // playing, pressing 1 stops it, while pressing 3 switches to 3. During buffering,
                // any press stops.
                if ((stationNum == rdeApp.currentStationIdx && app.isPlaying()) ||
                        app.getPlayerState().equals
                                (StreamingApplication.PlayerState.BUFFERING)) {
                    // Stops only when something is active, that is, playing or in any state other
                    // than STOPPED.
                    if (app.isPlaying() || !app.getPlayerState().equals
                            (StreamingApplication.PlayerState.STOPPED)) {
                        app.stopStreaming();
                        if (currPb != null)
                            currPb.setImageResource(R.drawable.play_button);
                        if (currPr != null)
                            currPr.setVisibility(View.GONE);
                    }
                } else {
                    // Switching records the new index first, because the stream details below are
                    // read from rdeApp.currentStationIdx.
                    rdeApp.currentStationIdx = stationNum;
                    if (app.isPlaying() || !app.getPlayerState().equals
                            (StreamingApplication.PlayerState.STOPPED))
                        app.stopStreaming();
                    app.initStream(app.stations.getOption(rdeApp.currentStationIdx, "name"), app
                                    .stations.getOption(rdeApp.currentStationIdx, "description"),
                            app.stations.getOption(rdeApp.currentStationIdx, "highQualityStreamUrl"),
                            app.stations.getOption(rdeApp.currentStationIdx, "lowQualityStreamUrl"),
                            true, false);
                    // After the stream starts, the pressed button turns blank and its spinner
                    // shows, marking the buffering state until something else resets them.
                    app.startStreaming();
                    if (currPb != null)
                        currPb.setImageResource(R.drawable.blank_button);
                    if (currPr != null)
                        currPr.setVisibility(View.VISIBLE);
                }
            } else
                Log.e("onPlayButtonClickListener onClick v.getTag() is null");
        }
    };

    /**
     * The pager registers this activity as its page listener, but the three callbacks do nothing.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
