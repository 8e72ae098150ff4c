/*
 * Holds one programme entry read from an XML element and is also used as a header row in the lists
 * ProgramFeed builds. populate fills fields from the element's attributes and from its
 * description, title and speakerIds children. getRateTimeMs turns the day and end time into epoch
 * milliseconds using the "dates" section of the application config. isFinished compares that
 * instant, less five minutes, with the current time.
 */
package com.renvolia.conference.base.data;

import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.framework.utils.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProgrammeItem implements Serializable
{
    private static final String TAG = "ProgrammeItem";

    /**
     * Attribute names are tested with hasAttribute and so must match exactly. Child element names
     * are compared ignoring case.
     */
    private static final String ID_TAG = "id";
    private static final String TIME_TAG = "time";
    private static final String START_TAG = "startTime";
    private static final String END_TAG = "endTime";
    private static final String SORT_TAG = "sortTime";
    private static final String LINK_TAG = "link";
    private static final String TYPE_TAG = "type";
    private static final String DAY_TAG = "day"; // e.g. thursday
    private static final String TITLE_TAG = "title";
    private static final String SUBTITLE_TAG = "subtitle";
    private static final String LOCATION_TAG = "location";
    private static final String SPEAKERS_TAG = "speakerIds";
    private static final String SPEAKER_TAG = "speakerId";
    private static final String STREAM_TAG = "stream";
    private static final String STREAM_SORT_TAG = "streamsort";
    private static final String DESCRIPTION_TAG = "description";
    private static final String BACKGROUND_TAG = "backgroundColor";
    /**
     * Lets the feed itself mark an entry as a header.
     */
    private static final String HEADER_TAG = "header";

    private static final String ROOM_TAG = "room";

    public String id = null;
	public String time = null;
	public String end = null;
    /**
     * start and sort default to "0", so an item without them still parses as a number in
     * ProgramFeed's sort and in getCurrentItemIdx.
     */
    public String start = "0";
    public String sort = "0";
    public String day = null;
    public String link = null;
    public String title = null;
    public String subtitle = null;
    public String location = null;
    public String[] speakers = null;
    public String stream = null;
    public String streamsort = null;
    public String description = null;
    /**
     * populate leaves at most one of backgroundColor and backgroundColorHexCode set, clearing the
     * other.
     */
    public float[] backgroundColor = null;
    public String backgroundColorHexCode = null;
    public boolean header = false;
    /**
     * populate never sets inPlanner, programmeFinished, programmeRated or isMeeting.
     */
    public boolean inPlanner = false;
    public boolean programmeFinished = false;
    public boolean programmeRated = false;
    public String type = null;
    /**
     * Stays -1 until ProgramFeed.sortProgrammesByTime gives the item its index.
     */
    public int position = -1;
    public String room = null;
    public boolean isMeeting = false;



    /**
     * Attributes are read only when the node is an element, and an attribute that is absent leaves
     * the field at its default. Children are read afterwards, so a title child element replaces a
     * title attribute.
     */
    public void populate(Node item, String timeZone)
    {
        if (item.getNodeType() == Node.ELEMENT_NODE)
        {
            Element fstElmnt = (Element) item;

            if (fstElmnt.hasAttribute(ID_TAG))
            {
                id = fstElmnt.getAttribute(ID_TAG);

                Log.d("TIM id: " + id);
            }

            if (fstElmnt.hasAttribute(TITLE_TAG))
            {
                title = fstElmnt.getAttribute(TITLE_TAG);

                Log.d("TIM title: " + title);
            }

            if (fstElmnt.hasAttribute(TIME_TAG))
            {
                time = fstElmnt.getAttribute(TIME_TAG);
            }

            if (fstElmnt.hasAttribute(START_TAG))
            {
                start = fstElmnt.getAttribute(START_TAG);

                Log.d("TIM start: " + start);
            }

            if (fstElmnt.hasAttribute(END_TAG))
            {
                end = fstElmnt.getAttribute(END_TAG);

                Log.d("TIM end: " + end);
            }

            if (fstElmnt.hasAttribute(SORT_TAG))
            {
                sort = fstElmnt.getAttribute(SORT_TAG);
            }

            if (fstElmnt.hasAttribute(DAY_TAG))
            {
                day = fstElmnt.getAttribute(DAY_TAG);
            }

            if (fstElmnt.hasAttribute(LINK_TAG))
            {
                link = fstElmnt.getAttribute(LINK_TAG);
            }

            if (fstElmnt.hasAttribute(SUBTITLE_TAG))
            {
                subtitle = fstElmnt.getAttribute(SUBTITLE_TAG);
            }

            if (fstElmnt.hasAttribute(LOCATION_TAG))
            {
                location = fstElmnt.getAttribute(LOCATION_TAG);
            }

            if (fstElmnt.hasAttribute(STREAM_TAG))
            {
                stream = fstElmnt.getAttribute(STREAM_TAG);
            }

            if (fstElmnt.hasAttribute(TYPE_TAG))
            {
                type = fstElmnt.getAttribute(TYPE_TAG);
            }

            if (fstElmnt.hasAttribute(STREAM_SORT_TAG))
            {
                streamsort = fstElmnt.getAttribute(STREAM_SORT_TAG);
            }

            if (fstElmnt.hasAttribute(ROOM_TAG))
            {
                room = fstElmnt.getAttribute(ROOM_TAG);
            }

            if (fstElmnt.hasAttribute(BACKGROUND_TAG))
            {
                String input = fstElmnt.getAttribute(BACKGROUND_TAG);

                // Any value containing "#" is kept as text without checking.
                if (input.contains("#"))
                {
                    backgroundColorHexCode = input;
                    backgroundColor = null;
                }
                else
                {
                    backgroundColorHexCode = null;

                    if (input.contains("{"))
                    {
                        input = input.replaceAll("\\{", "");
                    }

                    if (input.contains("}"))
                    {
                        input = input.replaceAll("\\}", "");
                    }

                    if (input.contains(" "))
                    {
                        input = input.replaceAll(" ", "");
                    }

                    // Example: "{0.2, 0.4, 0.6, 1}" loses its braces and spaces to become
                    // "0.2,0.4,0.6,1", and that yields [0.2, 0.4, 0.6, 1.0]. With limit 4, a fifth
                    // value stays joined to the fourth token.
                    String[] channelTokens = input.split(",", 4);

                    if (channelTokens != null)
                    {
                        backgroundColor = new float[channelTokens.length];

                        for (int idx = 0; idx < channelTokens.length; ++idx)
                        {
                            channelTokens[idx] = channelTokens[idx].trim();
                            // A non-numeric or empty token throws NumberFormatException, which
                            // populate does not catch.
                            backgroundColor[idx] = Float.parseFloat(channelTokens[idx]);
                        }
                    }
                }
            }

            if (fstElmnt.hasAttribute(HEADER_TAG))
            {
                // True only for "true" ignoring case; any other text gives false.
                header = Boolean.parseBoolean(fstElmnt.getAttribute(HEADER_TAG));
            }
        }

        NodeList subitems = item.getChildNodes();

        for (int idx = 0; idx < subitems.getLength(); ++idx)
        {
            Node subitem = subitems.item(idx);

            if (subitem.getNodeType() == Node.ELEMENT_NODE)
            {
                Element element = (Element)subitems.item(idx);

                // Text is joined from all child nodes, an element child giving its text; empty text
                // leaves description null.
                if (element.getNodeName().equalsIgnoreCase(DESCRIPTION_TAG))
                {
                    description = "";

                    NodeList descriptionNodes = element.getChildNodes();

                    for (int idx_ = 0; idx_ < descriptionNodes.getLength(); ++idx_)
                    {
                        Node desc = descriptionNodes.item(idx_);
                        description += desc.getTextContent();
                    }

                    if (description.length() <= 0)
                        description = null;
                }
                else
                if (element.getNodeName().equalsIgnoreCase(TITLE_TAG))
                {
                    title = "";

                    NodeList descriptionNodes = element.getChildNodes();

                    for (int idx_ = 0; idx_ < descriptionNodes.getLength(); ++idx_)
                    {
                        Node desc = descriptionNodes.item(idx_);
                        title += desc.getTextContent();
                    }

                    if (title.length() <= 0)
                        title = null;
                }
                else
                if (element.getNodeName().equalsIgnoreCase(SPEAKERS_TAG))        // Array of speakers
                {
                    ArrayList<String> speakerNames = new ArrayList<>();
                    NodeList speakersNodes = element.getChildNodes();
                    String value = "";
                    for (int idx_ = 0; idx_ < speakersNodes.getLength(); ++idx_)
                    {
                        Node subItem = speakersNodes.item(idx_);

                        if (subItem.getNodeName().equalsIgnoreCase(SPEAKER_TAG))   // single speaker
                        {
                            NodeList speakerListNodes = subItem.getChildNodes();

                            for (int idx__ = 0; idx__ < speakerListNodes.getLength(); ++idx__)
                            {
                                // Keeps the node value of the last child, which is the text for a
                                // plain text element. An empty speakerId element adds the value
                                // carried over from the previous one, or "" for the first.
                                value = speakerListNodes.item(idx__).getNodeValue();
                            }
                            speakerNames.add(value);
                        }
                    }

                    // speakers stays null when the element has no speakerId children.
                    if (speakerNames.size() > 0)
                    {
                        speakers = new String[speakerNames.size()];
                        speakers = speakerNames.toArray(speakers);

                        if (speakers.length <= 0)
                            speakers = null;
                    }
                }
            }
        }
    }



    /**
     * Reads the date stored under the lower-cased day in the "dates" config section, plus the
     * timezone entry, and parses "<date>T<end> <timezone>". Returns -1 when parsing fails.
     */
    public long getRateTimeMs()
    {
        final ConferenceMainApplication app = ConferenceMainApplication.getInstance();

        // TEST date and timezone from the config override the real ones when both are set

        String date = app.config.getValue("dates", this.day != null ? this.day.toLowerCase() : this.day);
        String timezone = app.config.getValue("dates", "timezone");

        if (    app.config.hasValue("dates", "TESTday") && !app.config.getValue("dates", "TESTday").isEmpty() &&
                app.config.hasValue("dates", "TESTtimezone") && !app.config.getValue("dates", "TESTtimezone").isEmpty())
        {
            date = app.config.getValue("dates", "TESTday");
            timezone = app.config.getValue("dates", "TESTtimezone");
        }

        Log.d("date: " + date);
        Log.d("timezone: " + timezone);
        // The pattern needs a yyyy-MM-dd date, an end such as "2:30PM" (Locale.US AM/PM marker)
        // and a zone such as "+0100".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'h:mma Z", Locale.US);
        try
        {
            Log.d("time: " + date + "T" + end + timezone);
            // The space before the timezone matches the space before Z in the pattern; without it
            // the parse fails.
            Date programmeEndTime = formatter.parse(date + "T" + end + " " + timezone);
            return programmeEndTime.getTime();
        }
        catch (ParseException e)
        {
            Log.d("Exception: " + e.getMessage());
            e.printStackTrace();
        }

        return -1;
    }



    /**
     * Returns true unless a valid end time lies more than five minutes ahead. Example: for an end
     * of 2:30PM it returns false until 2:25PM and true from then on. An unparsable end or any
     * exception also gives true.
     */
    public boolean isFinished()
    {
        Log.d("RATE isFinished()");

        final String END_TIME_SUFFIX = "0000000";
        // This rewrites the end field itself, so the change persists after the call. An item
        // without an end time has nothing to rewrite.
        if (end != null)
            end = end.replace(END_TIME_SUFFIX, "000");

        Log.d("RATE end: " + end);

        try
        {
                long ms = this.getRateTimeMs();

                // A result of -1 skips the check and falls through to true.
                if (ms > -1)
                {
                    // Treat the programme as finished 5 minutes before its end time
                    final int TIME_CHECK_ADD_MINUTES = 5;

                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(ms);
                    c.add(Calendar.MINUTE, -TIME_CHECK_ADD_MINUTES);
                    Date d = c.getTime();

                    Date currentTime = new Date();

                    if (currentTime.before(d))
                    {
                        return false;
                    }
                }
        }
        catch (Exception exception)
        {
            Log.d("RATE Exception: " + exception.getMessage());
        }

        return true;
    }



}
