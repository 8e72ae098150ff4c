/*
 * Holds one sponsor's attributes, copied from an XML sponsor element by populate; id is not read
 * from the XML but assigned per level when SponsorFeed.getSponsors groups the items.
 */
package com.renvolia.conference.base.data;

import com.renvolia.framework.utils.Log;

import org.w3c.dom.Element;

public class SponsorItem {

	
	public int id;
	public String name;
	public String imageUrl;
	public String linkUrl;
	public String level;
	public String color;
	public String size;
	
	public void populate(Element node) { 
		
		name 	 = node.getAttribute("name");
		imageUrl = node.getAttribute("imageUrl");
		linkUrl  = node.getAttribute("linkUrl");
		level	 = node.getAttribute("level");
		color 	 = node.getAttribute("color");
		size	 = node.getAttribute("size");
		
		try {
			Log.d("SponsorItem");
			Log.d("name: " + name);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
	}
	
	/**
	 * True only when size is "full" in any letter case, e.g. "FULL"; a null or empty size gives
	 * false.
	 */
	public boolean isFull() {
		if (size != null && !size.isEmpty()) {
			return "full".equals(size.toLowerCase());
		} 
		return false;
	}
	
}
