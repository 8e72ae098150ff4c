/*
 * Drives the secondary screens end to end from the home activity under Robolectric, against a
 * local HTTP server on port 8080 that serves feeds, pages, images and audio. Tests move between
 * screens by clicking labelled views through TestApp and take the activity that was just started
 * with TestApp.next. They poll with TestApp.waitFor until feeds and images that load in the
 * background have arrived. Started intents are read from Robolectric shadows and checked without
 * being launched. Tests that change the served content or stop the server put the default server
 * back in a finally block.
 */
package com.renvolia.conference.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.renvolia.conference.base.activity.AcrasActivity;
import com.renvolia.conference.base.activity.DrinksRegistrationActivity;
import com.renvolia.conference.base.activity.ImageActivity;
import com.renvolia.conference.base.activity.MainActivity;
import com.renvolia.conference.base.activity.MapActivity;
import com.renvolia.conference.base.activity.MoreActivity;
import com.renvolia.conference.base.activity.SocialActivity;
import com.renvolia.conference.base.activity.SponsorsActivity;
import com.renvolia.conference.base.activity.WebPageActivity;
import com.renvolia.conference.base.data.ATSocialFeed;
import com.renvolia.conference.base.utils.ConferenceAdvertFeed;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * A fresh home activity is launched for each test, and tests reach the other screens by
     * clicking its entries.
     */
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        // The server has to be running before launch, because launching home starts fetches such
        // as the advert that later tests wait for.
        TestApp.startServer();
        home = TestApp.launch(null);
    }

    /**
     * Forces a measure and layout pass so the RecyclerView binds its rows. Without it getChildAt
     * finds no children. The 1080 by 4000 area is tall enough for every row of these feeds.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void sponsorsAreGroupedByLevelAndATileOpensTheSponsorsPage() throws Exception {
        TestApp.click(home, "Sponsors");
        SponsorsActivity sponsors = TestApp.next(SponsorsActivity.class);
        RecyclerView list = sponsors.findViewById(R.id.recSponsors);
        // The adapter only appears once the sponsor feed has loaded, so this wait must come before
        // layout.
        TestApp.waitFor(() -> list.getAdapter() != null);
        laidOut(list);
        // Each row of the list is one sponsor level, and its lytWrap holds that level's tiles.
        ViewGroup gold = list.getChildAt(0).findViewById(R.id.lytWrap);
        assertEquals("Gold", ((TextView) list.getChildAt(0).findViewById(R.id.txtSponsorHeader)).getText().toString());
        assertEquals("Silver", ((TextView) list.getChildAt(1).findViewById(R.id.txtSponsorHeader)).getText().toString());
        // The default feed puts three sponsors under Gold.
        assertEquals(3, gold.getChildCount());
        // A full tile is twice as wide as a half tile. The 1 px tolerance allows for rounding when
        // the width is odd.
        assertEquals(2 * gold.getChildAt(1).getLayoutParams().width, gold.getChildAt(0).getLayoutParams().width, 1); // a full tile and two halves
        TestApp.waitFor(() -> ((ImageView) gold.getChildAt(0)).getDrawable() != null);
        // Tapping a tile does not load anything in place. It starts the browser screen with the
        // sponsor's name as title and its page as url.
        gold.getChildAt(1).performClick();
        Intent page = shadowOf(sponsors).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Globex", page.getStringExtra("title"));
        assertEquals("http://localhost:8080/pages/info.html", page.getStringExtra("url"));
    }

    @Test
    public void sponsorTilesOfEachLevelSitApartWhenTheFeedMixesLevels() throws Exception {
        TestApp.click(home, "Sponsors"); // the feed lists Gold, Silver, Gold, Gold, Silver
        RecyclerView list = TestApp.next(SponsorsActivity.class).findViewById(R.id.recSponsors);
        TestApp.waitFor(() -> list.getAdapter() != null);
        laidOut(list);
        // Rows come out as Gold then Silver despite the interleaving, because tiles are gathered
        // by level first.
        ViewGroup gold = list.getChildAt(0).findViewById(R.id.lytWrap), silver = list.getChildAt(1).findViewById(R.id.lytWrap);
        // Both halves sit below the full first tile, and the third tile sits to the right of the
        // second. So the two Gold halves share one row, and the two Silver tiles do too.
        assertTrue(gold.getChildAt(1).getTop() >= gold.getChildAt(0).getBottom());
        assertTrue(gold.getChildAt(2).getTop() >= gold.getChildAt(0).getBottom());
        assertTrue(gold.getChildAt(2).getLeft() >= gold.getChildAt(1).getRight());
        assertTrue(silver.getChildAt(1).getLeft() >= silver.getChildAt(0).getRight());
    }

    @Test
    public void halfSponsorTileAfterAFullTileStartsTheNextRow() throws Exception {
        // A half, then a full, then a half. C must start below B rather than fill the space beside
        // A.
        serveOnly("sponsors.xml", "<sponsors><sponsor name=\"A\" level=\"Gold\"/><sponsor name=\"B\" level=\"Gold\" size=\"full\"/>"
                + "<sponsor name=\"C\" level=\"Gold\"/></sponsors>");
        try {
            TestApp.click(home, "Sponsors");
            RecyclerView list = TestApp.next(SponsorsActivity.class).findViewById(R.id.recSponsors);
            TestApp.waitFor(() -> list.getAdapter() != null);
            ViewGroup gold = laidOut(list).getChildAt(0).findViewById(R.id.lytWrap);
            assertTrue(gold.getChildAt(2).getTop() >= gold.getChildAt(1).getBottom());
        } finally {
            // Puts back the default server content so later tests see the usual feeds.
            TestApp.stopServer();
            TestApp.startServer();
        }
    }

    @Test
    public void socialWallShowsCardsRefreshesOpensSharesAndTweets() throws Exception {
        TestApp.click(home, "Social");
        SocialActivity social = TestApp.next(SocialActivity.class);
        RecyclerView list = social.findViewById(R.id.recSocial);
        // The default social feed holds three posts.
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 3);
        laidOut(list);
        View tweet = null;
        // Only a post with an account shows txtSocialTag, which is how the tweet card is picked
        // out among the rows.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.txtSocialTag).getVisibility() == View.VISIBLE)
                tweet = list.getChildAt(i);
        // The tag is the account name with a leading space and an @.
        assertEquals(" @conference", ((TextView) tweet.findViewById(R.id.txtSocialTag)).getText().toString());
        // The time label has to be a number with m, h or d after it. A label of now would not
        // match.
        assertTrue(((TextView) tweet.findViewById(R.id.txtSocialTime)).getText().toString().matches("\\d+[mhd]"));

        SwipeRefreshLayout swipe = social.findViewById(R.id.swiSocial);
        swipe.setRefreshing(true);
        // SwipeRefreshLayout offers no call that fires its listener. The private mListener field
        // is read by reflection and invoked just as a pull would invoke it. The wait then ends
        // when the activity switches the spinner off.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(swipe)).onRefresh();
        TestApp.waitFor(() -> !swipe.isRefreshing());

        // Tapping the card opens the post link in the in-app browser screen.
        tweet.performClick();
        Intent link = shadowOf(social).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), link.getComponent().getClassName());

        // The options icon opens a popup list. Its first item starts a chooser whose wrapped
        // intent carries the post text.
        tweet.findViewById(R.id.imgSocialOptions).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Opening plenary starts now"));

        // The tweet menu action also goes through a chooser, prefilled with only the account
        // handle.
        shadowOf(social).clickMenuItem(R.id.menTweet);
        Intent composer = shadowOf(social).getNextStartedActivity();
        assertEquals("@conference", ((Intent) composer.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void socialPostsShowMinutesUnderAnHourAndAnotherNetworkWithTheDefaultIcon() throws Exception {
        // publishTime is written with a zone offset. At 55 minutes old it must read as 55m, not be
        // floored to 0h or rounded up to 1h.
        String published = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).format(new Date(System.currentTimeMillis() - 55 * 60_000));
        serveOnly("social.json", "[{\"id\": \"tw1\", \"type\": \"twitter\", " // a post 55 minutes old, then one of an unlisted network
                + "\"fromAccount\": \"conference\", \"fromName\": \"The Conference\", \"text\": \"Lunch is served\", \"publishTime\": \""
                + published + "\"}, {\"id\": \"yt1\", \"type\": \"youtube\", \"fromName\": \"The Conference\", \"text\": \"Keynote video\"}]");
        try {
            TestApp.click(home, "Social");
            RecyclerView list = TestApp.next(SocialActivity.class).findViewById(R.id.recSocial);
            TestApp.waitFor(() -> list.getAdapter().getItemCount() == 2);
            // Rows are laid out in feed order, so row 0 is the tweet.
            assertEquals("55m", ((TextView) laidOut(list).getChildAt(0).findViewById(R.id.txtSocialTime)).getText().toString());
            // The youtube post has no account and no publish time, and its row still has to show
            // its message.
            assertEquals("Keynote video", ((TextView) laidOut(list).getChildAt(1).findViewById(R.id.txtSocialMessage)).getText().toString());
        } finally {
            TestApp.stopServer();
            TestApp.startServer();
        }
    }

    /** Restarts the stand-in server with this one feed file (and the delegates); end with stop and start. */
    private static void serveOnly(String feed, String body) throws Exception {
        // The new data directory holds only delegates.txt and feeds/<feed>, so the file named here
        // is the only feed this server has.
        Path data = Files.createTempDirectory("feeds");
        Files.copy(Paths.get("stubs/server/data/delegates.txt"), data.resolve("delegates.txt"));
        Files.write(Files.createDirectory(data.resolve("feeds")).resolve(feed), body.getBytes(StandardCharsets.UTF_8));
        TestApp.stopServer();
        // Port 8080 is reused, so URLs the app already holds still point at the new server.
        System.getProperties().put("conference.server", server.ConferenceServer.start(8080, data));
    }

    @Test
    public void socialFeedThatIsNotJsonEndsTheRefreshWithoutACrash() throws Exception {
        TestApp.stopServer(); // no posts have been read when the broken feed arrives
        try {
            // Built on its own rather than from home, so no earlier fetch has filled the feed.
            SocialActivity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
            // Reflection reaches the feed instance the screen itself observes, so the broken parse
            // below goes through the activity's own handler.
            Field field = SocialActivity.class.getDeclaredField("socialFeed");
            field.setAccessible(true);
            ATSocialFeed feed = (ATSocialFeed) field.get(social);
            List<Object> reports = new ArrayList<>();
            feed.addObserver((o, data) -> reports.add(data));
            // The exception has to reach observers, the spinner has to stop, and the activity has
            // to stay open.
            feed.parseData(new ByteArrayInputStream("<html>not json".getBytes()));
            TestApp.waitFor(() -> !((SwipeRefreshLayout) social.findViewById(R.id.swiSocial)).isRefreshing());
            assertTrue(reports.get(0) instanceof Exception);
            assertFalse(social.isFinishing());
        } finally {
            TestApp.startServer();
        }
    }

    @Test
    public void mapAndAcrasShowTheirImages() throws Exception {
        TestApp.click(home, "Map");
        MapActivity map = TestApp.next(MapActivity.class);
        // The map screen's image loads in the background into imgImage.
        TestApp.waitFor(() -> ((ImageView) map.findViewById(R.id.imgImage)).getDrawable() != null);
        TestApp.click(home, "ACRAS");
        AcrasActivity acras = TestApp.next(AcrasActivity.class);
        // ACRAS has to load both its foreground image and its background image.
        TestApp.waitFor(() -> ((ImageView) acras.findViewById(R.id.imgImage)).getDrawable() != null
                && ((ImageView) acras.findViewById(R.id.imgBackground)).getDrawable() != null);
    }

    @Test
    public void drinksRegistrationChecksTheFormSendsAndIsRemembered() throws Exception {
        TestApp.click(home, "Drinks");
        DrinksRegistrationActivity drinks = TestApp.next(DrinksRegistrationActivity.class);
        assertEquals("Join us for drinks after the last session. Register below.", ((TextView) drinks.findViewById(R.id.txtDrinks)).getText().toString());
        ((EditText) drinks.findViewById(R.id.edtDrinksName)).setText("Alice Martin");
        // With only the name filled in, the press reports missing fields before the email is
        // looked at.
        TestApp.click(drinks, "REGISTER");
        assertEquals("Please fill in all the fields", message());
        ((EditText) drinks.findViewById(R.id.edtDrinksCompany)).setText("Contoso");
        ((EditText) drinks.findViewById(R.id.edtDrinksEmail)).setText("alice@");
        // All fields are filled but the email has nothing after the @, the same case isValidEmail
        // refuses.
        TestApp.click(drinks, "REGISTER");
        assertEquals("Please add a valid email", message());

        ((EditText) drinks.findViewById(R.id.edtDrinksEmail)).setText("alice@example.org");
        // With the server down the send fails. The wait ends when the register button is enabled
        // again after the failed attempt.
        TestApp.stopServer();
        try {
            TestApp.click(drinks, "REGISTER");
            TestApp.waitFor(() -> drinks.findViewById(R.id.txtRegisterDrinks).isEnabled());
        } finally {
            TestApp.startServer();
        }
        // The failure leaves the screen open and shows a toast, so the form can be sent again.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not send registration"));
        // With the server back, the same press succeeds and closes the screen.
        TestApp.click(drinks, "REGISTER");
        TestApp.waitFor(drinks::isFinishing);
        assertEquals("Thanks for registering", ShadowToast.getTextOfLatestToast());

        // A new instance shows REGISTERED on a disabled button, so the registration is remembered
        // beyond the activity that sent it.
        TestApp.click(home, "Drinks");
        DrinksRegistrationActivity again = TestApp.next(DrinksRegistrationActivity.class);
        assertEquals("REGISTERED", ((TextView) again.findViewById(R.id.txtRegisterDrinks)).getText().toString());
        assertFalse(again.findViewById(R.id.txtRegisterDrinks).isEnabled());
    }

    /**
     * Form errors appear as the body text of the most recent alert dialog.
     */
    private static String message() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void browserKeepsWebLinksHandsOtherSchemesOnAndItsButtonsAct() throws Exception {
        TestApp.click(home, "Info");
        WebPageActivity web = TestApp.next(WebPageActivity.class);
        WebView view = web.findViewById(R.id.webPage);
        ShadowWebView shadow = shadowOf(view);
        assertEquals("http://localhost:8080/pages/info.html", shadow.getLastLoadedUrl());

        // http links stay inside the app. shouldOverrideUrlLoading returns true and loads the URL
        // in the same WebView.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost:8080/pages/youtube.html"));
        assertEquals("http://localhost:8080/pages/youtube.html", shadow.getLastLoadedUrl());
        // mailto links leave as an ACTION_SENDTO intent, and tel links are passed on with their
        // URI unchanged.
        shadow.getWebViewClient().shouldOverrideUrlLoading(view, "mailto:info@example.org");
        Intent mail = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        shadow.getWebViewClient().shouldOverrideUrlLoading(view, "tel:+441234");
        assertEquals("tel:+441234", shadowOf(web).getNextStartedActivity().getDataString());

        // Two history entries give the back handler a page to go back to. Null is passed as the
        // View argument.
        shadow.pushEntryToHistory("http://localhost:8080/pages/info.html");
        shadow.pushEntryToHistory("http://localhost:8080/pages/youtube.html");
        web.onWebBackButtonListener(null);
        assertEquals(1, shadow.getGoBackInvocations());
        TestApp.click(web, "Forward");
        assertEquals(1, shadow.getGoForwardInvocations());
        TestApp.click(web, "Refresh");
        assertEquals(1, shadow.getReloadInvocations());
        // Home clears the history and loads the start page again.
        TestApp.click(web, "Home");
        assertTrue(shadow.wasClearHistoryCalled());
        assertEquals("http://localhost:8080/pages/info.html", shadow.getLastLoadedUrl());
        // Open hands the current page to an external ACTION_VIEW intent.
        TestApp.click(web, "Open");
        assertEquals(Intent.ACTION_VIEW, shadowOf(web).getNextStartedActivity().getAction());
    }

    @Test
    public void moreLinksOpenImagesInTheViewerAndPagesInTheBrowser() throws Exception {
        TestApp.click(home, "More");
        MoreActivity more = TestApp.next(MoreActivity.class);
        // Image entries open the image viewer, with the entry label as the action bar title.
        TestApp.click(more, "Floor plan");
        ImageActivity image = TestApp.next(ImageActivity.class);
        assertEquals("Floor plan", image.getSupportActionBar().getTitle().toString());
        TestApp.waitFor(() -> ((ImageView) image.findViewById(R.id.imgImage)).getDrawable() != null);
        // Page entries start the browser screen with the page url instead.
        TestApp.click(more, "Conference info");
        Intent page = shadowOf(more).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost:8080/pages/info.html", page.getStringExtra("url"));
    }

    @Test
    public void advertFetchedOnOneHomeVisitShowsOnTheNextAfterOtherScreens() throws Exception {
        // currentAdvert lives on the application object and is filled by the fetch that launching
        // home starts.
        TestApp.waitFor(() -> ConferenceMainApplication.getInstance().currentAdvert != null);
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        TestApp.click(home, "Sponsors");
        // Robolectric does not pause home when another screen starts, so the pause and the resume
        // are done here by hand.
        system.callActivityOnPause(home);
        SponsorsActivity sponsors = TestApp.next(SponsorsActivity.class);
        TestApp.waitFor(() -> ((RecyclerView) sponsors.findViewById(R.id.recSponsors)).getAdapter() != null);
        Thread.sleep(500); // room for an advert refresh that the sponsors screen would start
        sponsors.finish();
        // On resume home must show the advert it already holds, whatever refresh the sponsors
        // screen may have started.
        system.callActivityOnResume(home);
        TestApp.waitFor(() -> ((ImageView) home.findViewById(R.id.imgAdvert)).getDrawable() != null);
    }

    @Test
    public void advertClickOpensItsLinkInTheBrowser() throws Exception {
        TestApp.waitFor(() -> ConferenceMainApplication.getInstance().currentAdvert != null);
        MainActivity again = TestApp.launch(null); // the app opened again from the launcher
        ImageView advert = again.findViewById(R.id.imgAdvert);
        // The second home activity shows the advert already fetched.
        TestApp.waitFor(() -> advert.getDrawable() != null);
        // A tap opens the advert's link in the in-app browser screen.
        advert.performClick();
        Intent page = shadowOf(again).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost:8080/pages/info.html", page.getStringExtra("url"));
    }

    @Test
    public void audioAdvertIsFetchedToTheCacheAndReportedByPath() throws Exception {
        ConferenceAdvertFeed adverts = new ConferenceAdvertFeed();
        // Given a URL, load has finished fetching the feed by the time it returns, because the
        // units are read straight after it.
        adverts.load(RuntimeEnvironment.getApplication(), "http://localhost:8080/feeds/adverts.json");
        assertNotNull(adverts.getAdvertsById("home"));
        List<Object> reports = new ArrayList<>();
        adverts.addObserver((o, data) -> reports.add(data));
        // The download runs in the background and reports the cached file's path to observers as a
        // String.
        adverts.requestAudio("http://localhost:8080/streams/live.wav");
        TestApp.waitFor(() -> !reports.isEmpty());
        // The cached file must be as long as the file the server sent.
        assertEquals(8044, new File((String) reports.get(0)).length());
    }
}
