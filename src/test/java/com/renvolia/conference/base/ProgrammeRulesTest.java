package com.renvolia.conference.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.renvolia.conference.base.data.PlannerItem;
import com.renvolia.conference.base.data.ProgramFeed;
import com.renvolia.conference.base.data.ProgrammeItem;
import com.renvolia.conference.base.data.SpeakerItem;
import com.renvolia.conference.base.data.UserInfoManager;
import com.renvolia.conference.base.utils.StyleManager;

import java.io.StringReader;
import java.time.OffsetDateTime;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class ProgrammeRulesTest {

    private static ProgramFeed feed(String items) {
        ProgramFeed feed = new ProgramFeed();
        feed.parseData(new InputSource(new StringReader("<programme>" + items + "</programme>")));
        return feed;
    }

    private static String item(String id, String day, String sort, String stream, String type) {
        return "<item id=\"" + id + "\" day=\"" + day + "\" sortTime=\"" + sort + "\" stream=\"" + stream + "\" type=\"" + type
                + "\" startTime=\"" + sort.replace('.', ':') + "AM\" endTime=\"11:00AM\"><title>T" + id + "</title></item>";
    }

    private static String ids(ProgrammeItem[] items) {
        StringBuilder ids = new StringBuilder();
        for (ProgrammeItem item : items)
            ids.append(item.header ? "[" + item.sort + "]" : item.id).append(" ");
        return ids.toString().trim();
    }

    @Test
    public void itemsSortByTimeAndGroupUnderOneHeaderPerTimeInStreamOrder() {
        ProgramFeed feed = feed(item("1", "thursday", "14.05", "0", "session") + item("2", "thursday", "9.30", "2", "session")
                + item("3", "thursday", "9.30", "1", "session") + item("4", "friday", "10.00", "0", "break"));
        assertEquals("2 3 4 1", ids(feed.getProgrammeItems()));
        assertEquals(2, feed.getItemById("4").position);
        assertEquals("4", feed.getItemByPosition(2).id);
        assertNull(feed.getItemByPosition(4));
        assertEquals("[9.30] 3 2 [10.00] 4 [14.05] 1", ids(feed.getItem()));
        assertEquals("[9.30] 3 2 [14.05] 1", ids(feed.getItemByDay("Thursday")));
        assertEquals(Arrays.asList("thursday", "friday", "thursday"), feed.getDays());
        assertEquals("9:30AM", feed.getItem()[0].start);

        feed.getItemById("2").inPlanner = true;
        feed.getItemById("3").inPlanner = true;
        assertEquals("[9.30] 2 3", ids(feed.getInPlannerProgramme()));
        assertEquals("", ids(feed.getInPlannerProgrammeByDay("friday")));
    }

    @Test
    public void speakersAndSessionsAreFoundThroughEachOthersIds() {
        ProgramFeed feed = feed("<item id=\"7\" day=\"friday\" sortTime=\"9.00\" stream=\"0\"><speakerIds><speakerId>S2</speakerId>"
                + "<speakerId>s1</speakerId></speakerIds></item>"
                + "<speaker speakerId=\"S2\" name=\"zoe Lane\"/><speaker speakerId=\"S1\" name=\"Adam Berg, Chair (Acme)\" "
                + "jobTitle=\"Chair\" company=\"Acme\" image=\"http://x/a.png\" delegateId=\"3\"><description>&lt;b&gt;Bio&lt;/b&gt;</description>"
                + "<programIds><programId>7</programId><programId>9</programId></programIds></speaker>");
        SpeakerItem adam = feed.getSpeakerById("s1");
        assertEquals("Adam Berg, Chair (Acme)", adam.name);
        assertEquals("Chair", adam.jobTitle);
        assertEquals("Acme", adam.company);
        assertEquals("http://x/a.png", adam.imageUrl);
        assertEquals("3", adam.delegateId);
        assertEquals("<b>Bio</b>", adam.description);
        assertArrayEquals(new String[]{"7", "9"}, adam.programmeId);
        assertEquals("Adam Berg, Chair (Acme)", feed.getSpeakerItems()[0].name);
        assertEquals(adam, feed.findSpeakerWithProgramme("Adam Berg, Panel chair"));
        assertEquals(1, feed.getProgrammesBySpeakerId("S1").length);
        assertNull(feed.getProgrammesBySpeakerId("S3"));
        assertEquals(adam, feed.getSpeakerByProgrammeId("9")[0]);
        assertNull(feed.getSpeakerByProgrammeId("8"));
    }

    @Test
    public void itemParsingReadsAttributesTitleColoursAndSpeakers() {
        ProgrammeItem[] items = feed("<item id=\"5\" title=\"attribute\" header=\"true\" backgroundColor=\"{1, 0.5, 0, 1}\" room=\"Hall\">"
                + "<title>Element</title><description></description><speakerIds><speakerId>A</speakerId></speakerIds></item>"
                + "<item id=\"6\" backgroundColor=\"#FF0000\"/>").getProgrammeItems();
        assertEquals("Element", items[0].title);
        assertTrue(items[0].header);
        assertArrayEquals(new float[]{1f, 0.5f, 0f, 1f}, items[0].backgroundColor, 0f);
        assertNull(items[0].backgroundColorHexCode);
        assertNull(items[0].description);
        assertArrayEquals(new String[]{"A"}, items[0].speakers);
        assertEquals("Hall", items[0].room);
        assertEquals("0", items[0].sort);
        assertEquals("#FF0000", items[1].backgroundColorHexCode);
        assertNull(items[1].backgroundColor);
        assertNull(items[1].speakers);
    }

    @Test
    public void rateTimeIsTheEndOnTheConfiguredDayAndFinishesFiveMinutesBefore() {
        ProgramFeed feed = feed("<item id=\"1\" day=\"Thursday\" sortTime=\"9.00\" endTime=\"2:30PM\"/>"
                + "<item id=\"2\" day=\"friday\" sortTime=\"9.00\" endTime=\"10:30AM\"/>"
                + "<item id=\"3\" day=\"friday\" sortTime=\"9.00\" endTime=\"half past ten\"/>");
        assertEquals(OffsetDateTime.parse("2020-05-14T14:30+01:00").toInstant().toEpochMilli(), feed.getItemById("1").getRateTimeMs());
        assertTrue(feed.getItemById("1").isFinished());
        assertFalse(feed.getItemById("2").isFinished());
        assertEquals(-1, feed.getItemById("3").getRateTimeMs());
        assertTrue(feed.getItemById("3").isFinished());
    }

    @Test
    public void plannerKeepsSessionsAndSyncsTheirFlags() {
        ConferenceMainApplication app = ConferenceMainApplication.getInstance();
        PlannerItem entry = new PlannerItem();
        entry.setPlanner("12", false, true);
        app.addPlanner(app, entry, true);
        assertTrue(app.isPlannerAdded("12"));
        assertFalse(app.isPlannerAdded("13"));
        app.removePlanner(app, entry);
        assertFalse(app.isPlannerAdded("12"));
    }

    @Test
    public void notesAreKeptOnePerSession() {
        UserInfoManager notes = new UserInfoManager(RuntimeEnvironment.getApplication());
        notes.openDb();
        assertFalse(notes.hasNotes());
        assertEquals("", notes.getNoteById("1"));
        notes.addNote("1", "first");
        notes.addNote("1", "second");
        notes.addNote("2", "other");
        assertEquals("second", notes.getNoteById("1"));
        assertTrue(notes.containsNote("2"));
        notes.deleteNote("2");
        assertFalse(notes.containsNote("2"));
        notes.reset();
        assertFalse(notes.hasNotes());
        notes.closeDb();
    }

    @Test
    public void streamColoursComeFromTheConfigAndUnknownStreamsHaveNone() {
        StyleManager styles = new StyleManager();
        assertEquals(Color.parseColor("#00ADEF"), styles.getStyle("0"));
        assertEquals(Color.parseColor("#72C0B2"), styles.getStyle("3"));
        assertEquals(0, styles.getStyle("7"));
    }
}
