/*
 * Fetches the sponsor list from the configured "sponsorUrl" through a SponsorFeed and shows it in
 * a vertical RecyclerView, hiding the loading spinner once data arrives. onCreate sets up the
 * toolbar and starts the feed, and the feed calls update. update renders once, stops the feed and
 * unregisters this activity. onDestroy unregisters as well, so a feed still running when the
 * screen closes no longer calls back into it. openSponsorPage opens a sponsor's site in
 * WebPageActivity.
 */
package com.renvolia.conference.base.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.SponsorFeed;
import com.renvolia.conference.base.list.SponsorAdapter;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

public class SponsorsActivity extends ConferenceActivity implements Observer {

    // ******************************************
    // VARIABLES
    // ******************************************


    protected SponsorFeed sponsorFeed;
    private Toolbar tlbMain;

    // ******************************************
    // CALLBACKS
    // ******************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view to scrollable page
        setContentView(R.layout.sponsors_page);

        // Without an initialised framework, neither the toolbar nor the feed is set up and the
        // screen closes.
        if (app != null && app.frameworkInitialised) {

            // Setup ActionBar
            tlbMain = (Toolbar) findViewById(R.id.tlbMain);

            initToolbar();

            startFeed();

        } else {
            // Application has crashed, so exit
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
        }
    }

    private void initToolbar() {
        // Set Status bar colour
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.sick_green));
        }
        setSupportActionBar(tlbMain);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }


    protected void startFeed() {

        sponsorFeed = new SponsorFeed();

        sponsorFeed.setCache(app,true);
        String url = app.config.getValue("urls","sponsorUrl");

        sponsorFeed.setUrl(url);

        // Authorization is attached only for addresses starting with "https"; a null or plain http
        // address is fetched without it.
        if (url!= null && url.startsWith("https")) {

            sponsorFeed.setHTTPAuthorization("YOUR_USERNAME", "YOUR_PASSWORD");
        }

        sponsorFeed.setUpdateInterval(-1);
        // Registering before startFeed ensures the first notification reaches update.
        sponsorFeed.addObserver(this);
        sponsorFeed.startFeed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        deleteObservor();

    }

    /**
     * Safe to call more than once; both update and onDestroy call it, and it skips the call when
     * the feed was never created.
     */
    protected void deleteObservor() {

        if (sponsorFeed != null) {
            sponsorFeed.deleteObserver(this);
        }
    }


    protected void displaySponsors() {

        // update may arrive off the UI thread, and views can only be changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                RecyclerView recSponsors = (RecyclerView) findViewById(R.id.recSponsors);
                LinearLayoutManager layoutManager = new LinearLayoutManager(app);
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                recSponsors.setLayoutManager(layoutManager);
                // The adapter gets the activity so that sponsor taps can reach openSponsorPage.
                SponsorAdapter adapter = new SponsorAdapter(SponsorsActivity.this,sponsorFeed.getSponsors());
                recSponsors.setAdapter(adapter);

                ProgressBar prgLoading = (ProgressBar) findViewById(R.id.prgLoading);
                prgLoading.setVisibility(View.GONE);

            }
        });
    }

    // ******************************************
    // LISTENERS
    // ******************************************

    @Override
    public void update(Observable observable, Object object) {
        Log.d("update ()");
        // The parent class also observes feeds, so it gets the notification before the
        // sponsor-specific handling.
        super.update(observable,object);

        // Reacts only to this screen's feed: the list is built once, then the feed is stopped and
        // detached so no further updates rebuild it.
        if (observable == sponsorFeed) {
            displaySponsors();
            sponsorFeed.stopFeed();
            deleteObservor();

        }
    }

    @Override
    public void onBackPressed() {
        // Go back to previous Activity
        finish();
    }

   public void openSponsorPage(String websiteUrl, String title){

       // A null or empty address opens nothing; the title becomes the web page's header text.
       if (websiteUrl!= null && !websiteUrl.isEmpty()){
           Intent intent = new Intent(thisActivity,WebPageActivity.class);
           intent.putExtra("title",title);
           intent.putExtra("url",websiteUrl);
           startActivity(intent);
       }
   }



}
