package com.renvolia.framework.model;

import java.util.Hashtable;

/**
 * One station of the stations feed: the attributes of its element, by name.
 */
public class Station {

    private final Hashtable<String, String> attributes;

    public Station(Hashtable<String, String> attributes) {
        this.attributes = attributes;
    }

    public boolean hasValue(String key) {
        return attributes.containsKey(key);
    }

    /**
     * Returns null when the station has no such attribute.
     */
    public String getValue(String key) {
        return attributes.get(key);
    }
}
