/*
 * Adds a description and an image URL to the fields the base item reads from the same XML element.
 */
package com.renvolia.framework.model;

import org.w3c.dom.Element;

/**
 * A programme of the electronic programme guide.
 */
public class EPGItem extends PlayoutFeedItem {

    public String description, imageUrl;

    public EPGItem() {
    }

    public EPGItem(int id) {
        super(id);
    }

    @Override
    public void populate(Element element) {
        super.populate(element);
        // getAttribute gives an empty string, not null, when the attribute is missing.
        description = element.getAttribute("description");
        imageUrl = element.getAttribute("imageUrl");
    }
}
