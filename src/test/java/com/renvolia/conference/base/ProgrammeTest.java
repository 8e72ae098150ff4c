/*
 * Drives the conference screens end to end under Robolectric, against the local test server and
 * the programme and speakers it serves. Each test starts from the MainActivity that setUp launches
 * and moves between screens either through TestApp.click and TestApp.next or by building
 * activities directly. Because list updates, alarms and network replies finish after the
 * triggering call returns, tests poll with TestApp.waitFor. Planner entries, ratings, notes and
 * the programme itself are held in the application singleton and its preferences, which is why
 * some tests edit app().programFeed before opening a screen. Tests that stop the server or change
 * the default time zone restore them in finally blocks.
 */
package com.renvolia.conference.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renvolia.conference.base.activity.MainActivity;
import com.renvolia.conference.base.activity.PlannerActivity;
import com.renvolia.conference.base.activity.RateActivity;
import com.renvolia.conference.base.activity.ScheduleActivity;
import com.renvolia.conference.base.activity.ScheduleDetailsActivity;
import com.renvolia.conference.base.activity.SessionNoteActivity;
import com.renvolia.conference.base.activity.SpeakersActivity;
import com.renvolia.conference.base.activity.SpeakersDetailsActivity;
import com.renvolia.conference.base.data.ProgramFeed;
import com.renvolia.conference.base.data.ProgrammeItem;
import com.renvolia.conference.base.data.SpeakerItem;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.LocalTime;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProgrammeTest {

    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        // Every test begins on the home screen, with the server already started.
        home = TestApp.launch(null);
    }

    /**
     * Returns the application singleton, which holds the loaded programme feed, the planner and
     * the settings.
     */
    private static ConferenceMainApplication app() {
        return ConferenceMainApplication.getInstance();
    }

    /**
     * The text shown by each row of the list, header rows included.
     */
    private static String rows(ListView list, int viewId) {
        // Inflates each row fresh with a null convertView, so nothing from an earlier row can show
        // through. A row counts as showing the view only if the view and every ancestor below the
        // row itself are visible. Otherwise the row adds "-", so header rows read "-" for a title
        // id.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View text = row.findViewById(viewId);
            boolean shown = text != null;
            for (View v = text; shown && v != row; v = (View) v.getParent())
                shown = v.getVisibility() == View.VISIBLE;
            rows.append(shown ? ((TextView) text).getText() : "-").append("|");
        }
        return rows.toString();
    }

    private static ScheduleDetailsActivity details(String id, boolean fromPlanner) {
        // The screens find a session by its position in the flat programme list, not by its id.
        Intent intent = new Intent().putExtra("position", app().programFeed.getItemById(id).position);
        if (fromPlanner)
            intent.putExtra("fromPlanner", true);
        return Robolectric.buildActivity(ScheduleDetailsActivity.class, intent).setup().get();
    }

    private static String button(ScheduleDetailsActivity details) {
        // The same button shows ADD TO PLANNER, REMOVE FROM PLANNER, RATE SESSION or RATED,
        // depending on the state of the session.
        return ((TextView) details.findViewById(R.id.txtAddRemovePlanner)).getText().toString();
    }

    @Test
    public void scheduleGroupsSessionsUnderTimesInStreamOrderAndOpensOne() throws Exception {
        TestApp.click(home, "Schedule");
        ScheduleActivity schedule = TestApp.next(ScheduleActivity.class);
        ListView list = schedule.findViewById(R.id.lstSchedule);
        TestApp.waitFor(() -> list.getAdapter() != null);
        String titles = rows(list, R.id.txtStreamItemTitle);
        // Header rows appear as "-" among the titles, which shows one header ahead of each time
        // slot.
        assertTrue(titles, titles.startsWith("-|Registration|-|Opening plenary|Policy in practice|-|"));
        assertTrue(titles, titles.contains("|Welcome drinks|-|Welcome back|")); // Thursday, then Friday
        String headers = rows(list, R.id.txtScheduleHeader);
        assertTrue(headers, headers.startsWith("8:30AM - 9:00AM|-|9:00AM - 10:30AM|"));

        // The text before "Opening plenary" is "-|Registration|-|". Split on the bar, it gives
        // three parts, since trailing empty parts are dropped, so Opening plenary sits at row 3.
        int row = titles.substring(0, titles.indexOf("Opening plenary")).split("\\|").length;
        View opening = list.getAdapter().getView(row, null, list);
        list.performItemClick(opening, row, row);
        ScheduleDetailsActivity details = TestApp.next(ScheduleDetailsActivity.class);
        assertEquals("Opening plenary", ((TextView) details.findViewById(R.id.txtScheduleDetailTitle)).getText().toString());
    }

    @Test
    public void scheduleOpensAtTheFirstRowLaterThanNow() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A device zone where it is now 10:40, and a programme whose Thursday is today
        LocalTime utc = LocalTime.now(ZoneOffset.UTC);
        // The offset in minutes is 640 minus the current UTC minutes of the day. At 14:05 UTC, for
        // example, that is 640 - 845 = -205, so the local clock reads 10:40. The result always
        // lies between -799 and +640 minutes, which ZoneOffset accepts.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(60 * (10 * 60 + 40 - utc.getHour() * 60 - utc.getMinute()))));
        try {
            String today = LocalDate.now(TimeZone.getDefault().toZoneId()).getDayOfWeek().name().toLowerCase(Locale.ROOT);
            // Moves Thursday to today before the schedule opens, so the opening row depends on the
            // time of day.
            for (ProgrammeItem item : app().programFeed.getProgrammeItemList())
                if (item.day.equals("thursday"))
                    item.day = today;
            TestApp.click(home, "Schedule");
            ListView list = TestApp.next(ScheduleActivity.class).findViewById(R.id.lstSchedule);
            TestApp.waitFor(() -> list.getChildCount() > 0);
            // The 11:00AM slot is the first one later than 10:40, so the list opens with its
            // header at the top.
            assertEquals("11:00AM - 12:30PM", ((TextView) list.getChildAt(0).findViewById(R.id.txtScheduleHeader)).getText().toString());
        } finally {
            // The default zone is global to the JVM and must be restored for the tests that
            // follow.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sessionRowsShowTheirStreamColourAlongTheirHeight() throws Exception {
        TestApp.click(home, "Schedule");
        ListView list = TestApp.next(ScheduleActivity.class).findViewById(R.id.lstSchedule);
        TestApp.waitFor(() -> list.getAdapter() != null);
        list.setSelection(4); // Policy in practice, stream 1
        TestApp.waitFor(() -> list.getFirstVisiblePosition() == 4 && list.getChildCount() > 0);
        View item = list.getChildAt(0).findViewById(R.id.lytScheduleRowItem);
        View bar = item.findViewById(R.id.imgScheduleItemHighlight);
        assertEquals(0xFFFFD036, ((ColorDrawable) bar.getBackground()).getColor());
        // The highlight bar must fill the row's height inside its padding, not just its own
        // minimum size.
        assertEquals(item.getHeight() - item.getPaddingTop() - item.getPaddingBottom(), bar.getHeight());
    }

    @Test
    public void detailsShowTheSessionAndAddAndRemoveItWithItsReminder() throws Exception {
        ScheduleDetailsActivity details = details("203", false);
        assertEquals("Panel: measuring impact", ((TextView) details.findViewById(R.id.txtScheduleDetailTitle)).getText().toString());
        assertEquals("STREAM : 2    9:15AM - 10:30AM | ROOM B", ((TextView) details.findViewById(R.id.txtScheduleDetailTime)).getText().toString());
        assertEquals("A panel with two of our speakers.", ((TextView) details.findViewById(R.id.txtScheduleDetailDesc)).getText().toString().trim());
        ListView speakers = details.findViewById(R.id.lstScheduleDetailSpeakers);
        // The third row of the speaker list shows no visible name.
        assertEquals("Amina Diallo|Carla Rossi|-|", rows(speakers, R.id.txtSpeakerName));

        details.onShareButtonClick(null);
        // The share intent is wrapped inside another intent, and the text to share is read from
        // the inner one.
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I am at Panel: measuring impact ", share.getStringExtra(Intent.EXTRA_TEXT));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) details.getSystemService(Context.ALARM_SERVICE));
        assertEquals("ADD TO PLANNER", button(details));
        details.onAddRemovePlannerButtonListener(null);
        // Polls until the label changes instead of asserting straight after the tap.
        TestApp.waitFor(() -> "REMOVE FROM PLANNER".equals(button(details)));
        assertTrue(app().isPlannerAdded("203"));
        // Adding the session schedules a reminder alarm five minutes before its rate time.
        assertEquals(app().programFeed.getItemById("203").getRateTimeMs() - 5 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
        details.onAddRemovePlannerButtonListener(null);
        TestApp.waitFor(() -> "ADD TO PLANNER".equals(button(details)));
        assertFalse(app().isPlannerAdded("203"));
        // Removing the session from the planner also cancels its alarm.
        assertNull(alarms.peekNextScheduledAlarm());

        speakers.performItemClick(speakers.getAdapter().getView(0, null, speakers), 0, 0);
        SpeakersDetailsActivity speaker = TestApp.next(SpeakersDetailsActivity.class);
        assertEquals("Amina Diallo", ((TextView) speaker.findViewById(R.id.txtSpeakerDetailsName)).getText().toString());
    }

    @Test
    public void sessionWithoutEndTimeOpensAndCountsAsFinished() throws Exception {
        // A session with a null end must still open and must show only its start time.
        app().programFeed.getItemById("203").end = null; // as parsed from an item without endTime
        ScheduleDetailsActivity details = details("203", false);
        assertEquals("STREAM : 2    9:15AM | ROOM B", ((TextView) details.findViewById(R.id.txtScheduleDetailTime)).getText().toString());
        // A session without an end is offered for rating at once, just like one that has ended.
        TestApp.waitFor(() -> "RATE SESSION".equals(button(details)));
    }

    @Test
    public void sessionAndNoteScreensOpenedBeforeTheProgrammeLoadsDoNotCrash() throws Exception {
        app().programFeed = new ProgramFeed(); // as when no programme could be loaded yet
        Intent session = new Intent().putExtra("position", 3);
        // With an empty feed, position 3 names no session, so the details screen finishes itself
        // instead of showing one.
        assertTrue(Robolectric.buildActivity(ScheduleDetailsActivity.class, session).setup().get().isFinishing());
        SessionNoteActivity note = Robolectric.buildActivity(SessionNoteActivity.class, session).setup().get();
        ((EditText) note.findViewById(R.id.edtNote)).setText("Ask about methods");
        // The note screen still works without a programme: it sends the typed text, and back
        // closes it.
        note.onSendNotesButtonListener(null);
        Intent mail = shadowOf(note).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ask about methods", mail.getStringExtra(Intent.EXTRA_TEXT));
        note.onBackPressed();
        assertTrue(note.isFinishing());
    }

    @Test
    public void finishedSessionIsRatedOnceAndThenShowsRated() throws Exception {
        ScheduleDetailsActivity details = details("102", false);
        // Session 102 counts as finished, so the button offers rating instead of the planner, and
        // tapping it opens RateActivity.
        TestApp.waitFor(() -> "RATE SESSION".equals(button(details)));
        details.onAddRemovePlannerButtonListener(null);
        RateActivity rate = TestApp.next(RateActivity.class);
        TestApp.click(rate, "Submit review");
        // Submitting with no stars shows a dialog and does not send.
        assertEquals("Please first select a rating value", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.message)).getText().toString());

        ((RatingBar) rate.findViewById(R.id.rtbRate)).setRating(4);
        ((EditText) rate.findViewById(R.id.edtRateComment)).setText("Clear and useful");
        TestApp.click(rate, "Submit review");
        TestApp.waitFor(rate::isFinishing);
        assertEquals("Thanks for rating.", ShadowToast.getTextOfLatestToast());
        // A successful rating records a key built from the session id, which the details screen
        // reads on resume to show RATED.
        assertTrue(app().settings.contains("RatingSessionSent102"));
        details.onResume();
        TestApp.waitFor(() -> "RATED".equals(button(details)));
    }

    @Test
    public void failedRatingKeepsTheScreenOpen() throws Exception {
        TestApp.click(home, "Review");
        RateActivity rate = TestApp.next(RateActivity.class);
        ((RatingBar) rate.findViewById(R.id.rtbRate)).setRating(3);
        // With the server down, the submit request cannot succeed. The finally block brings the
        // server back for later tests.
        TestApp.stopServer();
        try {
            TestApp.click(rate, "Submit review");
            TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Could not rate"));
        } finally {
            TestApp.startServer();
        }
        // A failed rating leaves the screen open and records nothing in the settings.
        assertFalse(rate.isFinishing());
        assertFalse(app().settings.contains("RatingDaySent"));
    }

    @Test
    public void plannerListsAddedSessionsAndItsDetailsOpenTheNote() throws Exception {
        TestApp.click(home, "Planner");
        PlannerActivity planner = TestApp.next(PlannerActivity.class);
        // An empty planner shows the no-planner text. The screen is closed so that a fresh one is
        // opened after the planner changes.
        TestApp.waitFor(() -> planner.findViewById(R.id.txtNoPlanner) != null && planner.findViewById(R.id.txtNoPlanner).isShown());
        planner.finish();

        details("203", false).onAddRemovePlannerButtonListener(null);
        // Planner entries are kept in the "planner" shared preferences under the session id.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("planner", Context.MODE_PRIVATE).contains("203"));
        TestApp.click(home, "Planner");
        PlannerActivity reopened = TestApp.next(PlannerActivity.class);
        ListView list = reopened.findViewById(R.id.lstSchedule);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The planner list has a single header for the time slot of session 203, followed by the
        // session itself.
        assertEquals("9:15AM - 10:30AM|-|", rows(list, R.id.txtScheduleHeader));
        assertEquals("-|Panel: measuring impact|", rows(list, R.id.txtStreamItemTitle));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ScheduleDetailsActivity details = TestApp.next(ScheduleDetailsActivity.class);
        // The menAdd menu item opens the note screen of the session being shown.
        shadowOf(details).clickMenuItem(R.id.menAdd);
        SessionNoteActivity note = TestApp.next(SessionNoteActivity.class);
        ((EditText) note.findViewById(R.id.edtNote)).setText("Ask about methods");
        note.onBackPressed();
        // A new note screen for the same position shows the text entered before back was pressed,
        // so leaving by back keeps the note.
        SessionNoteActivity again = Robolectric.buildActivity(SessionNoteActivity.class,
                new Intent().putExtra("position", app().programFeed.getItemById("203").position)).setup().get();
        assertEquals("Ask about methods", ((EditText) again.findViewById(R.id.edtNote)).getText().toString());
        again.onSendNotesButtonListener(null);
        Intent mail = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The note goes out through a mailto intent inside the chooser, with the note as its text.
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Ask about methods", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void speakersAreListedAToZAndOpenWithTheirSessions() throws Exception {
        TestApp.click(home, "Speakers");
        SpeakersActivity speakers = TestApp.next(SpeakersActivity.class);
        ListView list = speakers.findViewById(R.id.lstSpeaker);
        // Speakers are sorted by name, with a letter header ahead of each first letter.
        assertEquals("A|Amina Diallo|C|Carla Rossi|L|Lena Vogel|M|Marco Silva|T|Tomas Berg|", merge(list));
        ListView letters = speakers.findViewById(R.id.lstAZ);
        // The letter list reads A, C, L, M and T, so index 3 is M. In the speaker list, rows 0 to
        // 7 are A, Amina, C, Carla, L, Lena, M and Marco, so the selection lands on Marco at 7 and
        // not on the M header at 6.
        letters.performItemClick(letters.getAdapter().getView(3, null, letters), 3, 3);
        assertEquals(7, list.getSelectedItemPosition()); // Marco Silva, below the M header
        assertEquals("Marco Silva", ((SpeakerItem) list.getItemAtPosition(7)).name);

        // Row 3 is Carla Rossi, the speaker row just below the C header.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        SpeakersDetailsActivity carla = TestApp.next(SpeakersDetailsActivity.class);
        assertEquals("Carla Rossi", ((TextView) carla.findViewById(R.id.txtSpeakerDetailsName)).getText().toString());
        assertEquals("Acme Research", ((TextView) carla.findViewById(R.id.txtSpeakerDetailsDes)).getText().toString());
        assertFalse(((TextView) carla.findViewById(R.id.txtSpeakerDetails)).getText().toString().isEmpty());
        ListView sessions = carla.findViewById(R.id.lstSpeakerProgramme);
        assertEquals(3, sessions.getAdapter().getCount()); // the header and two sessions
        // Row 0 is the header, so row 1 is the first session of the speaker.
        sessions.performItemClick(sessions.getAdapter().getView(1, null, sessions), 1, 1);
        ScheduleDetailsActivity session = TestApp.next(ScheduleDetailsActivity.class);
        assertEquals("Opening plenary", ((TextView) session.findViewById(R.id.txtScheduleDetailTitle)).getText().toString());
    }

    @Test
    public void speakerPageTellsOfADelegatesRequestThatFailed() throws Exception {
        SpeakersDetailsActivity speaker = Robolectric.buildActivity(SpeakersDetailsActivity.class,
                new Intent().putExtra("speakerId", "S1")).setup().get();
        speaker.processFinish(2, 401, null); // the reply of a refused delegates request
        assertEquals("Failed to load delegates", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Reads a section title where the row has one and a speaker name otherwise, giving one string
     * such as "A|Amina Diallo|". A row with neither view makes this throw.
     */
    private static String merge(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.txtSectionTitle);
            if (text == null)
                text = row.findViewById(R.id.txtSpeakerName);
            rows.append(text.getText()).append("|");
        }
        return rows.toString();
    }

    @Test
    public void ratingReminderPostsANotificationThatOpensTheSessionInRatingMode() throws Exception {
        details("203", false).onAddRemovePlannerButtonListener(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Firing the reminder alarm must, once handled, record an open-rating key for session 203
        // and post a notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestApp.waitFor(() -> app().settings.contains("RatingSessionOpen203"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("You can now rate this session", shadowOf(notification).getContentText().toString());

        // Tapping the notification is simulated by launching the app with the intent saved in its
        // PendingIntent. The home screen then forwards to the session details.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity home = TestApp.launch(tapped);
        ScheduleDetailsActivity details = TestApp.next(ScheduleDetailsActivity.class);
        assertEquals("Panel: measuring impact", ((TextView) details.findViewById(R.id.txtScheduleDetailTitle)).getText().toString());
        TestApp.waitFor(() -> "RATE SESSION".equals(button(details)));
        // In rating mode the button offers rating and the menu has no menAdd item.
        assertNull(shadowOf(details).getOptionsMenu().findItem(R.id.menAdd));
        assertNotNull(home);
    }
}
