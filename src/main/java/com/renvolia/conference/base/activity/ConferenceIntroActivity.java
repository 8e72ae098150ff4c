package com.renvolia.conference.base.activity;

import android.content.Intent;
import android.os.Bundle;

import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;
import com.renvolia.framework.controller.activity.FrameworkActivity;

/**
 * The launcher: loads the stations and the programme (from the conference server, else from the
 * cache, else for the stations the bundled list), starts the playout feed, marks the framework as
 * initialised and opens the home screen with the extras it was started with.
 */
public class ConferenceIntroActivity extends FrameworkActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ConferenceMainApplication rdeApp = ConferenceMainApplication.getInstance();
        new Thread(new Runnable() {
            @Override
            public void run() {
                rdeApp.stations.load(rdeApp, rdeApp.config.getValue("urls", "stationsUrl"), R.raw.stations, true);
                rdeApp.programFeed.setCache(rdeApp, true);
                rdeApp.programFeed.setUrl(rdeApp.config.getValue("urls", "programmeUrl"));
                if (!rdeApp.programFeed.load())
                    rdeApp.programFeed.loadFromCache();
                rdeApp.playoutFeed.initDefaultItems(rdeApp.stations, 0);
                rdeApp.playoutFeed.setUrl(rdeApp.config.getValue("urls", "playoutUrl"));
                rdeApp.playoutFeed.startFeed();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        app.frameworkInitialised = true;
                        startActivity(new Intent(ConferenceIntroActivity.this, MainActivity.class).putExtras(getIntent()));
                        finish();
                    }
                });
            }
        }).start();
    }
}
