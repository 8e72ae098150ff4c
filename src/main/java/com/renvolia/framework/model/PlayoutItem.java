/*
 * Adds a track's type, imageUrl, artist, album and buyUrl1 to the shared playout fields. populate
 * reads them from the same element's attributes, after the base class has read name, time,
 * duration and status.
 */
package com.renvolia.framework.model;

import org.w3c.dom.Element;

/**
 * A played or queued track of the playout feed.
 */
public class PlayoutItem extends PlayoutFeedItem {

    public String type, imageUrl, artist, album, buyUrl1;

    public PlayoutItem() {
    }

    public PlayoutItem(int id) {
        super(id);
    }

    @Override
    public void populate(Element element) {
        super.populate(element);
        type = element.getAttribute("type");
        imageUrl = element.getAttribute("imageUrl");
        artist = element.getAttribute("artist");
        album = element.getAttribute("album");
        buyUrl1 = element.getAttribute("buyUrl1");
    }
}
