/*
 * Supplies the four stream colours, under keys "0" to "3", from the "styles" section of the
 * application config, with a built-in default for any key the config lacks. getInstance hands out
 * one shared instance. getStyle fills the map on first use through initStyles, then returns the
 * colour for a key.
 */
package com.renvolia.conference.base.utils;

import android.graphics.Color;

import com.renvolia.conference.base.ConferenceMainApplication;

import java.util.HashMap;

//Colours manager

public class StyleManager {

    private static StyleManager instance;
    private ConferenceMainApplication app = ConferenceMainApplication.getInstance();
    private HashMap<String, Integer> styles;

    public static StyleManager getInstance() {
        if (instance == null) {
            instance = new StyleManager();
        }
        return instance;
    }

    public void initStyles() {
        // With no application or config yet, styles stays null, so the next getStyle call tries
        // again.
        if (app == null || app.config == null)
            return;

        styles = new HashMap<>();
        // Color.parseColor throws on a malformed value, and the catch keeps only the entries put
        // before it. For example, a bad stream1 leaves just "0", and getStyle won't refill the map
        // because it is not empty.
        try {
        if (app.config.hasValue("styles", "stream0")) {
            styles.put("0", Color.parseColor(app.config.getValue("styles", "stream0")));
        } else {
            styles.put("0", Color.parseColor("#00ADEF"));
        }

        if (app.config.hasValue("styles", "stream1")) {
            styles.put("1", Color.parseColor(app.config.getValue("styles", "stream1")));
        } else {
            styles.put("1", Color.parseColor("#FFD036"));
        }

        if (app.config.hasValue("styles", "stream2")) {
            styles.put("2", Color.parseColor(app.config.getValue("styles", "stream2")));
        } else {
            styles.put("2", Color.parseColor("#822A85"));
        }

        if (app.config.hasValue("styles", "stream3")) {
            styles.put("3", Color.parseColor(app.config.getValue("styles", "stream3")));
        } else {
            styles.put("3", Color.parseColor("#72C0B2"));
        }
        } catch (Exception ignore) { }
    }

    public int getStyle(String key) {
        if (app == null) {
            app = ConferenceMainApplication.getInstance();
        }
        if (styles == null ||styles.isEmpty()) {
            initStyles();
        }
        // Unknown or unset keys return 0, which as a colour is fully transparent black, and so
        // does every key until the config is there to read.
        return styles != null && styles.containsKey(key) ? styles.get(key) : 0;
    }

}
