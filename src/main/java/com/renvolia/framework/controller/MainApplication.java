package com.renvolia.framework.controller;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.renvolia.framework.model.Config;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.okhttp3.StationsFeed;
import com.renvolia.framework.utils.Analytics;

import java.util.ArrayList;

/**
 * Base application of the framework: holds the configuration, the persistent settings, the
 * stations and the analytics, and keeps track of the live activities so that exit() can close
 * them all. frameworkInitialised stays false until the launcher has loaded what the screens need.
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    public boolean frameworkInitialised = false;

    public String appName;

    public Config config;

    public Settings settings;

    public StationsFeed stations;

    public Analytics analytics = new Analytics();

    private final ArrayList<Activity> activities = new ArrayList<>();

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appName = getString(getApplicationInfo().labelRes);
        settings = new Settings();
        settings.load(this, getPackageName());
        config = new Config();
        stations = new StationsFeed();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * Closes every open screen; the next start goes through the launcher again.
     */
    public void exit() {
        settings.save();
        frameworkInitialised = false;
        for (Activity activity : new ArrayList<>(activities))
            activity.finish();
    }
}
