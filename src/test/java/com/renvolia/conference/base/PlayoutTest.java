/*
 * Checks the station and playout feeds of both the newer okhttp3 model classes and the older model
 * classes against feeds served by the local test server. Each test loads a stations feed first,
 * with the bundled R.raw.stations list as the fallback. Playout feeds are then seeded with the
 * default items of a station through initDefaultItems before they load, and observers record every
 * item they are told of. Tests that stop the server restart it in a finally block, because setUp
 * only starts it and other tests expect it running.
 */
package com.renvolia.conference.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.renvolia.framework.model.EPGItem;
import com.renvolia.framework.model.PlayoutItem;
import com.renvolia.framework.model.okhttp3.PlayoutFeed;
import com.renvolia.framework.model.okhttp3.StationsFeed;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class PlayoutTest {

    /**
     * Both feeds are served by the server that TestApp.startServer brings up before each test.
     */
    private static final String STATIONS = "http://localhost:8080/feeds/stations.xml", PLAYOUT = "http://localhost:8080/feeds/playout.xml";

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so a test that stopped the server still begins with it up.
        TestApp.startServer();
    }

    /**
     * Builds one string of the observed items in the order they arrived: "P:" for a PlayoutItem,
     * "E:" for anything else, then its name and a bar. For example, a playout item and an EPG item
     * both named Conference Live give "P:Conference Live|E:Conference Live|". Every element is
     * cast to PlayoutFeedItem, so any other type makes this throw.
     */
    private static String names(List<Object> notified) {
        StringBuilder names = new StringBuilder();
        for (Object item : notified)
            names.append(item instanceof PlayoutItem ? "P:" : "E:").append(((com.renvolia.framework.model.PlayoutFeedItem) item).name).append("|");
        return names.toString();
    }

    @Test
    public void playoutTellsTheCurrentItemsAndFallsBackToTheStationDefaults() throws Exception {
        StationsFeed stations = new StationsFeed();
        stations.load(RuntimeEnvironment.getApplication(), STATIONS, R.raw.stations, true);
        PlayoutFeed playout = new PlayoutFeed(new Handler(Looper.getMainLooper()), 1);
        playout.initDefaultItems(stations, 1);
        List<Object> notified = new ArrayList<>();
        playout.addObserver((o, item) -> notified.add(item));
        playout.setUrl(PLAYOUT);
        assertTrue(playout.load());
        // A successful load tells observers the current playout item first and the current EPG
        // item second.
        assertEquals("P:Conference Live|E:Conference Live|", names(notified));
        assertEquals("Main hall", playout.getCurrentPlayoutItem().customFields.get("room"));
        assertEquals("Closing Theme", playout.getPlayoutNextItem().name);
        assertEquals("Welcome Jingle", playout.getPlayoutLastItem().name);
        assertEquals(2, playout.getPlayoutHistoryItems().size());

        // Defaults are set again before the second parse, so the fallback below comes from station
        // 1 and not from what the first load left behind.
        playout.initDefaultItems(stations, 1);
        notified.clear();
        // Both items start at 1000 and last 60000. In seconds or in milliseconds, that span ends
        // long before now, so neither item can be current.
        playout.parseData(new InputSource(new StringReader("<playout><playoutItem name=\"Old\" time=\"1000\" duration=\"60000\"/>"
                + "<epgItem name=\"Old show\" time=\"1000\" duration=\"60000\"/></playout>")));
        // With nothing current in the parsed data, both getters give the station defaults. The
        // playout name matches the name that station 1 has in the bundled list.
        assertEquals("Conference Lounge", playout.getCurrentPlayoutItem().name);
        assertEquals("Lounge", playout.getCurrentEPGItem().name);
    }

    @Test
    public void deprecatedPlayoutFeedDoesTheSame() throws Exception {
        com.renvolia.framework.model.StationsFeed stations = new com.renvolia.framework.model.StationsFeed();
        stations.load(RuntimeEnvironment.getApplication(), STATIONS, R.raw.stations);
        com.renvolia.framework.model.PlayoutFeed playout = new com.renvolia.framework.model.PlayoutFeed(new Handler(Looper.getMainLooper()), 1);
        playout.initDefaultItems(stations, 1);
        List<Object> notified = new ArrayList<>();
        playout.addObserver((o, item) -> notified.add(item));
        playout.setUrl(PLAYOUT);
        assertTrue(playout.load());
        // The older PlayoutFeed must notify in the same order and with the same names as the newer
        // one.
        assertEquals("P:Conference Live|E:Conference Live|", names(notified));
        EPGItem epg = playout.getCurrentEPGItem();
        assertEquals("Live from the main hall", epg.description);
        assertEquals("Carla Rossi", epg.customFields.get("presenter"));
    }

    @Test
    public void stationsThatDoNotParseGiveWayToTheBundledList() throws Exception {
        String notStations = "http://localhost:8080/feeds/social.json";
        StationsFeed stations = new StationsFeed();
        // The URL answers with JSON rather than a stations document, so both loaders end up with
        // the two stations of the bundled list.
        stations.load(RuntimeEnvironment.getApplication(), notStations, R.raw.stations, true);
        assertEquals(2, stations.getTotalStations());
        com.renvolia.framework.model.StationsFeed old = new com.renvolia.framework.model.StationsFeed();
        old.load(RuntimeEnvironment.getApplication(), notStations, R.raw.stations);
        assertEquals(2, old.getTotalStations());
    }

    @Test
    public void stationsComeFromTheServerElseFromTheBundledList() throws Exception {
        StationsFeed stations = new StationsFeed();
        stations.load(RuntimeEnvironment.getApplication(), STATIONS, R.raw.stations, true);
        assertEquals(2, stations.getTotalStations());
        // With the server down, stations can only come from R.raw.stations. The finally block
        // restarts the server even when an assertion fails.
        TestApp.stopServer();
        try {
            StationsFeed offline = new StationsFeed();
            offline.load(RuntimeEnvironment.getApplication(), "http://localhost:8080/feeds/none.xml", R.raw.stations, false);
            assertEquals("Conference Lounge", offline.getStation(1).getValue("name"));
            com.renvolia.framework.model.StationsFeed old = new com.renvolia.framework.model.StationsFeed();
            old.load(RuntimeEnvironment.getApplication(), STATIONS, R.raw.stations);
            // The older loader also falls back while the server is down, and its options come from
            // station 0 of the bundled list.
            assertEquals("http://localhost:8080/streams/live.wav", old.getOption(0, "highQualityStreamUrl"));
        } finally {
            TestApp.startServer();
        }
        // A lookup by the field "id" with value "1" returns the same object as index 0, not an
        // equal copy.
        assertSame(stations.getStation(0), stations.getStation("id", "1"));
    }
}
