/*
 * Tests the rules of ProgramFeed, of its items and speakers, and of the helpers around them, using
 * small programmes parsed from XML strings. The feed and item helpers build that XML, and ids
 * renders the result as one string, so each test can state the order of items and headers in one
 * assertion. Further tests cover adapter row recycling, rate times, the planner, the notes
 * database and stream colours. Several of them use the ConferenceMainApplication singleton and
 * share its state.
 */
package com.renvolia.conference.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvolia.conference.base.data.PlannerItem;
import com.renvolia.conference.base.data.ProgramFeed;
import com.renvolia.conference.base.data.ProgrammeItem;
import com.renvolia.conference.base.data.SpeakerItem;
import com.renvolia.conference.base.data.UserInfoManager;
import com.renvolia.conference.base.list.ScheduleSpeakerListAdapter;
import com.renvolia.conference.base.list.SpeakerProgrammeListAdapter;
import com.renvolia.conference.base.utils.StyleManager;
import com.renvolia.framework.model.Config;

import java.io.StringReader;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class ProgrammeRulesTest {

    /**
     * Every test feed is wrapped in a single programme root element and parsed straight away,
     * without any network load.
     */
    private static ProgramFeed feed(String items) {
        ProgramFeed feed = new ProgramFeed();
        feed.parseData(new InputSource(new StringReader("<programme>" + items + "</programme>")));
        return feed;
    }

    /**
     * Derives startTime from sortTime by turning the dot into a colon and adding AM, so "9.30"
     * becomes "9:30AM". The endTime is always 11:00AM, and the title is "T" followed by the id.
     */
    private static String item(String id, String day, String sort, String stream, String type) {
        return "<item id=\"" + id + "\" day=\"" + day + "\" sortTime=\"" + sort + "\" stream=\"" + stream + "\" type=\"" + type
                + "\" startTime=\"" + sort.replace('.', ':') + "AM\" endTime=\"11:00AM\"><title>T" + id + "</title></item>";
    }

    /**
     * Writes a header row as its sort value in brackets and any other row as its id, separated by
     * spaces. For example, a 9.30 header followed by items 3 and 2 gives "[9.30] 3 2". An empty
     * array gives "".
     */
    private static String ids(ProgrammeItem[] items) {
        StringBuilder ids = new StringBuilder();
        for (ProgrammeItem item : items)
            ids.append(item.header ? "[" + item.sort + "]" : item.id).append(" ");
        return ids.toString().trim();
    }

    @Test
    public void itemsSortByDayThenTimeAndGroupUnderOneHeaderPerTimeInStreamOrder() {
        ProgramFeed feed = feed(item("1", "thursday", "14.05", "0", "session") + item("2", "thursday", "9.30", "2", "session")
                + item("3", "thursday", "9.30", "1", "session") + item("4", "friday", "10.00", "0", "break"));
        // The flat list is ordered by day and then by time compared as a number, since "9.30"
        // comes before "14.05" here while a string comparison would put "14.05" first. Items 2 and
        // 3 share the same slot and keep their document order.
        assertEquals("2 3 1 4", ids(feed.getProgrammeItems()));
        assertEquals(3, feed.getItemById("4").position);
        assertEquals("1", feed.getItemByPosition(2).id);
        // Position 4 is one past the last of the four items, so the lookup gives null rather than
        // throwing.
        assertNull(feed.getItemByPosition(4));
        // The grouped list adds one header per day and time. Under a header the items follow
        // stream order, so item 3 (stream 1) comes before item 2 (stream 2).
        assertEquals("[9.30] 3 2 [14.05] 1 [10.00] 4", ids(feed.getItem()));
        // The day is matched without regard to case: "Thursday" finds the items stored as
        // "thursday".
        assertEquals("[9.30] 3 2 [14.05] 1", ids(feed.getItemByDay("Thursday")));
        assertEquals(Arrays.asList("thursday", "friday"), feed.getDays());
        assertEquals("9:30AM", feed.getItem()[0].start);

        feed.getItemById("2").inPlanner = true;
        feed.getItemById("3").inPlanner = true;
        // The planner view keeps only flagged items, and here they are listed 2 before 3, unlike
        // in getItem.
        assertEquals("[9.30] 2 3", ids(feed.getInPlannerProgramme()));
        // A day with no planned items gives an empty array, which ids renders as "".
        assertEquals("", ids(feed.getInPlannerProgrammeByDay("friday")));
    }

    @Test
    public void scheduleOpensAtTodaysFirstItemLaterThanNowPastTheDaysBefore() {
        String yesterday = LocalDate.now().minusDays(1).getDayOfWeek().name().toLowerCase(Locale.ROOT);
        String today = LocalDate.now().getDayOfWeek().name().toLowerCase(Locale.ROOT);
        // The 0.00 item has already begun today, and 24.00 cannot be earlier than the current
        // time. Yesterday's item must be passed over even though its time of day is later.
        ProgramFeed feed = feed(item("1", yesterday, "9.00", "0", "session") + item("2", today, "0.00", "0", "session")
                + item("3", today, "24.00", "0", "session"));
        ProgrammeItem[] items = feed.getItem();
        assertEquals("[9.00] 1 [0.00] 2 [24.00] 3", ids(items));
        // The five rows are [9.00], 1, [0.00], 2, [24.00] and 3 at indexes 0 to 5. Index 4 is the
        // 24.00 header, the first of today's rows that is not yet past.
        assertEquals(4, feed.getCurrentItemIdx(items));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void observersAreToldTheProgrammeAndTheSpeakers() {
        ProgramFeed feed = new ProgramFeed();
        List<Object> told = new ArrayList<>();
        feed.addObserver((observable, data) -> told.add(data));
        feed.parseData(new InputSource(new StringReader("<programme><item id=\"1\"/><speaker speakerId=\"S1\" name=\"Ann\"/></programme>")));
        // One parse notifies twice: first with the programme, then with the list of speakers.
        assertEquals(2, told.size());
        assertEquals("Ann", ((List<SpeakerItem>) told.get(1)).get(0).name);
    }

    @Test
    public void speakersAndSessionsAreFoundThroughEachOthersIds() {
        ProgramFeed feed = feed("<item id=\"7\" day=\"friday\" sortTime=\"9.00\" stream=\"0\"><speakerIds><speakerId>S2</speakerId>"
                + "<speakerId>s1</speakerId></speakerIds></item>"
                + "<speaker speakerId=\"S2\" name=\"zoe Lane\"/><speaker speakerId=\"S1\" name=\"Adam Berg, Chair (Acme)\" "
                + "jobTitle=\"Chair\" company=\"Acme\" image=\"http://x/a.png\" delegateId=\"3\"><description>&lt;b&gt;Bio&lt;/b&gt;</description>"
                + "<programIds><programId>7</programId><programId>9</programId></programIds></speaker>");
        // The lookup ignores case, so "s1" finds the speaker declared as "S1".
        SpeakerItem adam = feed.getSpeakerById("s1");
        assertEquals("Adam Berg, Chair (Acme)", adam.name);
        assertEquals("Chair", adam.jobTitle);
        assertEquals("Acme", adam.company);
        assertEquals("http://x/a.png", adam.imageUrl);
        assertEquals("3", adam.delegateId);
        // The escaped markup in the description comes back as the literal tags once the XML is
        // parsed.
        assertEquals("<b>Bio</b>", adam.description);
        assertArrayEquals(new String[]{"7", "9"}, adam.programmeId);
        // Adam comes first although zoe is declared first, so the speaker array is not in document
        // order.
        assertEquals("Adam Berg, Chair (Acme)", feed.getSpeakerItems()[0].name);
        // The match succeeds although only the "Adam Berg" part of the given text agrees with the
        // speaker's name.
        assertEquals(adam, feed.findSpeakerWithProgramme("Adam Berg, Panel chair"));
        // Only item 7 exists, so programme id 9 of the speaker adds nothing here. An unknown
        // speaker gives null, not an empty array.
        assertEquals(1, feed.getProgrammesBySpeakerId("S1").length);
        assertNull(feed.getProgrammesBySpeakerId("S3"));
        // This direction goes through the speaker's own programIds, so 9 finds Adam although no
        // item 9 exists.
        assertEquals(adam, feed.getSpeakerByProgrammeId("9")[0]);
        assertNull(feed.getSpeakerByProgrammeId("8"));
    }

    @Test
    public void itemParsingReadsAttributesTitleColoursAndSpeakers() {
        ProgrammeItem[] items = feed("<item id=\"5\" title=\"attribute\" header=\"true\" backgroundColor=\"{1, 0.5, 0, 1}\" room=\"Hall\">"
                + "<title>Element</title><description></description><speakerIds><speakerId>A</speakerId></speakerIds></item>"
                + "<item id=\"6\" backgroundColor=\"#FF0000\"/>").getProgrammeItems();
        // The title element wins over the title attribute of the same item.
        assertEquals("Element", items[0].title);
        assertTrue(items[0].header);
        // A brace-enclosed colour is read as four floats and leaves the hex field null. A "#"
        // colour is kept as text and leaves the float array null.
        assertArrayEquals(new float[]{1f, 0.5f, 0f, 1f}, items[0].backgroundColor, 0f);
        assertNull(items[0].backgroundColorHexCode);
        // An empty description element gives null, not an empty string.
        assertNull(items[0].description);
        assertArrayEquals(new String[]{"A"}, items[0].speakers);
        assertEquals("Hall", items[0].room);
        // An item without sortTime sorts as "0".
        assertEquals("0", items[0].sort);
        assertEquals("#FF0000", items[1].backgroundColorHexCode);
        assertNull(items[1].backgroundColor);
        assertNull(items[1].speakers);
    }

    @Test
    public void recycledRowsShowNothingOfTheirEarlierItem() {
        Context context = RuntimeEnvironment.getApplication();
        ScheduleSpeakerListAdapter speakers = new ScheduleSpeakerListAdapter(context, 0,
                feed("<speaker speakerId=\"1\" name=\"Ann\" company=\"Acme\"/><speaker speakerId=\"2\" name=\"Bo\"/>").getSpeakerItems());
        // Row 0 shows Ann with her company. The same view is then reused for Bo, who has no
        // company, and must show no description.
        View row = speakers.getView(0, null, null);
        speakers.getView(1, row, null);
        assertEquals("", ((TextView) row.findViewById(R.id.txtSpeakerDescription)).getText().toString());

        // A session of a stream, in a row that showed drinks without a stream
        SpeakerProgrammeListAdapter sessions = new SpeakerProgrammeListAdapter(context, 0,
                feed("<item id=\"1\" type=\"drinks\"/><item id=\"2\" stream=\"1\"/>").getProgrammeItems());
        // Row 0 is a drinks item with no stream. Reusing its view for a stream item must restore
        // the LEFT_OF rule and drop CENTER_IN_PARENT, which RelativeLayout reports as 0.
        row = sessions.getView(0, null, null);
        sessions.getView(1, row, null);
        int[] rules = ((RelativeLayout.LayoutParams) row.findViewById(R.id.lytScheduelItemTexts).getLayoutParams()).getRules();
        assertEquals(R.id.imgScheduleItemHighlight, rules[RelativeLayout.LEFT_OF]);
        assertEquals(0, rules[RelativeLayout.CENTER_IN_PARENT]);
    }

    @Test
    public void rateTimeIsTheEndOnTheConfiguredDayAndFinishesFiveMinutesBefore() {
        ProgramFeed feed = feed("<item id=\"1\" day=\"Thursday\" sortTime=\"9.00\" endTime=\"2:30PM\"/>"
                + "<item id=\"2\" day=\"friday\" sortTime=\"9.00\" endTime=\"10:30AM\"/>"
                + "<item id=\"3\" day=\"friday\" sortTime=\"9.00\" endTime=\"half past ten\"/>");
        // Item 1 ends at 2:30PM on Thursday, which here gives 14:30 at +01:00 on 2020-05-14, so
        // that end is already past.
        assertEquals(OffsetDateTime.parse("2020-05-14T14:30+01:00").toInstant().toEpochMilli(), feed.getItemById("1").getRateTimeMs());
        assertTrue(feed.getItemById("1").isFinished());
        // The Friday item, whose end is 10:30AM, does not count as finished.
        assertFalse(feed.getItemById("2").isFinished());
        // An endTime that cannot be read as a time gives -1, and such an item counts as finished.
        assertEquals(-1, feed.getItemById("3").getRateTimeMs());
        assertTrue(feed.getItemById("3").isFinished());
    }

    @Test
    public void plannerKeepsSessionsAndSyncsTheirFlags() {
        ConferenceMainApplication app = ConferenceMainApplication.getInstance();
        PlannerItem entry = new PlannerItem();
        entry.setPlanner("12", false, true);
        // The planner lives in the application singleton. Removing the entry at the end keeps
        // session 12 from leaking into other tests.
        app.addPlanner(app, entry, true);
        assertTrue(app.isPlannerAdded("12"));
        assertFalse(app.isPlannerAdded("13"));
        app.removePlanner(app, entry);
        assertFalse(app.isPlannerAdded("12"));
    }

    @Test
    public void notesAreKeptOnePerSession() {
        UserInfoManager notes = new UserInfoManager(RuntimeEnvironment.getApplication());
        // The database must be opened before any note call and is closed at the end.
        notes.openDb();
        assertFalse(notes.hasNotes());
        // A session without a note gives an empty string, not null.
        assertEquals("", notes.getNoteById("1"));
        notes.addNote("1", "first");
        // A second note for the same session replaces the first, so one note remains per session.
        notes.addNote("1", "second");
        notes.addNote("2", "other");
        assertEquals("second", notes.getNoteById("1"));
        assertTrue(notes.containsNote("2"));
        notes.deleteNote("2");
        assertFalse(notes.containsNote("2"));
        // reset removes every note, so hasNotes turns false again.
        notes.reset();
        assertFalse(notes.hasNotes());
        notes.closeDb();
    }

    @Test
    public void streamColoursComeFromTheConfigAndUnknownStreamsHaveNone() {
        ConferenceMainApplication app = ConferenceMainApplication.getInstance();
        Config config = app.config;
        app.config = null; // not there yet
        // The manager is created while the config is null and still sees the config once it is
        // restored. It reads the config at each call rather than when it is built.
        StyleManager styles = new StyleManager();
        assertEquals(0, styles.getStyle("0"));
        app.config = config;
        assertEquals(Color.parseColor("#00ADEF"), styles.getStyle("0"));
        assertEquals(Color.parseColor("#72C0B2"), styles.getStyle("3"));
        // Streams 0 and 3 have colours in the config, stream 7 does not, and a missing colour is
        // 0.
        assertEquals(0, styles.getStyle("7"));
    }
}
