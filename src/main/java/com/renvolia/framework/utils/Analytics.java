package com.renvolia.framework.utils;

/**
 * Stand-in for the analytics service the app reports to: it writes each event to the log.
 */
public class Analytics {

    public void sendAnalyticsEvent(String category, String action, String label, long value) {
        Log.d("Analytics " + category + "/" + action + "/" + label + "/" + value);
    }
}
