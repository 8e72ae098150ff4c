/*
 * Shows one programme session, picked from the application's programme feed by the "position"
 * extra, with its time line, description and speakers, and lets the user change its planner entry,
 * share it or open rating. onCreate resolves the item and fills the views, initToolbar colours the
 * bars from the stream style or falls back to initDefaultToolbar, and onResume refreshes the
 * planner button. The button's label and action depend on wasRated, item.isFinished and
 * rateSession. Adding to the planner schedules a rating alarm through addRatingReminder, and
 * removing cancels it through removeRatingReminder, which must build a matching PendingIntent.
 */
package com.renvolia.conference.base.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.Constants;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.PlannerItem;
import com.renvolia.conference.base.data.ProgrammeItem;
import com.renvolia.conference.base.data.SpeakerItem;
import com.renvolia.conference.base.list.ScheduleSpeakerListAdapter;
import com.renvolia.conference.base.receiver.RateAlarmReceiver;
import com.renvolia.conference.base.utils.StyleManager;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.Log;

public class ScheduleDetailsActivity extends ConferenceActivity {

    /**
     * The session shown; set in onCreate from the feed and read by the toolbar, share and planner
     * code.
     */
    protected ProgrammeItem item;
    /**
     * Index into rdeApp.programFeed; stays 0 without a "position" extra, and is passed on to
     * SessionNoteActivity and the rating alarm.
     */
    protected int programmePosition = 0;
    protected boolean fromPlanner = false;
    protected boolean fromSpeaker = false;

    /**
     * Becomes true only when the feed returns speakers for the item's id.
     */
    protected boolean hasSpeakers;

    private Toolbar tlbMain;

    private ImageView imgToolbarImage;
    private TextView txtScheduleDetail;
    private TextView txtScheduleDetailTitle;
    private TextView txtScheduleDetailTime;
    private TextView txtScheduleDetailDesc;
    private TextView txtScheduleDetailSpeakersTitle;
    private ListView lstScheduleDetailSpeakers;

    private TextView txtAddRemovePlanner;
    /**
     * True when the button should offer rating instead of planner changes; set from the intent
     * extra, from stored settings, or from the result of addRatingReminder.
     */
    protected boolean rateSession = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_details_page);
        // app and frameworkInitialised come from ConferenceActivity; rdeApp may still be null, so
        // it is taken from the application singleton.
        if (app != null && app.frameworkInitialised) {
            if (rdeApp == null)
                rdeApp = ConferenceMainApplication.getInstance();

            Intent intent = getIntent();
            if (intent.hasExtra("position"))
                programmePosition = intent.getIntExtra("position", 0);

            // Only the presence of the "fromSpeaker" extra counts, and the value of "fromPlanner".
            // They steer back navigation and toolbar colours.
            if (intent.hasExtra("fromSpeaker"))
                fromSpeaker = true;

            Log.e("SCHED programmePosition = " + String.valueOf(programmePosition));

            fromPlanner = intent.getBooleanExtra("fromPlanner", false);

            // item stays null if the feed or the position is missing. The lines below read item
            // fields directly, so without an item the page finishes.
            if (rdeApp != null && rdeApp.programFeed != null && rdeApp.programFeed.getItemByPosition(programmePosition) != null)
                item = rdeApp.programFeed.getItemByPosition(programmePosition);

            if (item == null) {
                finish();
                return;
            }

            Log.e("SCHED item.title: " + item.title);

            lstScheduleDetailSpeakers = (ListView) findViewById(R.id.lstScheduleDetailSpeakers);
            View footerView = View.inflate(this, R.layout.footer_64dp, null);
            // addFooterView is called before setAdapter, which older ListView versions require.
            lstScheduleDetailSpeakers.addFooterView(footerView);

            txtScheduleDetail = (TextView) findViewById(R.id.txtScheduleDetail);
            txtScheduleDetailTitle = (TextView) findViewById(R.id.txtScheduleDetailTitle);
            txtScheduleDetailTime = (TextView) findViewById(R.id.txtScheduleDetailTime);
            txtScheduleDetailDesc = (TextView) findViewById(R.id.txtScheduleDetailDesc);
            txtScheduleDetailSpeakersTitle = (TextView) findViewById(R.id.txtScheduleDetailSpeakersTitle);
            imgToolbarImage = (ImageView) findViewById(R.id.imgToolbarImage);

            // Speakers are looked up by the item's programme id; without an id or speakers the
            // list keeps its layout visibility and no click listener is set.
            if (item.id != null && rdeApp.programFeed.getSpeakerByProgrammeId(item.id) != null) {
                Log.e("SCHED hasSpeakers: true");
                hasSpeakers = true;
                lstScheduleDetailSpeakers.setVisibility(View.VISIBLE);
                ScheduleSpeakerListAdapter adapter = new ScheduleSpeakerListAdapter(this, R.id.txtSpeakerName,
                        rdeApp.programFeed.getSpeakerByProgrammeId(rdeApp.programFeed.getItemByPosition(programmePosition).id));
                lstScheduleDetailSpeakers.setAdapter(adapter);
                lstScheduleDetailSpeakers.setOnItemClickListener(onItemClickListener);
            } else {
                Log.e("SCHED hasSpeakers: false");
            }

            Log.e("SCHED rdeApp.programFeed.getTotalProgrammeItem(): " + rdeApp.programFeed.getTotalProgrammeItem());
            Log.e("SCHED programmePosition: " + programmePosition);
            // Text is filled only while the feed's total count is above the position the item was
            // read from.
            if (rdeApp.programFeed != null && rdeApp.programFeed.getTotalProgrammeItem() > programmePosition) {
                txtScheduleDetailTitle.setText(item.title);
                String itemTime = "";

                if (item.stream != null && !item.stream.isEmpty()) {
                    // Stream "0" is left out of the text but still looked up for a style colour
                    // below.
                    if (!"0".equals(item.stream)) {
                        itemTime += "STREAM : " + item.stream + "    ";
                    }

                    // A style value of 0 is treated as no colour, so the backgrounds keep their
                    // layout drawables.
                    int styleId = StyleManager.getInstance().getStyle(item.stream);
                    if(styleId != 0) {
                        txtScheduleDetailTime.getBackground().setColorFilter(styleId, PorterDuff.Mode.SRC_ATOP);
                        txtScheduleDetailSpeakersTitle.getBackground().setColorFilter(styleId, PorterDuff.Mode.SRC_ATOP);
                    }

                }

                // The end is left out when the item has none. Example: stream "2", start "9:00am",
                // end "10:00am", room "Hall A" gives "STREAM : 2    9:00AM - 10:00AM | HALL A".
                itemTime += item.start.toUpperCase() + (item.end != null ? " - " + item.end.toUpperCase() : "");
                if (item.room != null && !item.room.isEmpty()) {
                    itemTime += " | " + item.room.toUpperCase();
                }
                txtScheduleDetailTime.setText(itemTime);
                // The description is HTML, so it is parsed before display instead of shown raw.
                if (item.description != null && !item.description.isEmpty()) {
                    txtScheduleDetailDesc.setText(Html.fromHtml(item.description));
                }

            }

            tlbMain = (Toolbar) findViewById(R.id.tlbMain);
            initToolbar();

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Only the presence of the "rateSession" key counts, not its value.
                if (extras.containsKey("rateSession")) {
                    rateSession = extras.containsKey("rateSession");
                }
            }

            // A stored "RatingSessionOpen" flag for this item's id also switches the button to
            // rating; contains is checked first so a missing key is never read.
            if (rdeApp.settings.contains("RatingSessionOpen" + item.id) && rdeApp.settings.getBoolean("RatingSessionOpen" + item.id))
                rateSession = true;

            // scroll to top
            final ScrollView scrScheduleDetails = (ScrollView) findViewById(R.id.scrScheduleDetails);
            scrScheduleDetails.post(new Runnable() {
                @Override
                public void run() {
                    scrScheduleDetails.fullScroll(View.FOCUS_UP);
                }
            });

        } else {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
        }
    }

    /**
     * Used when the stream has no style colour: purple planner colours when opened from the
     * planner, otherwise only the green status bar, leaving the layout's toolbar colours in place.
     */
    private void initDefaultToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (fromPlanner)
                window.setStatusBarColor(getResources().getColor(R.color.purple));
            else
                window.setStatusBarColor(getResources().getColor(R.color.sick_green));
        }

        if (fromPlanner) {
            tlbMain.setBackgroundResource(R.drawable.toolbar_background_planner_purple);
            txtScheduleDetail.setBackgroundColor(getResources().getColor(R.color.purple_dark));
            menuResourceId = R.menu.add_menu;
        }
    }

    /**
     * The stream's style colour, when there is one, goes to the status bar, toolbar and detail
     * header; otherwise initDefaultToolbar chooses the colours. Either way the toolbar then
     * becomes the action bar with an empty title and an up arrow.
     */
    private void initToolbar() {
        if (item != null) {
            int styleId = StyleManager.getInstance().getStyle(item.stream);
            if (styleId != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(styleId);
                }

                tlbMain.setBackgroundColor(styleId);

                // From the planner both the icon and menuResourceId change, matching the planner
                // case of initDefaultToolbar.
                if (fromPlanner) {
                    imgToolbarImage.setImageDrawable(getResources().getDrawable(R.drawable.cra_header_planner_icon));
                    menuResourceId = R.menu.add_menu;
                } else {
                    imgToolbarImage.setImageDrawable(getResources().getDrawable(R.drawable.cra_header_program_icon));
                }

                txtScheduleDetail.setBackgroundColor(styleId);
            } else {
                initDefaultToolbar();
            }
        } else {
            initDefaultToolbar();
        }

        setSupportActionBar(tlbMain);
        ActionBar ab = getSupportActionBar();
        ab.setTitle("");
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menAdd opens SessionNoteActivity for the same feed position; other items go to the
        // superclass.
        if (item.getItemId() == R.id.menAdd) {
            Intent intent = new Intent(this, SessionNoteActivity.class);
            intent.putExtra("position", programmePosition);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The label is recomputed on each return to the page, so a rating sent or planner change
        // made while away shows up.
        updatePlannerButton();
    }

    /**
     * The footer was added without data, so its row yields null and the click is ignored.
     */
    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SpeakerItem item = (SpeakerItem) parent.getItemAtPosition(position);
            if (item != null)
                startSpeakersDetailsActivity(item);
        }
    };

    /**
     * SpeakersDetailsActivity receives the speaker id and a fromSchedule flag.
     */
    protected void startSpeakersDetailsActivity(SpeakerItem item) {
        Intent intent = new Intent(this, SpeakersDetailsActivity.class);
        intent.putExtra("speakerId", item.id);
        intent.putExtra("fromSchedule", true);
        startActivity(intent);
    }


    @Override
    public void onShareButtonClick(View v) {
        Log.d("onShareButtonClick()");

        Bundle data = new Bundle();

        // The message stays empty unless the config holds shareMessageProgramme; its
        // #PROGRAMME_TITLE# and #LINK# placeholders are replaced from the item, or with an empty
        // string when the field is null.
        String itemShareSubject = app.config.getValue("text", "shareSubjectProgramme");
        String itemShareMessage = "";

        if (app != null && app.config != null && app.config.hasValue("text", "shareMessageProgramme")) {
            itemShareMessage = app.config.getValue("text", "shareMessageProgramme");
            if (item != null) {
                if (item.title != null)
                    itemShareMessage = itemShareMessage.replace("#PROGRAMME_TITLE#", item.title);
                else
                    itemShareMessage = itemShareMessage.replace("#PROGRAMME_TITLE#", "");

                if (item.link != null) {
                    itemShareMessage = itemShareMessage.replace("#LINK#", item.link);
                    data.putString("link", item.link);
                } else {
                    itemShareMessage = itemShareMessage.replace("#LINK#", "");
                }
            }
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, itemShareSubject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, itemShareMessage);

        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    public void onAddRemovePlannerButtonListener(View v) {
        // Once rated, the button does nothing. While the session is unfinished and not in rating
        // mode it toggles the planner entry; otherwise it opens RateActivity for this item.
        if (!wasRated())
            if ((item == null || !item.isFinished()) && !rateSession) {
                Log.d("onAddRemovePlannerButtonListener()");
                PlannerItem plannerItem = new PlannerItem();
                // The entry is rebuilt from the feed item at the stored position, and
                // isPlannerAdded on its id decides between removal and addition.
                ProgrammeItem pItem = rdeApp.programFeed.getItemByPosition(programmePosition);
                plannerItem.setPlanner(pItem.id, pItem.programmeRated, !pItem.programmeFinished);

                if (rdeApp.isPlannerAdded(pItem.id)) {
                    rdeApp.removePlanner(this, plannerItem);
                    removeRatingReminder(pItem);

                    MainApplication.getInstance().analytics.sendAnalyticsEvent("Session", "Remove", pItem.title, 0);

                } else {
                    rdeApp.addPlanner(this, plannerItem, true);
                    // The result of addRatingReminder becomes rateSession, which
                    // updatePlannerButton reads right after.
                    rateSession = addRatingReminder(pItem, programmePosition);

                    MainApplication.getInstance().analytics.sendAnalyticsEvent("Session", "Add", pItem.title, 0);

                }

                // updatePlanner comes from the superclass and is called again at the end of
                // updatePlannerButton.
                updatePlanner();
                updatePlannerButton();
            } else {
                Log.d("onAddRemovePlannerButtonListener()");
                Intent intent = new Intent(this, RateActivity.class);
                intent.putExtra("sessionId", Integer.valueOf(item.id));
                intent.putExtra("sessionName", item.title);
                startActivity(intent);
            }
    }


    public void updatePlannerButton() {
        // runOnUiThread lets callers on any thread use this; the view is looked up each time, and
        // any Error or Exception, such as a missing feed item, is swallowed and leaves the label
        // as it was.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    txtAddRemovePlanner = (TextView) findViewById(R.id.txtAddRemovePlanner);

                    if (txtAddRemovePlanner != null) {
                        // Order sets priority: rated first with a grey background, then finished
                        // or rating mode, then planner state; && binds tighter than ||, so
                        // rateSession alone gives RATE SESSION.
                        if (wasRated()) {
                            txtAddRemovePlanner.setText("RATED");
                            findViewById(R.id.lytWrpAddRemovePlannerBackground).setBackground(getResources().getDrawable(R.drawable.rounded_button_grey));
                        } else if (item != null && item.isFinished() || rateSession) {
                            txtAddRemovePlanner.setText("RATE SESSION");
                        } else {
                            if (rdeApp.isPlannerAdded(rdeApp.programFeed.getItemByPosition(programmePosition).id))
                                txtAddRemovePlanner.setText("REMOVE FROM PLANNER");
                            else
                                txtAddRemovePlanner.setText("ADD TO PLANNER");
                        }
                    }
                } catch (Error | Exception e) {
                }
            }
        });

        updatePlanner();
    }

    private boolean wasRated() {
        // A session counts as rated once any "RatingSessionSent" key for its id exists in
        // settings, whatever its value.
        if (rdeApp.settings.contains("RatingSessionSent" + rdeApp.programFeed.getItemByPosition(programmePosition).id))
            return true;
        else
            return false;
    }

    @Override
    public void onBackPressed() {
        // Back runs the same navigation as the header back button.
        onHeaderBackButtonListener(null);
    }

    @Override
    public void onHeaderBackButtonListener(View v) {
        Log.d("onHeaderBackButtonListener()");
        // From the planner, returns to PlannerActivity; from a speaker page it only finishes;
        // otherwise it returns to ScheduleActivity. CLEAR_TOP with SINGLE_TOP reuses an instance
        // already in the task rather than stacking a new one.
        if (!fromPlanner) {
            if (!fromSpeaker) {
                Intent intent = new Intent(getApplicationContext(), ScheduleActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), PlannerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        finish();
    }

    protected boolean addRatingReminder(ProgrammeItem item, int progPos) {
        Log.d("addRatingReminder()");
        boolean canRate = false;
        // timeTilItem is FIVE_MINUTES before the rate time and serves as the alarm trigger time
        // and, after truncating division, as the request code. Example: 3,330,000 ms gives request
        // code 55.
        long timeTilItem = item.getRateTimeMs() - Constants.FIVE_MINUTES;
        // Nothing is scheduled when the value is not positive, and canRate stays false.
        if (timeTilItem > 0) {

            Intent notificationIntent = new Intent(app, RateAlarmReceiver.class);
            notificationIntent.setAction("Start");

            notificationIntent.putExtra("app", app.appName);
            notificationIntent.putExtra("id", item.id);
            notificationIntent.putExtra("title", item.title);
            notificationIntent.putExtra("position", progPos);
            // The data names the session, so sessions with the same rate time keep their own alarms.
            notificationIntent.setData(Uri.parse("session:" + item.id));

            // The request code is the value in minutes. removeRatingReminder must derive the same
            // code and data for the PendingIntent to match.
            PendingIntent broadcast = PendingIntent.getBroadcast(app, (int) (timeTilItem / 60000), notificationIntent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // RTC_WAKEUP reads timeTilItem as wall-clock milliseconds and wakes the device when it
            // fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeTilItem, broadcast);

            // canRate is true only when the current time is already past that trigger time.
            if (System.currentTimeMillis() > timeTilItem) {
                canRate = true;
            }
        }


        return canRate;
    }

    /**
     * Rebuilds the same action, data, component and request code as addRatingReminder. Extras take
     * no part in PendingIntent matching, so leaving out "position" still cancels the alarm.
     */
    protected void removeRatingReminder(ProgrammeItem item) {
        Log.d("removeRatingReminder()");
        // Uses the same formula as addRatingReminder; if the rate time changed since the alarm was
        // set, the request code differs and the alarm is not matched.
        long timeTilItem = item.getRateTimeMs() - Constants.FIVE_MINUTES;
        // Same positive check as addRatingReminder, so no cancel is attempted for a value that
        // could never have been scheduled.
        if (timeTilItem > 0) {

            Intent notificationIntent = new Intent(app, RateAlarmReceiver.class);
            notificationIntent.setAction("Start");

            notificationIntent.putExtra("app", app.appName);
            notificationIntent.putExtra("id", item.id);
            notificationIntent.putExtra("title", item.title);
            notificationIntent.setData(Uri.parse("session:" + item.id));
            PendingIntent broadcast = PendingIntent.getBroadcast(app, (int) (timeTilItem / 60000), notificationIntent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(broadcast);
        }
    }
}
