/*
 * Parses one XML feed into a list of programme items and a list of speakers, keeps both lists, and
 * builds display arrays and lookups from them. parseData reads the direct children of the root
 * element, replaces both lists, sorts programmes by day then time and speakers by name, and then
 * notifies observers with each list. The array builders scan the sorted programme list and start a
 * new header whenever the sort value changes. That grouping depends on the list still being in day
 * and time order. Every lookup scans linearly and returns the first match or null.
 */
package com.renvolia.conference.base.data;

import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds the conference programme and speaker lists parsed from one XML document. Programme lists
 * built for display add header items (header = true) before each run of equal sort times; getItem
 * gives each header the day of the item it heads.
 */
public class ProgramFeed extends Feed
{
    private static final String TAG = "ProgramFeed";
    private static final String ITEM_TAG = "item";
    private static final String SPEAKER_TAG = "speaker";

    ArrayList<SpeakerItem> speakerItems = new ArrayList<>();
    ArrayList<ProgrammeItem> programmeItems = new ArrayList<>();
    /**
     * Passed unchanged to ProgrammeItem.populate for every parsed item; starts empty.
     */
    String timeZone = new String();
    public boolean verifySSLPeer = false;



    @Override
    public void parseData(InputSource data)
    {
        Log.d("parseDate()");

        Log.d("parseData()");

        try
        {
            // builder comes from Feed. If parsing throws here, the lists are not replaced yet, so
            // the previous programme and speaker data stay in place.
            Document dom = builder.parse(data);
            Element root = dom.getDocumentElement();
            NodeList items = root.getChildNodes();

            // New lists so that a reparse does not append to the results of the last one;
            // getProgrammeItemList callers holding the old list keep the old data.
            speakerItems = new ArrayList<>();
            programmeItems = new ArrayList<>();

            // Only direct children of the root are read, and their names are compared ignoring
            // case. Text nodes, comments and nested elements are skipped.
            for (int i = 0; i < items.getLength(); i++)
            {
                Node item = items.item(i);

                if (item.getNodeName().equalsIgnoreCase(ITEM_TAG))
                {
                    ProgrammeItem item_ = new ProgrammeItem();
                    item_.populate(item, timeZone);
                    programmeItems.add(item_);
                }
                else
                if (item.getNodeName().equalsIgnoreCase(SPEAKER_TAG))
                {
                    SpeakerItem speaker = new SpeakerItem();
                    speaker.populate(item);
                    speakerItems.add(speaker);
                }
            }

            Log.d("parseData() programmeItems.size() = " + programmeItems.size());
            Log.d("parseData() speakerItems.size() = " + speakerItems.size());

            // Sorting comes before notifying so that observers and the header builders see day and
            // time order with positions set. A non-numeric sortTime throws NumberFormatException
            // here, and that exception is not caught below.
            sortProgrammesByTime();
            sortSpeakerAlphabetically();

            // setChanged precedes each notifyObservers, so observers receive the programme list
            // first and the speaker list second; they can tell the two apart by element type.
            setChanged();

            notifyObservers(programmeItems);
            setChanged();
            notifyObservers(speakerItems);
        }
        catch (SAXException e)
        {
            // Only SAX and IO failures are caught and logged, and no observer is notified in that
            // case. A NumberFormatException from populate or the sort escapes to the caller after
            // the lists have already been replaced.
            Log.e(e.getMessage());
        }
        catch (IOException e)
        {
            Log.e(e.getMessage());
        }
    }



    /**
     * Returns the live list itself, so a caller's changes alter this feed's data.
     */
    public ArrayList<ProgrammeItem> getProgrammeItemList()
    {
        return programmeItems;
    }



    /**
     * Copies the list into a new array of exactly its size; later changes to the list do not reach
     * the returned array.
     */
    public ProgrammeItem[] getProgrammeItems()
    {
        if (programmeItems == null)
            return null;

    	ProgrammeItem[] items = new ProgrammeItem[programmeItems.size()];
    	
		programmeItems.toArray(items);
		
		return items;
    }

    

    /**
     * Returns a new array in the current list order, which is alphabetical after a parse.
     */
    public SpeakerItem[] getSpeakerItems()
    {
        if (speakerItems == null)
            return null;

        SpeakerItem[] items = new SpeakerItem[speakerItems.size()];

        speakerItems.toArray(items);

        return items;
    }


    
    /**
     * Appends at the end without re-sorting or setting position. The header grouping below assumes
     * time order, and only sortProgrammesByTime restores it.
     */
    public void addProgrammeItem(ProgrammeItem item)
    {
        programmeItems.add(item);
    }



    /**
     * Keeps the items of one day (ignoring case) that are not meetings. Each time the sort value
     * changes, the collected group is flushed in stream order and a header is added with the sort,
     * start and end of the group's first item; headers get no day. Example: Thursday items
     * 9.30/stream 2, 9.30/stream 1 and 10.00/stream 1 give [header 9.30, stream 1, stream 2,
     * header 10.00, stream 1].
     */
    public ProgrammeItem[] getItemByDay(String day)
    {
        Log.d("PROG getItemByDay(" + day + ")");

        ArrayList<ProgrammeItem> items = new ArrayList<ProgrammeItem>();

        String currentSort = "";
        ProgrammeItem header;
        ArrayList<ProgrammeItem> sortItems = new ArrayList<>();

        for (ProgrammeItem item : programmeItems)
        {
            Log.d("PROG item.day: " + item.day);

            // Every item needs a non-null day; a null day throws NullPointerException.
            if (item.day.equalsIgnoreCase(day) && !item.isMeeting)
            {
                // Because the list is sorted, equal sort values are contiguous. The first kept
                // item always opens a group, since currentSort starts empty.
                if (!item.sort.equalsIgnoreCase(currentSort))
                {
                    // At the first header sortItems is still empty, so nothing is added before it.
                    Collections.sort(sortItems, new ProgrammeItemStreamComparator());
                    items.addAll(sortItems);
                    sortItems.clear();

                    currentSort = item.sort;

                    header = new ProgrammeItem();
                    header.header = true;
                    header.sort = currentSort;
                    header.start = item.start;
                    header.end = item.end;
                    items.add(header);
                }

                sortItems.add(item);
            }
        }

        // Flushes the last group, because no later change of sort value triggers its flush.
        Collections.sort(sortItems, new ProgrammeItemStreamComparator());
        items.addAll(sortItems);
        sortItems.clear();

        ProgrammeItem[] data = new ProgrammeItem[items.size()];
        
        return items.toArray(data);
    }



    /**
     * Same grouping as getItemByDay but over every day, one day after the other. Only a day that
     * ends at the sort value the next day starts with shares that header with it.
     */
    public ProgrammeItem[] getItem()
    {
        ArrayList<ProgrammeItem> items = new ArrayList<ProgrammeItem>();

        String currentSort = "";
        ProgrammeItem header;
        ArrayList<ProgrammeItem> sortItems = new ArrayList<>();

        for (ProgrammeItem item : programmeItems)
        {
            if (!item.isMeeting)
            {
                if (!item.sort.equalsIgnoreCase(currentSort))
                {
                    Collections.sort(sortItems, new ProgrammeItemStreamComparator());
                    items.addAll(sortItems);
                    sortItems.clear();

                    currentSort = item.sort;

                    header = new ProgrammeItem();
                    header.header = true;
                    header.sort = currentSort;
                    header.start = item.start;
                    header.end = item.end;
                    // Unlike getItemByDay, the header copies the day, so headers match the day
                    // test in getCurrentItemIdx.
                    header.day = item.day;
                    items.add(header);
                }

                sortItems.add(item);
            }
        }

        Collections.sort(sortItems, new ProgrammeItemStreamComparator());
        items.addAll(sortItems);
        sortItems.clear();

        ProgrammeItem[] data = new ProgrammeItem[items.size()];

        return items.toArray(data);
    }



    /**
     * Returns the index of the first of today's items whose sort time is later than now, or the
     * index just after today's items when none is (items.length on the last day). Returns 0 when
     * no item is of today; a header from getItem carries the day of the item it heads.
     */
    public int getCurrentItemIdx(ProgrammeItem[] items)
    {
        // Uses the device's default time zone. Example: Thursday at 10:15 gives time 10.15 and day
        // "thursday".
        final Date date = new Date();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Minutes are zero-padded so the value compares like the "h.mm" sort times
        final float time = Float.valueOf("" + calendar.get(GregorianCalendar.HOUR_OF_DAY) + "." + (calendar.get(GregorianCalendar.MINUTE) < 10 ? "0" : "") + calendar.get(GregorianCalendar.MINUTE));
        String day = "";

        switch (calendar.get(GregorianCalendar.DAY_OF_WEEK))
        {
            // English lower-case day names; matched against item days ignoring case.
            case Calendar.SUNDAY: day = "sunday"; break;
            case Calendar.MONDAY: day = "monday"; break;
            case Calendar.TUESDAY: day = "tuesday"; break;
            case Calendar.WEDNESDAY: day = "wednesday"; break;
            case Calendar.THURSDAY: day = "thursday"; break;
            case Calendar.FRIDAY: day = "friday"; break;
            case Calendar.SATURDAY: day = "saturday"; break;
        }

        if (items.length == 0)
            return 0;

        int idx = 0;

        // Items of the days before today come first
        while (idx < items.length && !day.equalsIgnoreCase(items[idx].day))
            ++idx;

        // No item carries today's day.
        if (idx == items.length)
            return 0;

        // Example with getItem output [H 9.30, A 9.30, H 10.00, B 10.00, H 11.00, C 11.00], all
        // Thursday, at 10.15: 9.3 and 10.0 are not later, so the scan stops at index 4, the 11.00
        // header. With getItemByDay output, headers have no day, so the scan stops at the next
        // header.
        while (idx < items.length && day.equalsIgnoreCase(items[idx].day) && !(Float.valueOf(items[idx].sort) > time))
            ++idx;

        return idx;
    }
    


    /**
     * Adds a day only when it differs from the previous item's day. After sortProgrammesByTime
     * each day's items are contiguous, so each day appears once, in first-appearance order. The
     * result is empty before any parse, and every item needs a non-null day.
     */
    public ArrayList<String> getDays()
    {
        ArrayList<String> days = new ArrayList<>();
        String currentDay = "";

        for (ProgrammeItem item : programmeItems)
        {
            if (!item.day.equalsIgnoreCase(currentDay))
            {
                currentDay = item.day;
                days.add(currentDay);
            }
        }
        
        return days;
    }



    /**
     * Keeps the items of one day that have inPlanner set, with headers as in getItemByDay. Unlike
     * that method, meetings are not excluded and items inside a group keep list order instead of
     * being sorted by stream. Headers get no day.
     */
    public ProgrammeItem[] getInPlannerProgrammeByDay(String day)
    {
        ArrayList<ProgrammeItem> items = new ArrayList<ProgrammeItem>();

        String currentSort = "";
        ProgrammeItem header;

        for (ProgrammeItem item : programmeItems)
        {
            if (item.day.equalsIgnoreCase(day) && item.inPlanner)
            {
                if (!item.sort.equalsIgnoreCase(currentSort))
                {
                    currentSort = item.sort;
                    header = new ProgrammeItem();
                    header.header = true;
                    header.sort = currentSort;
                    header.start = item.start;
                    header.end = item.end;
                    items.add(header);
                }

                items.add(item);

                Log.e("inPlannerProgrammeByDay " + item.title);
            }
        }

        ProgrammeItem[] data = new ProgrammeItem[items.size()];

        return items.toArray(data);
    }



    /**
     * Covers all days. A planned item whose sort equals the previous planned item's sort joins
     * that item's header even when it falls on a different day.
     */
    public ProgrammeItem[] getInPlannerProgramme()
    {
        ArrayList<ProgrammeItem> items = new ArrayList<ProgrammeItem>();

        String currentSort = "";
        ProgrammeItem header;

        for (ProgrammeItem item : programmeItems)
        {
            if (item.inPlanner)
            {
                if (!item.sort.equalsIgnoreCase(currentSort))
                {
                    currentSort = item.sort;
                    header = new ProgrammeItem();
                    header.header = true;
                    header.sort = currentSort;
                    header.start = item.start;
                    header.end = item.end;
                    items.add(header);
                }

                items.add(item);

                Log.e("inPlannerProgrammeByDay " + item.title);
            }
        }

        ProgrammeItem[] data = new ProgrammeItem[items.size()];

        return items.toArray(data);
    }



    public ProgrammeItem getItemByPosition(final int position)
    {
        // Returns null when position is at or past the end. After sortProgrammesByTime an item's
        // position field equals its index here.
        return programmeItems != null && programmeItems.size() > position ? programmeItems.get(position) : null;
    }



    /**
     * Compares case-sensitively, unlike the other lookups, and each item needs a non-null id.
     */
    public ProgrammeItem getItemById(String id)
    {
        if (programmeItems != null)
            for (ProgrammeItem item : programmeItems)
                if (item.id.equals(id))
                    return item;

        return null;
    }



    public int getTotalProgrammeItem()
    {
        return programmeItems != null ? programmeItems.size() : 0;
    }



    /**
     * Trims the name at the first comma and then at the first "(", and returns the first speaker
     * (alphabetical after a parse) whose name contains what is left. Example: "X, Chair (Panel)"
     * becomes "X". A name that starts with "," leaves an empty string, which matches the first
     * speaker with any name.
     */
    public SpeakerItem findSpeakerWithProgramme(final String speakerName)
    {
        if (speakerItems == null)
            return null;

        String[] delimiters = new String[2];
        delimiters[0] = ",";
        delimiters[1] = "(";
        String speakerName_ = speakerName;

        for (int idx = 0; idx < delimiters.length; ++idx)
            if (speakerName_.contains(delimiters[idx]))
                speakerName_ = speakerName_.substring(0, speakerName_.indexOf(delimiters[idx]));

        // A substring match, so a short query can match a longer name.
        for (int idx = 0; idx < speakerItems.size(); ++idx)
            if (speakerItems.get(idx).name != null && speakerItems.get(idx).name.contains(speakerName_))
                return speakerItems.get(idx);

        return null;
    }



    /**
     * Compares the argument with each programme's own id, ignoring case; returns null when none
     * match.
     */
    public ProgrammeItem findProgrammeWithSpeakerId(final String speakerId)
    {
        if (programmeItems == null)
            return null;

        for (int idx = 0; idx < programmeItems.size(); ++idx)
            if (programmeItems.get(idx).id.equalsIgnoreCase(speakerId))
                return programmeItems.get(idx);

        return null;
    }



    /**
     * Returns null rather than an empty array when nothing matches. A programme that lists the
     * same id twice is added twice, because the inner loop does not stop at a match.
     */
    public ProgrammeItem[] getProgrammesBySpeakerId(final String speakerId)
    {
        ArrayList<ProgrammeItem> items = new ArrayList<ProgrammeItem>();

        if (programmeItems != null)
        {
            for (ProgrammeItem programmeItem : programmeItems)
            {
                if (programmeItem.speakers != null)
                    for (int speakerIdIndex = 0; speakerIdIndex < programmeItem.speakers.length; ++speakerIdIndex)
                        if (programmeItem.speakers[speakerIdIndex].equalsIgnoreCase(speakerId))
                            items.add(programmeItem);
            }

            if (items.size() > 0)
            {
                ProgrammeItem[] data = new ProgrammeItem[items.size()];
                return items.toArray(data);
            }
        }

        return null;
    }



    /**
     * Mirror of getProgrammesBySpeakerId over each speaker's programmeId array: null when nothing
     * matches, and a repeated id adds the speaker again.
     */
    public SpeakerItem[] getSpeakerByProgrammeId(final String programmeId)
    {
        ArrayList<SpeakerItem> items = new ArrayList<SpeakerItem>();

        if (speakerItems != null)
        {
            for (SpeakerItem speakerItem : speakerItems)
            {
                if (speakerItem.programmeId != null)
                    for (int programmeIdIndex = 0; programmeIdIndex < speakerItem.programmeId.length; ++programmeIdIndex)
                        if (speakerItem.programmeId[programmeIdIndex].equalsIgnoreCase(programmeId))
                            items.add(speakerItem);
            }

            if (items.size() > 0)
            {
                SpeakerItem[] data = new SpeakerItem[items.size()];
                return items.toArray(data);
            }
        }

        return null;
    }



    /**
     * Case-insensitive; every speaker needs a non-null id.
     */
    public SpeakerItem getSpeakerById(final String id)
    {
        if (speakerItems != null)
            for (SpeakerItem item : speakerItems)
                if (item.id.equalsIgnoreCase(id))
                    return item;

        return null;
    }



    /**
     * String.compareTo is case-sensitive by character code, so "Zed" sorts before "adam". Every
     * speaker needs a non-null name.
     */
    public void sortSpeakerAlphabetically()
    {
        if (speakerItems != null)
            Collections.sort(speakerItems, new Comparator<SpeakerItem>()
            {
                @Override
                public int compare(SpeakerItem o1, SpeakerItem o2)
                {
                    return o1.name.compareTo(o2.name);
                }
            });
    }



    /**
     * Keeps each day's items together, days in the order the feed first names them, and within a
     * day compares sort times as integers with the dot removed: "9.30" is 930 and "14.05" is 1405.
     * Minutes must have two digits, since "9.5" becomes 95 and sorts before "9.30". The sort is
     * stable, so equal times keep feed order, and position is then set to each item's index.
     */
    public void sortProgrammesByTime()
    {
        if (programmeItems != null)
        {
            final ArrayList<String> days = new ArrayList<>();
            for (ProgrammeItem item : programmeItems)
                if (!days.contains(item.day))
                    days.add(item.day);

            Collections.sort(programmeItems, new Comparator<ProgrammeItem>()
            {
                @Override
                public int compare(ProgrammeItem o1, ProgrammeItem o2)
                {
                    if (days.indexOf(o1.day) != days.indexOf(o2.day))
                        return days.indexOf(o1.day) - days.indexOf(o2.day);
                    // Throws NumberFormatException out of the sort if a sort value is not digits
                    // around a dot.
                    return Integer.valueOf(o1.sort.replace(".", "")).compareTo(Integer.valueOf(o2.sort.replace(".", "")));
                }
            });

            for (int idx = 0; idx < programmeItems.size(); ++idx)
                programmeItems.get(idx).position = idx;
        }
    }



    /**
     * Orders the items of one sort-time group by stream number. stream must parse as an int, or
     * parseInt throws NumberFormatException. Collections.sort is stable, so equal streams keep
     * list order.
     */
    private class ProgrammeItemStreamComparator implements Comparator<ProgrammeItem>
    {

        @Override
        public int compare(ProgrammeItem pi1, ProgrammeItem pi2)
        {
            return Integer.parseInt(pi1.stream) - Integer.parseInt(pi2.stream);
        }



    }



}
