/*
 * Checks the rules behind the secondary screens on literal input: sponsor XML grouping, social
 * JSON parsing with error reports, relative-time labels, advert lookup and throttling, and email
 * checking. Each test builds its own feed and reads its results straight back. Robolectric
 * provides the application context. The advert feed needs that context because load opens the
 * preferences where display counts and days are kept. The last advert test writes those
 * preferences itself to set up a limit reached on an earlier day.
 */
package com.renvolia.conference.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonSyntaxException;
import com.renvolia.conference.base.activity.DrinksRegistrationActivity;
import com.renvolia.conference.base.data.ATSocialFeed;
import com.renvolia.conference.base.data.ATSocialItem;
import com.renvolia.conference.base.data.SponsorFeed;
import com.renvolia.conference.base.data.SponsorItem;
import com.renvolia.conference.base.utils.ConferenceAdvertFeed;
import com.renvolia.conference.base.utils.FuzzyDate;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensRulesTest {

    @Test
    public void sponsorsGroupByLevelInFirstSeenOrderWithIdsCountedWithinEachLevel() {
        SponsorFeed feed = new SponsorFeed();
        // A is the only sponsor with size="full". Silver appears before Gold, and a second Silver
        // follows after Gold.
        feed.parseData(new InputSource(new StringReader("<sponsors><sponsor name=\"A\" level=\"Silver\" size=\"full\"/>"
                + "<sponsor name=\"B\" level=\"Gold\"/><sponsor name=\"C\" level=\"Silver\"/></sponsors>")));
        // Key order is the order in which each level was first met, not alphabetical, so Silver
        // leads although Gold sorts first.
        LinkedHashMap<String, ArrayList<SponsorItem>> levels = feed.getSponsors();
        assertEquals("[Silver, Gold]", levels.keySet().toString());
        assertEquals("C", levels.get("Silver").get(1).name);
        // Ids count from 1 inside each level. C is third in the feed but second under Silver, so
        // it gets 2, and B is first under Gold, so it gets 1.
        assertEquals(2, levels.get("Silver").get(1).id);
        assertEquals(1, levels.get("Gold").get(0).id);
        // size="full" makes isFull true, and a sponsor with no size attribute reads as not full.
        assertTrue(levels.get("Silver").get(0).isFull());
        assertFalse(levels.get("Gold").get(0).isFull());
        // A feed that has parsed nothing answers with an empty map rather than null.
        assertTrue(new SponsorFeed().getSponsors().isEmpty());
    }

    @Test
    public void socialFeedReadsPostsAndReportsABrokenFeed() {
        ATSocialFeed feed = new ATSocialFeed();
        List<Object> reports = new ArrayList<>();
        // Each notify passes its data object here, so a parse failure shows up in this list as the
        // exception itself.
        feed.addObserver((o, data) -> reports.add(data));
        // The lowercase "instagram" type string has to map onto the INSTAGRAM enum value.
        feed.parseData(new ByteArrayInputStream(("[{\"id\":\"1\",\"type\":\"instagram\",\"fromName\":\"N\",\"text\":\"hi\"}]").getBytes()));
        feed.updateItems();
        assertEquals(ATSocialItem.SocialType.INSTAGRAM, feed.getItems().get(0).type);
        assertEquals("hi", feed.getItems().get(0).text);
        // An object where a list of posts is expected makes Gson throw. The feed reports that
        // exception as the second notification, after the one from the good parse at index 0.
        feed.parseData(new ByteArrayInputStream("{\"not\":\"a list\"}".getBytes()));
        assertTrue(reports.get(1) instanceof JsonSyntaxException);
        // The failed parse leaves the earlier post in place, so one item is still there after
        // another update.
        feed.updateItems();
        assertEquals(1, feed.getItems().size());
    }

    @Test
    public void fuzzyDatesCountMinutesHoursAndDaysAgo() {
        long now = System.currentTimeMillis();
        // Ages are floored into buckets: under a minute gives now, then whole minutes, hours and
        // days. For example 90 minutes floors to 1h.
        assertEquals("now", FuzzyDate.getTimeAgo(now - 30_000));
        assertEquals("5m", FuzzyDate.getTimeAgo(now - 5 * 60_000 - 1000));
        assertEquals("1h", FuzzyDate.getTimeAgo(now - 90 * 60_000));
        assertEquals("3d", FuzzyDate.getTimeAgo(now - 3 * 86_400_000L - 1000));
        // Dividing by 1000 gives a time in seconds, and the call still has to yield 2h, so a
        // seconds value must be scaled before the age is worked out.
        assertEquals("2h", FuzzyDate.getTimeAgo((now - 2 * 3_600_000L - 1000) / 1000));
        // A time one minute ahead gives null instead of a negative age.
        assertNull(FuzzyDate.getTimeAgo(now + 60_000));
    }

    @Test
    public void advertsAreFoundByTypeAndIdAndThrottledByDatesGapAndDailyCount() throws Exception {
        ConferenceAdvertFeed feed = new ConferenceAdvertFeed();
        feed.load(RuntimeEnvironment.getApplication(), null); // opens the advert settings only
        // Unit u1 is a banner with one advert, "a", and unit u2 is audio with an empty advert
        // list.
        feed.parseData(new JSONObject("{\"adUnits\":[{\"id\":\"u1\",\"type\":\"banner\",\"adverts\":[{\"id\":\"a\"}]},"
                + "{\"id\":\"u2\",\"type\":\"audio\",\"adverts\":[]}]}"));
        assertEquals("a", feed.getRandomAdvertByType("banner").getString("id"));
        assertEquals(0, feed.getAdvertsById("u2").length());
        // A type that no unit has gives null, not an empty array.
        assertNull(feed.getAdvertsByType("video"));
        // A unit with an empty list yields no random advert, although getAdvertsById still returns
        // its empty array.
        assertNull(feed.getRandomAdvertByType("audio"));

        // An advert whose date window lies entirely in the past, or entirely in the future, is
        // refused.
        assertFalse(feed.isAdvertValid(new JSONObject("{\"id\":\"old\",\"startDate\":\"2001-01-01T00:00:00Z\",\"endDate\":\"2002-01-01T00:00:00Z\"}")));
        assertFalse(feed.isAdvertValid(new JSONObject("{\"id\":\"new\",\"startDate\":\"2098-01-01T00:00:00Z\",\"endDate\":\"2099-01-01T00:00:00Z\"}")));
        // Each accepted call counts as a showing. The first call passes, and the one straight
        // after falls inside the 300 gap, so it is refused.
        JSONObject gap = new JSONObject("{\"id\":\"gap\",\"minimumAdGap\":\"300\"}");
        assertTrue(feed.isAdvertValid(gap));
        assertFalse(feed.isAdvertValid(gap));
        // With no gap, dailyThrottle 2 lets two showings through on a day and refuses the third.
        JSONObject twice = new JSONObject("{\"id\":\"twice\",\"minimumAdGap\":\"0\",\"dailyThrottle\":\"2\"}");
        assertTrue(feed.isAdvertValid(twice));
        assertTrue(feed.isAdvertValid(twice));
        assertFalse(feed.isAdvertValid(twice));
    }

    @Test
    public void advertsDailyCountRestartsOnItsNextDayWhateverOtherAdvertsShowToday() throws Exception {
        // The day number is epoch milliseconds divided by the milliseconds in a day, and one is
        // taken off to get yesterday.
        long yesterday = System.currentTimeMillis() / 86_400_000L - 1; // "a" reached its limit of 2 then
        // Counts are stored per advert under its id followed by NoOfDisplaysToday and
        // LastDisplayDay, and both values are strings.
        RuntimeEnvironment.getApplication().getSharedPreferences("AimAdvertSettings", 0).edit()
                .putString("aNoOfDisplaysToday", "2").putString("aLastDisplayDay", "" + yesterday).commit();
        ConferenceAdvertFeed feed = new ConferenceAdvertFeed();
        feed.load(RuntimeEnvironment.getApplication(), null);
        // Showing b first checks that another advert's showing today does not move a's stored day
        // up to today.
        assertTrue(feed.isAdvertValid(new JSONObject("{\"id\":\"b\"}")));
        // a is allowed again because its stored day is not today, so its count of 2 no longer
        // applies.
        assertTrue(feed.isAdvertValid(new JSONObject("{\"id\":\"a\",\"dailyThrottle\":\"2\"}")));
    }

    @Test
    public void drinksEmailMustBeAnAddress() {
        // Something has to follow the @ sign, and null gives false rather than an exception.
        assertTrue(DrinksRegistrationActivity.isValidEmail("alice@example.org"));
        assertFalse(DrinksRegistrationActivity.isValidEmail("alice@"));
        assertFalse(DrinksRegistrationActivity.isValidEmail(null));
    }
}
