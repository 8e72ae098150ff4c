/*
 * Parses XML playout and EPG feeds into two item lists, then works out which item is on air
 * against a delayed clock and tells observers when that changes. parseData sends each item element
 * through addItem, which filters, merges and caps the list, and then calls updateLists.
 * updateLists computes the delay, sorts both lists so the newest start comes first, and runs the
 * two process methods. Each process method picks the current item and reposts itself on the
 * Handler for the moment the next change is due. The lists and current-item fields are shared
 * state guarded by synchronizing on this.
 */
package com.renvolia.framework.model;

import android.os.Handler;

import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The PlayoutFeed class handles the loading and parsing of external xml based playout and EPG lists
 * 
 * @deprecated
 */
@Deprecated
public class PlayoutFeed extends Feed {

	/**
	 * Milliseconds added into latestOffset, because times are compared against Date.getTime().
	 */
	private static final int DEFAULT_TIME_TO_FILL_BUFFER = 10000;

	/**
	 * Passed to the constructors of the fallback items built in initDefaultItems.
	 */
	public int id;
	
	// xml tags
	private static final String PLAYOUT_DATA_TAG = "playoutData";
	private static final String PLAYOUT_ITEM_TAG = "playoutItem";	
	private static final String EPG_DATA_TAG = "epgData";
	private static final String EPG_DATA_NEXT_TAG = "epgDataNext";
	
	private static final String EPG_ITEM_TAG = "epgItem";
	private static final String CUSTOM_FIELDS_TAG = "customFields";
	private static final String CUSTOM_FIELD_TAG = "customField";
	
	private long bufferTime = DEFAULT_TIME_TO_FILL_BUFFER;
	/**
	 * Total delay subtracted from the wall clock before items are matched, recomputed in
	 * updateLists. Example: streamDelay 5000 + bufferTime 10000 + httpServerOffset 0 + feedDelay
	 * 2000 = 17000, so the feed is evaluated 17 seconds behind real time.
	 */
	private long latestOffset = 0;
	
	private long lowQualityStreamDelay = 0;
	private long highQualityStreamDelay = 0;
	/**
	 * The delay actually used in latestOffset; it is chosen from the two above by setHighQuality.
	 */
	private long streamDelay = 0;
	private long feedDelay = 0;

	/**
	 * When false, each processing pass notifies observers with null instead of scheduling another
	 * pass.
	 */
	private boolean update = true;

	private boolean playoutDataEnabled = true;
	private boolean epgDataEnabled = true;
	/**
	 * When true, a playout item stays current from its start with no end, and repeat checks run
	 * every DEFAULT_UPDATE_INTERVAL. EPG matching still honours duration.
	 */
	private boolean ignoreDuration = false;

	private static final int DEFAULT_UPDATE_INTERVAL = 10000;
	/**
	 * addItem drops any item shorter than this many milliseconds.
	 */
	private static final int MINIMUM_DURATION = 10000;
	private Handler handler = null;

	/**
	 * Both lists are sorted newest start first by updateLists, so index i-1 holds a later item
	 * than index i.
	 */
	private ArrayList<PlayoutFeedItem> playoutItems = new ArrayList<PlayoutFeedItem>();
	private ArrayList<PlayoutFeedItem> epgItems = new ArrayList<PlayoutFeedItem>();

	/**
	 * Raw DOM element of the last epgItem seen inside epgDataNext. It is not reset by a later
	 * parse that lacks that wrapper.
	 */
	private Element epgItemNext;

	/**
	 * Set together with currentPlayoutItem: next is the neighbour that starts later, last is the
	 * one that started earlier.
	 */
	private PlayoutItem nextPlayoutItem;
	private EPGItem currentEPGItem;
	private PlayoutItem currentPlayoutItem;
	private PlayoutItem defaultPlayoutItem;
	private EPGItem defaultEPGItem;
	private PlayoutItem lastPlayoutItem;
	/**
	 * When true, addItem treats an item with the same name as a repeat, whatever its start time.
	 */
	private boolean ignoreRepeatTime = false;
	private static final int MAX_ITEMS = 100;
	
	/**
	 * Posted on the Handler. The process methods call removeCallbacks before posting, so at most
	 * one check is pending.
	 */
	private Runnable checkPlayoutListTask = new Runnable() {
		@Override
		public void run() {
			processPlayoutItems();

		}
	};
	

	private Runnable checkEPGListTask = new Runnable() {
		@Override
		public void run() {
			processEPGItems();

		}
	};
	

	public PlayoutFeed(Handler handler, int id) {
		this.id = id;
		this.handler = handler;

	}

	public void setStreamDelay(long lowQuality, long highQuality) {
		lowQualityStreamDelay = lowQuality;
		highQualityStreamDelay = highQuality;
		// High-quality delay is the starting choice. A later setHighQuality changes latestOffset
		// only at the next updateLists.
		streamDelay = highQualityStreamDelay;

	}
	public void setFeedDelay(long feedDelay){
		this.feedDelay = feedDelay;
		
	}
	
	/**
	 * Overrides the default time to fill stream data buffer
	 * 
	 * @param bufferTime
	 */
	public void setBufferTime(long bufferTime) {
		this.bufferTime = bufferTime;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public void setHighQuality(boolean high) {
		if (high) {
			streamDelay = highQualityStreamDelay;

		} else {
			streamDelay = lowQualityStreamDelay;
		}
	}

	public void disablePlayoutData() {
		playoutDataEnabled = false;
	}

	public void disableEPGData() {
		epgDataEnabled = false;
	}
	
	public void ignoreDurationEnabled(boolean enabled){
		ignoreDuration = enabled;
	}
	
	/**
	 * Returns the internal list itself rather than a copy.
	 */
	public synchronized ArrayList<PlayoutFeedItem> getPlayoutItems() {
		return playoutItems;
	}
	public synchronized PlayoutItem[] getPlayoutItemsArray() {
		if (playoutItems == null) {
			return null;
		}
		PlayoutItem[] items = new PlayoutItem[playoutItems.size()];
		playoutItems.toArray(items);
		return items;
	}

	public ArrayList<PlayoutItem> getPlayoutHistoryItems() {
		synchronized (this) {
			ArrayList<PlayoutItem> historyItems = new ArrayList<PlayoutItem>();
			for (PlayoutFeedItem item : playoutItems) {
				// Status strings are compared without regard to case.
				if (item.status.equalsIgnoreCase("history")) {
					historyItems.add((PlayoutItem) item);
				}
			}
			return historyItems;
		}
	}
	public ArrayList<PlayoutItem> getPlayoutHistoryItems(boolean includePlaying) {
		synchronized (this) {
			ArrayList<PlayoutItem> historyItems = new ArrayList<PlayoutItem>();
			for (PlayoutFeedItem item : playoutItems) {
				if(includePlaying){
					if (item.status.equalsIgnoreCase("history")||item.status.equalsIgnoreCase("playing")) {
						historyItems.add((PlayoutItem) item);
					}
				}else{
					if (item.status.equalsIgnoreCase("history")) {
						historyItems.add((PlayoutItem) item);
					}
				}
				
			}
			return historyItems;
		}
	}
	
	/**Returns playout history items selecting by time
	 * 
	 * @return
	 */
	public ArrayList<PlayoutItem> getPlayoutHistoryItemsByTime() {
		synchronized (this) {
			ArrayList<PlayoutItem> historyItems = new ArrayList<PlayoutItem>();
			for (PlayoutFeedItem item : playoutItems) {
				// Uses the plain wall clock without latestOffset. An item counts as history once
				// time + duration has passed, even if its status says otherwise.
				long currentTimeStamp = Calendar.getInstance().getTimeInMillis();
				if (item.status.equalsIgnoreCase("history") || item.time + item.duration < currentTimeStamp) {
					historyItems.add((PlayoutItem) item);
				}
			}
			return historyItems;
		}
	}
	
	/**
	 * The item that started just before the current one.
	 */
	public synchronized PlayoutItem getPlayoutLastItem() {
		return lastPlayoutItem;
	}

	public synchronized PlayoutItem getPlayoutNextItem() {
		return nextPlayoutItem;
	}
	
	public ArrayList<PlayoutItem> getPlayoutFutureItems() {
		synchronized (this) {
			ArrayList<PlayoutItem> nextItems = new ArrayList<PlayoutItem>();
			for (PlayoutFeedItem item : playoutItems) {
				if (item.status.equalsIgnoreCase("queued")) {
					nextItems.add((PlayoutItem) item);
				}
			}
			return nextItems;
		}
	}
	/**
	 * Re-enters the lock already held, which Java monitors allow.
	 */
	public synchronized PlayoutItem[] getPlayoutHistoryItemsArray() {
		ArrayList<PlayoutItem> items = getPlayoutHistoryItems();
		if (items == null) {
			return null;
		}
		PlayoutItem[] itemsArray = new PlayoutItem[items.size()];
		items.toArray(itemsArray);
		return itemsArray;
	}
	
	
	public synchronized PlayoutItem[] getPlayoutHistoryItemsArrayByTime() {
		ArrayList<PlayoutItem> items = getPlayoutHistoryItemsByTime();
		if (items == null) {
			return null;
		}
		PlayoutItem[] itemsArray = new PlayoutItem[items.size()];
		items.toArray(itemsArray);
		return itemsArray;
	}

	public synchronized PlayoutItem[] getPlayoutFutureItemsArray() {
		ArrayList<PlayoutItem> items = getPlayoutFutureItems();
		if (items == null) {
			return null;
		}
		PlayoutItem[] itemsArray = new PlayoutItem[items.size()];
		items.toArray(itemsArray);
		return itemsArray;
	}

	

	
	public synchronized boolean hasPlayoutHistoryItems() {
		return !getPlayoutHistoryItems().isEmpty();
	}

	public synchronized boolean hasPlayoutFutureItems() {
		return !getPlayoutFutureItems().isEmpty();
	}

	/**
	 * Only playoutItem elements are kept, and only while playout data is enabled. Each one is
	 * filled from its attributes and customFields and then merged through addItem.
	 */
	private void parsePlayoutItems(NodeList nodes) {
		synchronized (this) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);

				// check node is playout item
				if (node.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG) && node.getNodeType() == Element.ELEMENT_NODE && playoutDataEnabled) {
					PlayoutItem item = new PlayoutItem();
					item.populate((Element) node);
					item.addCustomFields(parseCustomFieldsNode(node));
					addItem(playoutItems,item);
				}

			}
		}
	}

	private void parseEPGItems(NodeList nodes) {
		synchronized (this) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// check node is epg item
				if (node.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG) && node.getNodeType() == Element.ELEMENT_NODE && epgDataEnabled) {
					EPGItem item = new EPGItem();
					item.populate((Element) node);
					item.addCustomFields(parseCustomFieldsNode(node));
					addItem(epgItems,item);
				}
			}
		}
	}

	@Override
	public void parseData(InputSource data) {
		try {

			// builder comes from Feed.
			Document doc = builder.parse(data);

			// get the root (xml)
			Element root = doc.getDocumentElement();
			NodeList nodes = root.getChildNodes();

			// loop through children
			for (int i = 0; i < nodes.getLength(); i++) {

				Node node = nodes.item(i);

				// check node is playout item
				if (node.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG)) {
					// The whole root child list is parsed once for every direct playoutItem child.
					// With three such children, each item goes through addItem three times: it is
					// added once and then updated by its name and time match.
					parsePlayoutItems(nodes);

				} else if (node.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)) {
					parseEPGItems(nodes);
				} else if (node.getNodeName().equalsIgnoreCase(EPG_DATA_TAG)) {
					// Items wrapped in epgData are parsed from the wrapper's children.
					parseEPGItems(node.getChildNodes());
				} else if (node.getNodeName().equalsIgnoreCase(EPG_DATA_NEXT_TAG)) {

					NodeList childNodes = node.getChildNodes();
					for (int j = 0; j < childNodes.getLength(); j++) {

						Node childNode = childNodes.item(j);
						// The loop keeps the last matching child, and the check ignores
						// epgDataEnabled.
						if (childNode.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG) && childNode.getNodeType() == Element.ELEMENT_NODE) {

							epgItemNext = (Element) childNode;

						}
					}
				} else if (node.getNodeName().equalsIgnoreCase(PLAYOUT_DATA_TAG)) {
					parsePlayoutItems(node.getChildNodes());
				}
			}
			// Runs after a successful parse even if no items were found. A parse exception skips
			// it and leaves the lists as they were.
			updateLists();

		} catch (SAXException e) {
			Log.e(e.getMessage());
		} catch (IOException e) {
			Log.e(e.getMessage());
		}

	}
	
	public void setIgnoreRepeatTime(boolean enabled){
		ignoreRepeatTime = enabled;
		
	}
	
	/**
	 * An existing entry matches when it has the same name and either ignoreRepeatTime is set or
	 * the start time is equal; if several match, the last in list order wins. A match only has its
	 * time, duration and status overwritten.
	 */
	public void addItem(ArrayList<PlayoutFeedItem> list, PlayoutFeedItem newItem){
		synchronized(this){
			

			// Checked before the name, so an item that fails both rules logs only this.
			if(newItem.duration<MINIMUM_DURATION){
				Log.e(newItem.duration+" < MINIMUM_DURATION");
				
				return;
			}
			
			
			PlayoutFeedItem currentItem = null;
			if(newItem.name==null||newItem.name.length()<=0){
				Log.e("name: <Empty>");
				
				return;
			}
			

			
			
			for (PlayoutFeedItem item : list) {
				if(item.name.equals(newItem.name)){
					if(ignoreRepeatTime){
						currentItem = item;
					}else if(item.time==newItem.time){
						currentItem = item;
					}
					
				}
			}
			
			if(currentItem!=null){
				currentItem.time = newItem.time;
				currentItem.duration = newItem.duration;
				currentItem.status = newItem.status;
			}else{
			
				// An unmatched item is appended unsorted; updateLists restores the order.
				list.add(newItem);
			
				// Keeps the list at MAX_ITEMS by dropping the item that starts earliest once the
				// 101st item is added, wherever the list's order puts it.
				if(list.size()>MAX_ITEMS){
					// Starting from newItem means the new item itself is dropped when it starts
					// earliest.
					PlayoutFeedItem oldestItem = newItem;
					for (PlayoutFeedItem item : list) {
						if(item.time<oldestItem.time){
							oldestItem = item;
						}
					}
					list.remove(oldestItem);
				}
			}
		}
	}
	
	/**
	 * Scans the newest-first list for the item whose window holds the delayed clock.
	 * Later-starting items met on the way record nextTime.
	 */
	public void processPlayoutItems() {
		synchronized (this) {
			Date now = new Date();
			// Example: now 100000 with latestOffset 17000 gives offset 83000.
			long offset = (now.getTime() - latestOffset);
			long nextTime = -1;
			for (int i = 0; i < playoutItems.size(); i++) {
				PlayoutItem item = (PlayoutItem) playoutItems.get(i);
				if (item == null) {
					return;
				}
				long itemEndTime = item.time + item.duration;
				if (offset > item.time && (offset < itemEndTime || ignoreDuration)) {

					// The item counts as a change only if it is a different object with a
					// different name. A renewed item with the same name leaves next, last and
					// observers untouched.
					if (currentPlayoutItem == null || (currentPlayoutItem != item && !currentPlayoutItem.name.equals(item.name))) {
						currentPlayoutItem = item;
						if (i > 0) {
							nextPlayoutItem = (PlayoutItem) playoutItems.get(i - 1);
						} else {
							nextPlayoutItem = null;
						}
						if (playoutItems.size() > i + 1) {
							lastPlayoutItem = (PlayoutItem) playoutItems.get(i + 1);
						} else {
							lastPlayoutItem = null;
						}

						setChanged();
						notifyObservers(currentPlayoutItem);

					}
					long cd;
					// Waits until the next item starts or the current one ends, whichever comes
					// first. Example: offset 3000, end 5000, next start 4000 gives cd = 1000.
					if(nextTime!=-1 && nextTime < itemEndTime){
						cd = nextTime - offset;
					}else{
						cd = itemEndTime - offset;
					}
					
					
					if (update) {
						handler.removeCallbacks(checkPlayoutListTask);
						if(!ignoreDuration){
							handler.postDelayed(checkPlayoutListTask, cd);
						}else{
							handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
						}
						
					} else {
						setChanged();
						notifyObservers(null);
					}
					// The first match in newest-first order wins, so among overlapping items the
					// latest-starting one is current.
					return;

				} else {
					// In descending order the last assignment here is the earliest upcoming start.
					if(offset<item.time){
						nextTime = item.time;
					}
					
				}
			}
			// Nothing covers offset, so the fallback item is used. This is an identity check, so
			// observers hear only of a real switch.
			if (currentPlayoutItem != defaultPlayoutItem) {
				currentPlayoutItem = defaultPlayoutItem;
				setChanged();
				notifyObservers(currentPlayoutItem);

			}
			long cd;
			if(nextTime!=-1){
				cd = nextTime - offset;
			}else{
				// No upcoming item, so the list is checked again after 10000 ms.
				cd = DEFAULT_UPDATE_INTERVAL;
			}
			
			if (update) {
				handler.removeCallbacks(checkPlayoutListTask);
				if(!ignoreDuration){
					handler.postDelayed(checkPlayoutListTask, cd);
				}else{
					handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
				}
				
			} else {
				setChanged();
				notifyObservers(null);
			}
		}

	}
	
	
	/**
	 * Mirrors processPlayoutItems for the EPG list. Here the window always honours duration, next
	 * and last are not tracked, and the idle retry is 1000 ms.
	 */
	public void processEPGItems() {
		synchronized (this) {
			Date now = new Date();

			long offset = (now.getTime() - latestOffset);
			long nextTime = -1;

			for (int i = 0; i < epgItems.size(); i++) {
				EPGItem item = (EPGItem) epgItems.get(i);
				if (item == null) {
					return;
				}
				long itemEndTime = item.time + item.duration;
				if (offset > item.time && offset < itemEndTime) {
					if (currentEPGItem == null || (currentEPGItem != item && !currentEPGItem.name.equals(item.name))) {
						currentEPGItem = item;
						setChanged();
						notifyObservers(currentEPGItem);
					}
					long cd;
					if(nextTime!=-1 && nextTime < itemEndTime){
						cd = nextTime - offset;
					}else{
						cd = itemEndTime - offset;
					}
					if (update) {
						handler.removeCallbacks(checkEPGListTask);
						if(!ignoreDuration){
							handler.postDelayed(checkEPGListTask, cd);
						}else{
							handler.postDelayed(checkEPGListTask, DEFAULT_UPDATE_INTERVAL);
						}
						
					} else {
						setChanged();
						notifyObservers(null);
					}
					return;

				} else {
					if(offset<item.time){
						nextTime = item.time;
					}
					
				}
			}
			
			// Example: with items ending at 5000 and offset 6000, no window holds offset, so the
			// default EPG item becomes current.
			if (currentEPGItem != defaultEPGItem) {
				currentEPGItem = defaultEPGItem;
				setChanged();
				notifyObservers(currentEPGItem);
			}
			
			long cd;
			if(nextTime!=-1){
				cd = nextTime - offset;
			}else{
				// With no upcoming EPG item, the check repeats every second.
				cd = 1000;
			}
			
			if (update) {
				handler.removeCallbacks(checkEPGListTask);
				if(!ignoreDuration){
					handler.postDelayed(checkEPGListTask, cd);
				}else{
					handler.postDelayed(checkEPGListTask, DEFAULT_UPDATE_INTERVAL);
				}
				
			} else {
				setChanged();
				notifyObservers(null);
			}
		}
	}

	public synchronized void updateLists() {
		// httpServerOffset comes from Feed. This value takes effect for both lists only from this
		// pass.
		latestOffset  = streamDelay+bufferTime+httpServerOffset+feedDelay;
		if (playoutDataEnabled) {
			Collections.sort(playoutItems, new Comparator<PlayoutFeedItem>() {
				public int compare(PlayoutFeedItem playoutItemOne, PlayoutFeedItem playoutItemTwo) {
					// Argument order is reversed for descending time. Example: starts 100, 300,
					// 200 sort to 300, 200, 100.
					return Long.compare(playoutItemTwo.time, playoutItemOne.time);
				}
			});
		}
		if (epgDataEnabled) {
			Collections.sort(epgItems, new Comparator<PlayoutFeedItem>() {
				public int compare(PlayoutFeedItem playoutItemOne, PlayoutFeedItem playoutItemTwo) {
					return Long.compare(playoutItemTwo.time, playoutItemOne.time);
				}
			});
		}
		// Runs while the lock is held; the process methods re-enter it.
		processLists();

	}

	public void processLists() {
		if (playoutDataEnabled) {
			processPlayoutItems();
		}
		if (epgDataEnabled) {
			processEPGItems();
		}
	}

	

	/**
	 * May return the default item or null when neither has been set.
	 */
	public EPGItem getCurrentEPGItem() {
		if (currentEPGItem != null) {

			return currentEPGItem;
		}
		return null;

	}

	/**
	 * Returns null when no epgDataNext item has been seen. For a missing attribute, DOM
	 * getAttribute gives an empty string.
	 */
	public String getEpgItemNextAttribute(String name) {

		if (epgItemNext != null) {
			return epgItemNext.getAttribute(name);
		}
		return null;
	}

	public PlayoutItem getCurrentPlayoutItem() {
		if (currentPlayoutItem != null) {
			return currentPlayoutItem;
		}
		return null;
	}

	/**
	 * Builds the fallback items from the station's settings. If the station index is out of range,
	 * the new defaults exist but the current items and lists are left alone.
	 */
	public void initDefaultItems(StationsFeed feed, int stationIndex) {
		defaultEPGItem = new EPGItem(id);
		defaultPlayoutItem = new PlayoutItem(id);

		Station station = feed.getStation(stationIndex);
		if(station!=null){
			
			defaultPlayoutItem.type = "";
			defaultPlayoutItem.time = 0;
			
			defaultPlayoutItem.imageUrl = station.getValue("defaultNowPlayingImageUrl");
			defaultPlayoutItem.duration = 0;
			defaultPlayoutItem.artist = "";
			defaultPlayoutItem.buyUrl1 = "";
			defaultPlayoutItem.album = "";
			
			
			
			
			defaultPlayoutItem.name = station.getValue("defaultNowPlayingTitle");
			if(defaultPlayoutItem.name ==null  ){
				defaultPlayoutItem.name ="";
			}
			// Falls back from defaultNowEpgTitle to defaultEpgName and then to the empty string.
			defaultEPGItem.name = station.getValue("defaultNowEpgTitle");
			if(defaultEPGItem.name ==null  ){
				defaultEPGItem.name = station.getValue("defaultEpgName");
				if(defaultEPGItem.name ==null  ){
					defaultEPGItem.name = "";
				}
			}
			defaultEPGItem.description = station.getValue("defaultNowEpgSubtitle");
			if(defaultEPGItem.description ==null  ){
				defaultEPGItem.description = "";
			}
			defaultEPGItem.imageUrl = station.getValue("defaultNowEpgImageUrl");
			defaultEPGItem.time = 0;
			defaultEPGItem.duration = 0;
			
			
		
			// Sets the current items directly without notifying observers. The lists are cleared
			// so stale items from another station cannot match.
			currentPlayoutItem = defaultPlayoutItem;
			currentEPGItem = defaultEPGItem;
			
			epgItems.clear();
			playoutItems.clear();
			
		}
		
	}
	
	/**
	 * Keeps the default items. After this, the next processing pass with empty lists switches to
	 * the default and notifies observers.
	 */
	public void clean(){
		currentPlayoutItem = null;
		
		currentEPGItem = null;
		
		if(epgItems!=null){
			epgItems.clear();
		}
		if(playoutItems!=null){
			playoutItems.clear();	
		}
		// Cancels both pending checks so no pass runs on the cleared lists.
		handler.removeCallbacks(checkPlayoutListTask);
		handler.removeCallbacks(checkEPGListTask);
		
	}
	
	/**
	 * Reads the first customFields child of the given node and returns its customField entries as
	 * name-to-value pairs. Entries missing either attribute are skipped, and a repeated name keeps
	 * the last value. The result is empty when there is no wrapper.
	 */
	public Hashtable<String, String> parseCustomFieldsNode(Node lastNode){

		Hashtable<String, String> fields = new Hashtable<String, String>();

		Node customFieldsNode = findSubNode(CUSTOM_FIELDS_TAG, lastNode);

		if(customFieldsNode != null){

			NodeList customFieldNodes = customFieldsNode.getChildNodes();

			int count = customFieldNodes.getLength();
			for(int i = 0; i < count; i++){

				Node customFieldNode = customFieldNodes.item(i);

				// Tag match is case-sensitive here, unlike the item tag checks in parsing.
				if(customFieldNode.getNodeName().equals(CUSTOM_FIELD_TAG)){

					NamedNodeMap customFieldNodeAttributes = customFieldNode.getAttributes();

					String name = null;
					String value = null;

					for(int j = 0; j < customFieldNodeAttributes.getLength(); j++){

						Node customFieldNodeAttribute = customFieldNodeAttributes.item(j);

						if(customFieldNodeAttribute.getNodeName().equals("name")){
							name = customFieldNodeAttribute.getNodeValue();
						}
						else if(customFieldNodeAttribute.getNodeName().equals("value")){
							value = customFieldNodeAttribute.getNodeValue();
						}

					}

					if(name != null && value != null){
						fields.put(name,value);
					}

				}

			}

		}

		return fields;

	}
	
	/**
	 * Returns the first direct child element whose name equals tag exactly. It returns null when
	 * there is none or when entryNode is not an element.
	 */
	public Node findSubNode(String tag, Node entryNode){
		
		Node node = null;
		
		if(entryNode.getNodeType() == Element.ELEMENT_NODE && entryNode.hasChildNodes()){
			
			NodeList children = entryNode.getChildNodes();
			
			for(int i = 0 ; i < children.getLength() ; i++){
				node = children.item(i);
				
				if(node.getNodeType() == Element.ELEMENT_NODE){
					if(node.getNodeName().equals(tag)){
						return node;
					}
				}
				
			}			
			
		}
		
		return null;
		
	}
}
