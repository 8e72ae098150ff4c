package com.renvolia.framework.model;

import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * What playout and EPG items share: a name, a start time and a duration in epoch milliseconds,
 * a status (history, playing or queued) and the item's custom fields.
 */
public class PlayoutFeedItem {

    public int id;
    public String name;
    public long time;
    public long duration;
    public String status = "";
    public Hashtable<String, String> customFields = new Hashtable<>();

    public PlayoutFeedItem() {
    }

    public PlayoutFeedItem(int id) {
        this.id = id;
    }

    /**
     * Reads the item's attributes; a missing or malformed time or duration reads as 0.
     */
    public void populate(Element element) {
        name = element.getAttribute("name");
        time = parseLong(element.getAttribute("time"));
        duration = parseLong(element.getAttribute("duration"));
        status = element.getAttribute("status");
    }

    public void addCustomFields(Hashtable<String, String> fields) {
        customFields.putAll(fields);
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
