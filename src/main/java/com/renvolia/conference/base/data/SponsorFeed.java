package com.renvolia.conference.base.data;

import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses the sponsor XML and hands the parsed items to observers. Items keep feed order.
 */
public class SponsorFeed extends Feed {

	private ArrayList<SponsorItem> sponsors;
	
	public SponsorFeed() {
		sponsors = new ArrayList<SponsorItem>();
	}

	@Override
	public void parseData(InputSource data) {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xPath = factory.newXPath();
		try {
			// The path is relative to the document, so it matches sponsor elements directly under
			// a root sponsors element.
			NodeList nodes = (NodeList) xPath.evaluate("sponsors/sponsor", data, XPathConstants.NODESET);
			for(int i = 0; i < nodes.getLength(); i++) {
				Node sponsorNode = nodes.item(i);
				// Each node is detached before it is read. populate reads only attributes, which
				// the detached node still carries.
				sponsorNode.getParentNode().removeChild(sponsorNode);
				SponsorItem sponsor = new SponsorItem();
				sponsor.populate((Element) sponsorNode);
				// Items are appended and the list is never cleared, so each call adds to what
				// earlier calls parsed.
				sponsors.add(sponsor);
			}
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
		
		// notify observers that we have  feed!
		setChanged();
	    // Observers are notified even after an exception, with whatever items were added before
	    // it.
	    notifyObservers(sponsors);
	}
	
	/**
	 * Groups sponsors by level. Levels keep the order they first appear in, and ids are renumbered
	 * from 1 within each level on every call. Example: levels Gold, Silver, Gold give {Gold: [1,
	 * 2], Silver: [1]}. Returns an empty map when there are no sponsors.
	 */
	public LinkedHashMap<String, ArrayList<SponsorItem>> getSponsors() {
		LinkedHashMap<String, ArrayList<SponsorItem>> out = new LinkedHashMap<String, ArrayList<SponsorItem>>();
		
		if (sponsors != null && !sponsors.isEmpty()) {
			for(SponsorItem sp : sponsors) {
				if (out.containsKey(sp.level)) {
					ArrayList<SponsorItem> levelSponsors = out.get(sp.level);
					levelSponsors.add(sp);
				} else {
					ArrayList<SponsorItem> levelSponsors = new ArrayList<SponsorItem>();
					levelSponsors.add(sp);
					out.put(sp.level, levelSponsors);
				}
				// SponsorAdapter places each tile by the ids of the tiles before it in its level.
				sp.id = out.get(sp.level).size();
			}
		}
		
		return out;
	}

}
