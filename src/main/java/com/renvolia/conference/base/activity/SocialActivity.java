/*
 * Shows a social feed in a pull-to-refresh list and opens an item's web link when it is tapped.
 * The feed is loaded from the "socialUrl" config value with caching on. The activity registers as
 * the feed's observer, and each update from the feed is handed to the UI thread: the spinner
 * stops, the feed's items are refreshed and the adapter redraws. A menu item opens a tweet
 * composer addressed to the configured Twitter name, and the observer is removed in onDestroy.
 */
package com.renvolia.conference.base.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.ATSocialFeed;
import com.renvolia.conference.base.data.ATSocialItem;
import com.renvolia.conference.base.list.SocialAdapter;
import com.renvolia.conference.base.widget.SpaceItemDecoration;
import com.renvolia.framework.utils.Log;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.Observable;

public class SocialActivity extends ConferenceActivity {

    private SocialAdapter adapter;

    private RecyclerView recSocial;

    private Toolbar tlbMain;
    private SwipeRefreshLayout swiSocial;

    /**
     * Built with the activity; the adapter gets its item list once, and later loads reach the
     * screen through updateItems and notifyDataSetChanged in updateList.
     */
    private ATSocialFeed socialFeed = new ATSocialFeed();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.social_page);

        if ((app == null) || (!app.frameworkInitialised)) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
        } else {

            tlbMain = (Toolbar) findViewById(R.id.tlbMain);

            initToolbar();

            // Wraps the activity in the popup theme, which the adapter uses as its context.
            ContextThemeWrapper context = new ContextThemeWrapper(thisActivity,
                    R.style.ABCThemePopup);
            adapter = new SocialAdapter(context, socialFeed.getItems());
            // Row clicks go to onClickListener, which reads the tapped row's tag.
            adapter.setOnClickListener(onClickListener);

            recSocial = (RecyclerView) findViewById(R.id.recSocial);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            recSocial.setLayoutManager(mLayoutManager);

            final int space = getResources().getDimensionPixelSize(R.dimen.padding_medium);
            // Item spacing comes from the padding_medium dimension.
            SpaceItemDecoration dividerItemDecoration = new SpaceItemDecoration(space, true, true);
            recSocial.addItemDecoration(dividerItemDecoration);

            recSocial.setHasFixedSize(false);
            recSocial.setAdapter(adapter);

            swiSocial = (SwipeRefreshLayout) findViewById(R.id.swiSocial);
            // Pulling down runs startFeed again, which sets up the feed and reloads it.
            swiSocial.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override public void onRefresh() {
                    startFeed(); // refresh items
                }
            });
            // Posted to the view's queue so the spinner is switched on after the layout has been
            // attached and laid out.
            swiSocial.post(new Runnable() {
                @Override public void run() {
                    swiSocial.setRefreshing(true);
                }
            });

            // First load; the spinner is stopped in updateList when the feed reports back.
            startFeed();

        }

    }

    @Override public void onDestroy() {
        super.onDestroy();

        // Unregisters so the feed no longer calls update on a destroyed activity.
        socialFeed.deleteObserver(this);
    }

    private void initToolbar() {
        // Set toolbar and initialise status bar colour
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.pale_teal));
        }

        setSupportActionBar(tlbMain);

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);

        menuResourceId = R.menu.social_menu;
    }

    /**
     * The up arrow closes the screen, and the menTweet item opens the tweet composer.
     */
    @Override public boolean onOptionsItemSelected (MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) { // HOME
            finish();
            return true;
        } else if (id == R.id.menTweet) {
            onTweetButtonClick(null);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override public void onBackPressed() {
        finish();
    }

    @Override public void onHeaderBackButtonListener (View v) {
        Log.d("onHeaderBackButtonListener()");
        finish();
    }

    public void onTweetButtonClick(View v) {
        Log.d("onTweetButtonClick()");

        try {
            // The composer opens only when the "text" config section has twitterName; a name
            // "conf" gives the starting text "@conf".
            if (app.config.hasValue("text", "twitterName")) {
                final TweetComposer.Builder builder = new TweetComposer.Builder(this).text("@" + app.config.getValue("text", "twitterName"));
                builder.show();

            } else {
                Log.e("'twitterName' not defined");
            }
        } catch (Exception e) {
            // Any failure while building or showing the composer is logged, and the screen stays
            // open.
            Log.d("Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Feed callbacks are moved to the UI thread, because views and the adapter must be changed
     * there.
     */
    private void updateList() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
            final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiSocial);
            swipeRefreshLayout.setRefreshing(false);

            // The feed's items are refreshed before notifyDataSetChanged so the adapter redraws
            // with the new data.
            socialFeed.updateItems();

            adapter.notifyDataSetChanged();

            }
        });
    }

    private void startFeed() {
        // Each call sets up the feed again from config: URL, caching on the app, a limit of one
        // load error, and the update interval.
        socialFeed.setUrl(app.config.getValue("urls", "socialUrl"));
        socialFeed.setCache(app, true);

        socialFeed.setMaxLoadErrors(1);
        socialFeed.setUpdateInterval(-1);

        // Registered before startFeed so the update for this load reaches the activity.
        socialFeed.addObserver(this);

        socialFeed.startFeed();
    }

    @Override public void update(Observable observable, Object data) {
        // Base class handling runs first; only updates from socialFeed refresh the list.
        super.update(observable, data);

        if (observable == socialFeed) {
            updateList();
        }
    }

    /**
     * Opens a row's link in WebPageActivity with an empty title, only when the row's tag is an
     * item with a link starting with "http", which also covers https links.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            ATSocialItem socialItem = (ATSocialItem) v.getTag();

            if ((socialItem != null) && (socialItem.linkUrl != null) && (socialItem.linkUrl.startsWith("http"))) {
                final Intent webIntent = new Intent(thisActivity, WebPageActivity.class);
                webIntent.putExtra("title", "");
                webIntent.putExtra("url", socialItem.linkUrl);
                startActivity(webIntent);
            }
        }
    };

}
