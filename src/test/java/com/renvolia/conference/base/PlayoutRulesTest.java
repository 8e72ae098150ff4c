/*
 * Checks the framework's playout, stations, settings and config models under Robolectric. Most
 * tests build a playout feed on the main looper and work on the list that getPlayoutItems returns.
 * addItem merges new items into that list and keeps it at 100 entries. updateLists sorts the list
 * newest first and picks the current, next and last items against the clock minus a buffer time.
 * The older PlayoutFeed in framework.model is held to the same list rules. Settings are checked
 * through a save and reload, and Config is read from the running application.
 */
package com.renvolia.conference.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.renvolia.framework.model.Config;
import com.renvolia.framework.model.PlayoutFeedItem;
import com.renvolia.framework.model.PlayoutItem;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.okhttp3.PlayoutFeed;
import com.renvolia.framework.model.okhttp3.StationsFeed;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class PlayoutRulesTest {

    private static PlayoutItem item(String name, long time, long duration) {
        PlayoutItem item = new PlayoutItem();
        item.name = name;
        item.time = time;
        item.duration = duration;
        item.status = "queued";
        return item;
    }

    private static PlayoutFeed feed() {
        // The handler runs on the main looper, which Robolectric drives in step with the test.
        return new PlayoutFeed(new Handler(Looper.getMainLooper()), 0);
    }

    @Test
    public void addItemDropsShortOrNamelessItemsAndUpdatesARepeatInPlace() {
        PlayoutFeed feed = feed();
        ArrayList<PlayoutFeedItem> items = feed.getPlayoutItems();
        // The 9999 ms item is dropped while 60000 ms items are kept, and so is an item with an
        // empty name.
        feed.addItem(items, item("Short", 1000, 9999));
        feed.addItem(items, item("", 1000, 60000));
        PlayoutItem first = item("Song", 1000, 60000);
        feed.addItem(items, first);
        PlayoutItem repeat = item("Song", 1000, 90000);
        repeat.status = "playing";
        // The same name at the same time counts as a repeat. The item already in the list is kept
        // and takes the newer duration and status.
        feed.addItem(items, repeat);
        assertEquals(1, items.size());
        assertSame(first, items.get(0));
        assertEquals(90000, first.duration);
        assertEquals("playing", first.status);
        // The same name at a new time is a new entry, so the list grows to 2.
        feed.addItem(items, item("Song", 5000, 60000));
        assertEquals(2, items.size());
        // Once repeat time is ignored, a name alone marks a repeat, so Song at 9000 merges and the
        // size stays at 2.
        feed.setIgnoreRepeatTime(true);
        feed.addItem(items, item("Song", 9000, 60000));
        assertEquals(2, items.size());
        // Adding 100 tracks to 2 items goes past the cap of 100. Each overflow drops the item with
        // the earliest start: Track 0 at time 0, then Song at 1000. That leaves Song at 5000 first
        // and Track 1 second.
        for (int i = 0; i < 100; i++)
            feed.addItem(items, item("Track " + i, i * 100000L, 60000));
        assertEquals(100, items.size());
        assertEquals("Song", items.get(0).name); // Track 0 at 0 and Song at 1000 started earliest
        assertEquals("Track 1", items.get(1).name);
        // After updateLists the list is newest first. Track 100 is then added at the end, and Song
        // at 5000, now last, is the one dropped.
        feed.updateLists();
        feed.addItem(items, item("Track 100", 10_000_000L, 60000));
        assertEquals("Track 99", items.get(0).name);
        assertEquals("Track 100", items.get(99).name);
    }

    @Test
    public void deprecatedFeedKeepsTheNewestItemsAndForgetsNeighboursTheCurrentItemLacks() {
        long now = System.currentTimeMillis();
        com.renvolia.framework.model.PlayoutFeed feed = new com.renvolia.framework.model.PlayoutFeed(new Handler(Looper.getMainLooper()), 0);
        // Before ends 5000 ms ago, which is just when Just started began.
        feed.addItem(feed.getPlayoutItems(), item("Before", now - 400000, 395000));
        feed.addItem(feed.getPlayoutItems(), item("Just started", now - 5000, 600000));
        // With no buffer the clock is at now, inside Just started, so Before is the last item.
        feed.setBufferTime(0);
        feed.updateLists();
        assertEquals("Before", feed.getPlayoutLastItem().name);
        // A 10000 ms buffer moves the clock back inside Before. Just started becomes next, and
        // nothing precedes Before, so there is no last item.
        feed.setBufferTime(10000);
        feed.updateLists();
        assertEquals("Just started", feed.getPlayoutNextItem().name);
        assertNull(feed.getPlayoutLastItem());
        feed.setBufferTime(0);
        feed.updateLists();
        // Back at now, no item comes after Just started.
        assertNull(feed.getPlayoutNextItem());

        // 98 old tracks bring the list to 100. Adding Up next then drops Track 0, the earliest.
        // Sorted newest first, that puts Just started at index 1 and Track 1 at index 99.
        for (int i = 0; i < 98; i++)
            feed.addItem(feed.getPlayoutItems(), item("Track " + i, i * 100000L, 60000));
        feed.updateLists();
        feed.addItem(feed.getPlayoutItems(), item("Up next", now + 600000, 60000));
        feed.updateLists();
        assertEquals("Just started", feed.getPlayoutItems().get(1).name);
        assertEquals("Track 1", feed.getPlayoutItems().get(99).name);
    }

    @Test
    public void itemsYearsApartSortNewestFirstAndTheCurrentOneFollowsTheDelayedClock() {
        long now = System.currentTimeMillis();
        PlayoutFeed feed = feed();
        feed.addItem(feed.getPlayoutItems(), item("Old", 1000, 60000));
        feed.addItem(feed.getPlayoutItems(), item("Just started", now - 5000, 600000));
        feed.addItem(feed.getPlayoutItems(), item("Before", now - 400000, 395000));
        // Five years ahead in milliseconds is far beyond the int range, so times must be compared
        // as longs for this order to hold.
        feed.addItem(feed.getPlayoutItems(), item("Far future", now + 5L * 365 * 86_400_000, 60000));
        feed.updateLists();
        assertEquals("Far future", feed.getPlayoutItems().get(0).name);
        assertEquals("Old", feed.getPlayoutItems().get(3).name);
        // The default buffer holds the clock back far enough that Before, not Just started, is
        // current.
        assertEquals("Before", feed.getCurrentPlayoutItem().name); // 10 s of buffer behind the clock

        feed.setBufferTime(0);
        feed.updateLists();
        assertEquals("Just started", feed.getCurrentPlayoutItem().name);
        // With no buffer, the current item sits between the far-future item after it and Before
        // ahead of it.
        assertEquals("Far future", feed.getPlayoutNextItem().name);
        assertEquals("Before", feed.getPlayoutLastItem().name);
    }

    @Test
    public void customFieldsNeedANameAndAValueAndTheLastOneWins() throws Exception {
        Element item = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<playoutItem><customFields><customField name=\"a\" value=\"1\"/><customField name=\"a\" value=\"2\"/>"
                        + "<customField name=\"b\"/><CustomField name=\"c\" value=\"3\"/></customFields></playoutItem>")))
                .getDocumentElement();
        // Duplicates keep the last value, a field with no value is skipped, and the differently
        // cased CustomField element is ignored, so only a=2 remains.
        Hashtable<String, String> fields = feed().parseCustomFieldsNode(item);
        assertEquals(1, fields.size());
        assertEquals("2", fields.get("a"));
        // Passing a customField element itself finds no customFields under it, so the result is
        // empty.
        assertTrue(feed().parseCustomFieldsNode(item.getFirstChild().getFirstChild()).isEmpty());
    }

    @Test
    public void stationsAreLookedUpByAttributeIgnoringTheValuesCase() {
        StationsFeed stations = new StationsFeed();
        // A station with an empty name is not counted, so station 3 becomes index 1.
        stations.parseData(new ByteArrayInputStream(("<stations><station id=\"1\" name=\"One\"/><station id=\"2\" name=\"\"/>"
                + "<station id=\"3\" name=\"ONE\"/></stations>").getBytes()));
        assertEquals(2, stations.getTotalStations());
        // Values match regardless of case, and lookup goes by the named attribute, so a name that
        // no station has finds nothing.
        assertEquals("1", stations.getStation("name", "one").getValue("id"));
        assertTrue(stations.hasStation("name", "ONE"));
        assertFalse(stations.hasStation("title", "One"));
        // Out-of-range indexes, too high or negative, give null rather than an exception.
        assertNull(stations.getStation(2));
        assertNull(stations.getOption(-1, "id"));
        assertEquals("3", stations.getOption(1, "id"));
    }

    @Test
    public void settingsKeepTheirValuesAcrossWidthsAndLoadsAndTheConfigAnswersNullWhenMissing() {
        Settings settings = new Settings();
        settings.load(RuntimeEnvironment.getApplication(), "test");
        // A long stored with set can be read back through getInt.
        settings.set("count", 3L);
        settings.set("rated", 4.0f);
        settings.set("on", true);
        assertEquals(3, settings.getInt("count"));
        // A missing key gives -1 as an int and null as a string.
        assertEquals(-1, settings.getInt("missing"));
        assertNull(settings.getString("missing"));
        // save writes the values out so that a new Settings loaded with the same name sees them.
        settings.save();
        Settings reloaded = new Settings();
        reloaded.load(RuntimeEnvironment.getApplication(), "test");
        assertEquals(4.0f, reloaded.getFloat("rated"), 0f);
        assertTrue(reloaded.getBoolean("on"));
        reloaded.delete("on");
        assertFalse(reloaded.contains("on"));

        Config config = ConferenceMainApplication.getInstance().config;
        assertEquals("+0100", config.getValue("dates", "timezone"));
        assertTrue(config.hasValue("dates", "TESTday"));
        // Keys missing from a section, and sections missing altogether, give null rather than an
        // exception.
        assertNull(config.getValue("dates", "saturday"));
        assertNull(config.getValue("nothing", "apiUrl"));
    }
}
