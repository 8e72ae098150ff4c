/*
 * Keeps two lists parsed from an XML feed, now-playing items and programme-guide items, and works
 * out which entry of each is current so observers can be told when it changes. parseData fills
 * both lists through addItem, which drops short or unnamed entries, merges repeats and caps each
 * list. updateLists then sorts the lists newest first and runs processPlayoutItems and
 * processEPGItems. Each process method compares entries against the wall clock shifted back by
 * latestOffset and notifies observers of a new current item, or of the default when nothing
 * matches; while update is set it then posts itself on the Handler to run again when the current
 * entry should change. initDefaultItems should run before processing so the fallback items exist,
 * and clean cancels the scheduled passes.
 */
package com.renvolia.framework.model.okhttp3;

import android.os.Handler;

import com.renvolia.framework.model.EPGItem;
import com.renvolia.framework.model.PlayoutFeedItem;
import com.renvolia.framework.model.PlayoutItem;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PlayoutFeed extends Feed {

    /**
     * Cap on the entries kept in each list; addItem removes the earliest-starting entry once a new
     * one takes the count past it.
     */
    private static final int MAX_ITEMS = 100;

    /**
     * addItem rejects entries shorter than this, in the same millisecond units as their start
     * times.
     */
    private static final int MINIMUM_DURATION = 10000;

    /**
     * Element names read by parseCustomFieldsNode, matched case-sensitively, unlike the item tags.
     */
    private static final String CUSTOM_FIELD_TAG = "customField",
            CUSTOM_FIELDS_TAG = "customFields";

    /**
     * Delay in ms before the playout check runs again when no upcoming entry is known, and for
     * both checks whenever ignoreDuration is set.
     */
    private static final int DEFAULT_UPDATE_INTERVAL = 10000;
    /**
     * Starting value of bufferTime, one of the terms summed into latestOffset.
     */
    private static final int DEFAULT_TIME_TO_FILL_BUFFER = 10000;

    /**
     * updateLists recomputes latestOffset as streamDelay + bufferTime + server offset + feedDelay,
     * and both process methods subtract it from the wall clock; streamDelay holds whichever of the
     * two quality delays was last chosen.
     */
    private long bufferTime = DEFAULT_TIME_TO_FILL_BUFFER, latestOffset = 0,
            lowQualityStreamDelay = 0, highQualityStreamDelay = 0,
            streamDelay = 0, feedDelay = 0;

    /**
     * When true the process methods reschedule themselves on the Handler; when false they notify
     * observers with null instead of posting.
     */
    private boolean update = true;

    /**
     * Disabling a data kind stops its items being added and skips its sorting and processing.
     * ignoreDuration lets a started playout item stay current past its end and fixes both check
     * intervals at DEFAULT_UPDATE_INTERVAL.
     */
    private boolean playoutDataEnabled = true, epgDataEnabled = true,
            ignoreDuration = false;

    /**
     * Passed to the EPGItem and PlayoutItem constructors when the default items are built.
     */
    public int id;

    private static final String PLAYOUT_ITEM_TAG = "playoutItem";
    private static final String EPG_ITEM_TAG = "epgItem";
    private static final String EPG_DATA_TAG = "epgData";
    private static final String EPG_DATA_NEXT_TAG = "epgDataNext";
    private static final String PLAYOUT_DATA_TAG = "playoutData";

    private Handler handler = null;

    /**
     * nextPlayoutItem and lastPlayoutItem are the neighbours of the current item in the
     * newest-first list: the one starting after it and the one starting before it.
     */
    private PlayoutItem currentPlayoutItem, nextPlayoutItem, lastPlayoutItem;
    private EPGItem currentEPGItem;
    /**
     * Last epgItem element found under epgDataNext in the most recent parse that had one; kept as
     * a raw DOM element for getEpgItemNextAttribute.
     */
    private Element epgItemNext;

    /**
     * After updateLists both lists are newest first, and processPlayoutItems relies on that order
     * for its neighbour and next-start logic.
     */
    private ArrayList<PlayoutFeedItem> playoutItems = new ArrayList<PlayoutFeedItem>(), epgItems = new ArrayList<PlayoutFeedItem>();

    public PlayoutFeed(final Handler handler, final int id) {
        this.id = id;
        this.handler = handler;
    }

    /**
     * Starts out on the high-quality delay; setHighQuality switches between the two afterwards.
     */
    public void setStreamDelay(long lowQuality, long highQuality) {
        lowQualityStreamDelay = lowQuality;
        highQualityStreamDelay = highQuality;
        streamDelay = highQualityStreamDelay;
    }

    public void setFeedDelay(long feedDelay) {
        this.feedDelay = feedDelay;
    }

    public void setBufferTime(long bufferTime) {
        this.bufferTime = bufferTime;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public void setHighQuality(boolean isHighQuality) {
        if (isHighQuality) {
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

    public void ignoreDurationEnabled(boolean enable) {
        ignoreDuration = enable;
    }

    /**
     * Returns the internal list itself, so callers see it reordered by updateLists and changed by
     * addItem; the lock only covers handing out the reference.
     */
    public synchronized ArrayList<PlayoutFeedItem> getPlayoutItems() {
        return playoutItems;
    }

    public synchronized PlayoutItem[] getPlayoutItemsArray() {
        if (playoutItems == null)
            return null;
        final PlayoutItem[] items = new PlayoutItem[playoutItems.size()];
        playoutItems.toArray(items);
        return items;
    }

    public ArrayList<PlayoutItem> getPlayoutHistoryItems() {

        synchronized (this) {

            final ArrayList<PlayoutItem> returnedItemList = new ArrayList<PlayoutItem>();
            for (int i = 0; i < playoutItems.size(); i++) {
                final PlayoutFeedItem item = playoutItems.get(i);
                // Status is compared case-insensitively; entries with any other status are left
                // out.
                if (item.status.equalsIgnoreCase("history"))
                    returnedItemList.add((PlayoutItem) item);
            }

            return returnedItemList;

        }

    }

    /**
     * With includePlaying, entries marked playing are returned alongside history ones, in list
     * order.
     */
    public ArrayList<PlayoutItem> getPlayoutHistoryItems(
            final boolean includePlaying) {

        synchronized (this) {

            final ArrayList<PlayoutItem> returnedItemList = new ArrayList<PlayoutItem>();
            for (int i = 0; i < playoutItems.size(); i++) {
                final PlayoutFeedItem item = playoutItems.get(i);
                if (includePlaying) {
                    if (item.status.equalsIgnoreCase("history")
                            || item.status.equalsIgnoreCase("playing"))
                        returnedItemList.add((PlayoutItem) item);
                } else {
                    if (item.status.equalsIgnoreCase("history"))
                        returnedItemList.add((PlayoutItem) item);
                }
            }

            return returnedItemList;

        }

    }

    public ArrayList<PlayoutItem> getPlayoutHistoryItemsByTime() {

        synchronized (this) {
            final ArrayList<PlayoutItem> historyItemsList = new ArrayList<PlayoutItem>();

            for (int i = 0; i < playoutItems.size(); i++) {

                final PlayoutFeedItem item = playoutItems.get(i);

                // Uses the plain wall clock, not shifted by latestOffset as the process methods
                // are, so with a positive offset an item can count as ended here while
                // processPlayoutItems still treats it as current.
                final long timeStamp = Calendar.getInstance().getTimeInMillis();

                // Either test is enough, so an entry still marked playing or queued is included
                // once its start plus duration has passed.
                if (item.status.equalsIgnoreCase("history")
                        || (item.time + item.duration) < timeStamp) {
                    historyItemsList.add((PlayoutItem) item);
                }

            }

            return historyItemsList;
        }

    }

    public synchronized PlayoutItem getPlayoutLastItem() {
        return lastPlayoutItem;
    }

    public synchronized PlayoutItem getPlayoutNextItem() {
        return nextPlayoutItem;
    }

    public ArrayList<PlayoutItem> getPlayoutFutureItems() {

        synchronized (this) {
            final ArrayList<PlayoutItem> returnedItemList = new ArrayList<PlayoutItem>();
            for (int i = 0; i < playoutItems.size(); i++) {
                final PlayoutFeedItem item = playoutItems.get(i);
                // Only the queued status counts as future; start times are not checked.
                if (item.status.equalsIgnoreCase("queued"))
                    returnedItemList.add((PlayoutItem) item);
            }

            return returnedItemList;

        }

    }

    public synchronized PlayoutItem[] getPlayoutHistoryItemsArray() {

        // Calling the synchronized getter while already holding this lock works because Java
        // monitors are reentrant.
        final ArrayList<PlayoutItem> returnedItemList = getPlayoutHistoryItems();

        if (returnedItemList == null)
            return null;

        final PlayoutItem[] items = new PlayoutItem[returnedItemList.size()];
        returnedItemList.toArray(items);

        return items;

    }

    public synchronized PlayoutItem[] getPlayoutHistoryItemsArrayByTime() {

        final ArrayList<PlayoutItem> returnedItemList = getPlayoutHistoryItemsByTime();

        if (returnedItemList == null)
            return null;

        final PlayoutItem[] items = new PlayoutItem[returnedItemList.size()];
        returnedItemList.toArray(items);

        return items;

    }

    public synchronized PlayoutItem[] getPlayoutFutureItemsArray() {

        final ArrayList<PlayoutItem> returnedItemList = getPlayoutFutureItems();

        if (returnedItemList == null)
            return null;

        final PlayoutItem[] items = new PlayoutItem[returnedItemList.size()];
        returnedItemList.toArray(items);

        return items;

    }

    public synchronized boolean hasPlayoutHistoryItems() {

        return !getPlayoutHistoryItems().isEmpty();

    }

    public synchronized boolean hasPlayoutFutureItems() {

        return !getPlayoutFutureItems().isEmpty();

    }

    /**
     * Scans one level of nodes and turns each playoutItem element into a PlayoutItem with its
     * custom fields before handing it to addItem; all other nodes, text nodes included, are
     * skipped.
     */
    private void parsePlayoutItems(NodeList dataNodes) {
        synchronized (this) {
            for (int nodeIndex = 0; nodeIndex < dataNodes.getLength(); nodeIndex++) {
                final Node node = dataNodes.item(nodeIndex);
                if (node.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG)) {
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        if (playoutDataEnabled) {
                            final PlayoutItem item = new PlayoutItem();
                            item.populate((Element) node);
                            item.addCustomFields(parseCustomFieldsNode(node));
                            addItem(playoutItems, item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same scan as parsePlayoutItems, but for epgItem elements feeding epgItems.
     */
    private void parseEPGItems(NodeList dataNodes) {
        synchronized (this) {
            for (int nodeIndex = 0; nodeIndex < dataNodes.getLength(); nodeIndex++) {
                final Node node = dataNodes.item(nodeIndex);
                if (node.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)) {
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        if (epgDataEnabled) {
                            final EPGItem item = new EPGItem();
                            item.populate((Element) node);
                            item.addCustomFields(parseCustomFieldsNode(node));
                            addItem(epgItems, item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the root's children. A playoutItem or epgItem directly under the root triggers a pass
     * over the whole root list, while playoutData and epgData wrap their own items. Because
     * addItem matches on name and start time, a repeated pass updates the entries in place instead
     * of duplicating them. A parse error is only logged and updateLists is not reached, so the
     * lists and schedules stay as they were.
     */
    @Override
    public void parseData(final InputSource is) {
        try {
            final Document doc = builder.parse(is);
            final NodeList dataNodes = doc.getDocumentElement()
                    .getChildNodes();

            for (int nodeIndex = 0; nodeIndex < dataNodes.getLength(); nodeIndex++) {
                final Node node = dataNodes.item(nodeIndex);
                if (node.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG)) {
                    parsePlayoutItems(dataNodes);
                } else if (node.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)) {
                    parseEPGItems(dataNodes);
                } else if (node.getNodeName().equalsIgnoreCase(EPG_DATA_TAG)) {
                    parseEPGItems(node.getChildNodes());
                } else if (node.getNodeName()
                        .equalsIgnoreCase(EPG_DATA_NEXT_TAG)) {

                    final NodeList nodes = node.getChildNodes();
                    for (int i = 0; i < nodes.getLength(); i++) {
                        final Node n = nodes.item(i);
                        if (!n.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG)) {
                            continue;
                        }
                        if (n.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }

                        // The loop keeps overwriting, so the last epgItem element in epgDataNext
                        // is the one kept.
                        epgItemNext = (Element) n;
                    }
                } else if (node.getNodeName().equalsIgnoreCase(PLAYOUT_DATA_TAG)) {
                    parsePlayoutItems(node.getChildNodes());
                }
            }
            // Reached only after a successful parse; sorts both lists and re-evaluates the current
            // items.
            updateLists();

        } catch (final SAXException e) {
            Log.e(e.getMessage());
        } catch (final IOException e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * When true, addItem matches existing entries by name alone, so a title that reappears at a
     * new time moves the old entry instead of adding another.
     */
    private boolean ignoreRepeatTime = false;

    public void setIgnoreRepeatTime(final boolean ignoreRepeatTime) {
        this.ignoreRepeatTime = ignoreRepeatTime;
    }

    /**
     * Works on whichever list is passed, under this object's lock. Short or unnamed entries are
     * dropped with a log line. When an entry matches on name, and also on start time unless
     * ignoreRepeatTime is set, the new time, duration and status are copied onto the existing
     * object, so references held elsewhere see the update.
     */
    public void addItem(final ArrayList<PlayoutFeedItem> items, PlayoutFeedItem item) {
        synchronized (this) {
            if (item.duration < MINIMUM_DURATION) {
                Log.e(item.duration + " < MINIMUM_DURATION");
                return;
            }
            if (item.name == null || item.name.length() == 0) {
                Log.e("name: <Empty>");
                return;
            }
            PlayoutFeedItem it = null;

            // There is no break, so if several entries match, the last one in list order is
            // updated.
            for (int c = 0; c < items.size(); c++) {
                final PlayoutFeedItem p = items.get(c);
                if (p.name.equals(item.name) && (ignoreRepeatTime || p.time == item.time))
                    it = p;
            }
            // IF ITEM EXISTS UPDATE TIME/DURATION INFO OTHERWISE ADD NEW
            if (it != null) {
                it.time = item.time;
                it.duration = item.duration;
                it.status = item.status;
            } else {
                items.add(item);
                // Holds the list at MAX_ITEMS by dropping the entry that starts earliest, wherever
                // the list's order puts it.
                if (items.size() > MAX_ITEMS) {
                    // The scan starts from the new item, so the new item itself is removed when it
                    // starts earliest: with 100 entries starting at 1000 or later, a new entry at
                    // 500 makes 101 and is dropped again.
                    PlayoutFeedItem oldest = item;
                    for (int c = 0; c < items.size(); c++)
                        if (items.get(c).time < oldest.time)
                            oldest = items.get(c);
                    items.remove(oldest);
                }
            }
        }
    }

    /**
     * Picks the entry whose span contains the shifted clock; because the list is newest first, the
     * first started entry found is the latest to start. A new current item is announced only when
     * both the object differs and Utils.isEqual reports the names unequal, so a refreshed copy of
     * the same title does not notify again.
     */
    public void processPlayoutItems() {
        synchronized (this) {

            // With latestOffset 17000, an entry starting at 60000 becomes current once the device
            // clock passes 77000.
            long time = new Date().getTime() - latestOffset;
            long nextTime = -1, nextPlayoutItemTime = time;

            // ****************************
            // SEARCH FOR CURRENT PLAYOUT ITEM TO USE
            for (int c = 0; c < playoutItems.size(); c++) {
                final PlayoutItem item = (PlayoutItem) playoutItems.get(c);

                // A null entry ends the pass without posting another check.
                if (item == null)
                    return;

                nextPlayoutItemTime = item.time + item.duration;

                // Both bounds are strict, so an entry is not current at exactly its start or its
                // end. With ignoreDuration only the start is tested, so the latest started entry
                // stays current until a newer one starts.
                if (time > item.time && (time < nextPlayoutItemTime || ignoreDuration)) {

                    if ((currentPlayoutItem == null)
                            || (currentPlayoutItem != item && !Utils.isEqual(currentPlayoutItem.name, item.name))) {
                        currentPlayoutItem = item;

                        // Index c-1 starts later and c+1 earlier, given the newest-first order
                        // from updateLists; both are refreshed only when the current item changes.
                        if (c > 0)
                            nextPlayoutItem = (PlayoutItem) playoutItems.get(c - 1);
                        else
                            nextPlayoutItem = null;

                        int tempIndex = c + 1;
                        if (playoutItems.size() > tempIndex) {
                            lastPlayoutItem = (PlayoutItem) playoutItems.get(tempIndex);
                        } else {
                            lastPlayoutItem = null;
                        }

                        setChanged();
                        notifyObservers(currentPlayoutItem);
                    }
                    // Wait until the next item starts or this one ends, whichever is first
                    if (nextTime != -1 && nextTime < nextPlayoutItemTime) {
                        // With shifted time 1000, a current entry running from 500 to 1500 and the
                        // next entry starting at 1200, the delay is 1200 - 1000 = 200.
                        nextPlayoutItemTime = nextTime - time;
                    } else {
                        nextPlayoutItemTime -= time;
                        nextTime = nextPlayoutItemTime;
                    }

                    if (update) {
                        // Removing the callback first keeps at most one pending playout check on
                        // the Handler.
                        handler.removeCallbacks(checkPlayoutListTask);
                        if (!ignoreDuration)
                            handler.postDelayed(checkPlayoutListTask, nextPlayoutItemTime);
                        else
                            handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
                    } else {
                        setChanged();
                        notifyObservers(null);
                    }
                    return;
                }
                // Entries not yet started record their start. Later starts come first in the list,
                // so the value left after the scan is the soonest upcoming start.
                if (time < item.time) {
                    nextTime = item.time;
                }
            }
            // Identity comparison, so the default is announced again only when something else was
            // current; before initDefaultItems the default is null and observers get null.
            if (currentPlayoutItem != defaultPlayoutItem) {
                currentPlayoutItem = defaultPlayoutItem;
                setChanged();
                notifyObservers(currentPlayoutItem);
            }
            // With no upcoming entry the check retries after DEFAULT_UPDATE_INTERVAL; otherwise it
            // waits for the soonest start, so a start of 5000 at shifted time 2000 gives a delay
            // of 3000.
            if (nextTime == -1)
                nextTime = DEFAULT_UPDATE_INTERVAL;
            else
                nextTime -= time;

            if (update) {
                handler.removeCallbacks(checkPlayoutListTask);
                if (!ignoreDuration)
                    handler.postDelayed(checkPlayoutListTask, nextTime);
                else
                    handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
            } else {
                setChanged();
                notifyObservers(null);
            }
        }
    }

    /**
     * Uses the same selection as processPlayoutItems, with three differences. ignoreDuration only
     * changes the retry delay, not which entry is current. No neighbours are tracked. With nothing
     * upcoming, the check retries after 1000 ms instead of DEFAULT_UPDATE_INTERVAL.
     */
    public void processEPGItems() {

        synchronized (this) {

            long time = new Date().getTime() - latestOffset;
            long nextEPGItemTime = time;
            long nextTime = -1;

            // ****************************
            // SEARCH FOR CURRENT EPG ITEM TO USE
            for (int c = 0; c < epgItems.size(); c++) {
                final EPGItem item = (EPGItem) epgItems.get(c);

                if (item == null)
                    return;

                nextEPGItemTime = item.time + item.duration;

                if (time > item.time && time < nextEPGItemTime) {

                    // A change needs a different object and a different name, compared here with
                    // equals.
                    if ((currentEPGItem == null)
                            || (currentEPGItem != item && !currentEPGItem.name
                            .equals(item.name))) {
                        currentEPGItem = item;
                        setChanged();
                        notifyObservers(currentEPGItem);
                    }
                    // Wait until the next item starts or this one ends, whichever is first
                    if (nextTime != -1 && nextTime < nextEPGItemTime) {
                        nextEPGItemTime = nextTime - time;
                    } else {
                        nextEPGItemTime -= time;
                        nextTime = nextEPGItemTime;
                    }

                    if (update) {
                        handler.removeCallbacks(checkEPGListTask);
                        if (!ignoreDuration)
                            handler.postDelayed(checkEPGListTask, nextEPGItemTime);
                        else
                            handler.postDelayed(checkEPGListTask, DEFAULT_UPDATE_INTERVAL);
                    } else {
                        setChanged();
                        notifyObservers(null);
                    }
                    return;
                }
                if (time < item.time) {
                    nextTime = item.time;
                }
            }
            if (currentEPGItem != defaultEPGItem) {
                currentEPGItem = defaultEPGItem;
                setChanged();
                notifyObservers(currentEPGItem);
            }

            if (nextTime == -1)
                nextTime = 1000;
            else
                nextTime -= time;

            if (update) {
                handler.removeCallbacks(checkEPGListTask);
                if (!ignoreDuration)
                    handler.postDelayed(checkEPGListTask, nextTime);
                else
                    handler.postDelayed(checkEPGListTask, DEFAULT_UPDATE_INTERVAL);
            } else {
                setChanged();
                notifyObservers(null);
            }
        }
    }

    /**
     * Both process methods depend on the sort order and on the latestOffset set here, so this
     * should follow any change to the lists or delays.
     */
    public synchronized void updateLists() {
        // With stream delay 5000, buffer 10000, feed delay 2000 and a server offset of 0, the
        // clock used for matching runs 17000 behind device time.
        latestOffset = streamDelay + bufferTime + getHttpServerOffset() + feedDelay;

        if (playoutDataEnabled)
            Collections.sort(playoutItems, new Comparator<PlayoutFeedItem>() {
                @Override
                public int compare(PlayoutFeedItem playoutItemOne, PlayoutFeedItem playoutItemTwo) {
                    // Comparing the second argument to the first orders by descending start time,
                    // newest first.
                    return Long.compare(playoutItemTwo.time, playoutItemOne.time);
                }
            });

        if (epgDataEnabled)
            Collections.sort(epgItems, new Comparator<PlayoutFeedItem>() {
                @Override
                public int compare(PlayoutFeedItem playoutItemOne, PlayoutFeedItem playoutItemTwo) {
                    return Long.compare(playoutItemTwo.time, playoutItemOne.time);
                }
            });

        processLists();
    }

    /**
     * Runs the enabled process methods on the lists as already sorted, using the existing
     * latestOffset.
     */
    public void processLists() {
        if (playoutDataEnabled)
            processPlayoutItems();
        if (epgDataEnabled)
            processEPGItems();
    }

    /**
     * May return the default item, or null before initDefaultItems or after clean.
     */
    public EPGItem getCurrentEPGItem() {
        if (currentEPGItem != null) {
            return currentEPGItem;
        } else {
            return null;
        }
    }

    /**
     * Returns null only when no epgDataNext item has been parsed; otherwise the DOM element's own
     * lookup decides what a missing attribute yields.
     */
    public String getEpgItemNextAttribute(final String attributeName) {
        if (epgItemNext != null) {
            return epgItemNext.getAttribute(attributeName);
        } else {
            return null;
        }
    }

    /**
     * May return the default item, or null before initDefaultItems or after clean.
     */
    public PlayoutItem getCurrentPlayoutItem() {
        if (currentPlayoutItem != null) {
            return currentPlayoutItem;
        } else {
            return null;
        }
    }

    /**
     * Fallback items announced when no entry covers the current time; the process methods compare
     * against them by identity.
     */
    protected EPGItem defaultEPGItem;
    protected PlayoutItem defaultPlayoutItem;

    /**
     * Builds fresh defaults tagged with id. Only when the station at index exists are they filled
     * from its values, made current, and both lists emptied; otherwise the new, unfilled defaults
     * are kept and the lists and current items are left alone.
     */
    public void initDefaultItems(final StationsFeed stationsFeed, final int index) {
        defaultEPGItem = new EPGItem(id);
        defaultPlayoutItem = new PlayoutItem(id);

        final Station station = stationsFeed.getStation(index);
        if (station != null) {
            defaultPlayoutItem.type = "";
            defaultPlayoutItem.time = 0;
            defaultPlayoutItem.imageUrl = station.getValue("defaultNowPlayingImageUrl");
            defaultPlayoutItem.duration = 0;
            defaultPlayoutItem.artist = "";
            defaultPlayoutItem.buyUrl1 = "";
            defaultPlayoutItem.album = "";
            defaultPlayoutItem.name = station.getValue("defaultNowPlayingTitle");
            if (defaultPlayoutItem.name == null)
                defaultPlayoutItem.name = "";
            // Falls back from defaultNowEpgTitle to defaultEpgName, then to an empty string.
            defaultEPGItem.name = station.getValue("defaultNowEpgTitle");
            if (defaultEPGItem.name == null) {
                defaultEPGItem.name = station.getValue("defaultEpgName");
                if (defaultEPGItem.name == null) {
                    defaultEPGItem.name = "";
                }
            }
            defaultEPGItem.description = station
                    .getValue("defaultNowEpgSubtitle");
            if (defaultEPGItem.description == null) {
                defaultEPGItem.description = "";
            }
            defaultEPGItem.imageUrl = station.getValue("defaultNowEpgImageUrl");
            defaultEPGItem.time = 0;
            defaultEPGItem.duration = 0;
            // With the defaults already current, the next pass that finds no matching entry sends
            // no notification.
            currentPlayoutItem = defaultPlayoutItem;
            currentEPGItem = defaultEPGItem;

            epgItems.clear();
            playoutItems.clear();
        }
    }

    /**
     * Resets the current items and lists and cancels both pending checks; the defaults,
     * epgItemNext and settings are kept, so the next parseData starts processing again.
     */
    public void clean() {
        currentPlayoutItem = null;
        currentEPGItem = null;

        if (epgItems != null)
            epgItems.clear();
        if (playoutItems != null)
            playoutItems.clear();

        handler.removeCallbacks(checkPlayoutListTask);
        handler.removeCallbacks(checkEPGListTask);
    }

    /**
     * Each run re-evaluates the list, and that pass posts this task again, so the check keeps
     * repeating while update is true.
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

    /**
     * Reads the customField children of the node's first direct customFields element into a table.
     * A field lacking a name or value attribute is skipped, and a repeated name keeps the later
     * value. The table is empty when there is no customFields element.
     */
    public Hashtable<String, String> parseCustomFieldsNode(final Node node) {
        final Hashtable<String, String> table = new Hashtable<String, String>();
        final Node customFields = findSubNode(CUSTOM_FIELDS_TAG, node);
        if (customFields != null) {
            final NodeList childNodes = customFields.getChildNodes();
            final int numChildNodes = childNodes.getLength();
            String key, value;
            for (int i = 0; i < numChildNodes; i++) {
                final Node child = childNodes.item(i);
                if (child.getNodeName().equals(CUSTOM_FIELD_TAG)) {
                    key = value = null;
                    final NamedNodeMap attributes = child.getAttributes();
                    for (int j = 0; j < attributes.getLength(); j++) {
                        final Attr attr = (Attr) attributes.item(j);
                        if (attr.getNodeName().equals("name"))
                            key = attr.getNodeValue();
                        else if (attr.getNodeName().equals("value"))
                            value = attr.getNodeValue();
                    }
                    if (key != null && value != null)
                        table.put(key, value);
                }
            }
        }
        return table;
    }

    /**
     * Looks at direct children only and returns the first element with exactly this name; returns
     * null when node is not an element or no child matches.
     */
    public Node findSubNode(final String name, final Node node) {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }

        if (node.hasChildNodes()) {
            final NodeList list = node.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                final Node subnode = list.item(i);
                if (subnode.getNodeType() == Node.ELEMENT_NODE
                        && subnode.getNodeName().equals(name)) {
                    return subnode;
                }
            }
        }
        return null;
    }

}
