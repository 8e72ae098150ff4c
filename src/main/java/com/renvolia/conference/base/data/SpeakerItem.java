/*
 * Holds one speaker read from an XML element. Attributes give the name, job title, ids, image,
 * link and company; child elements give the description and the list of programme ids. ProgramFeed
 * sorts speakers by name and links them to programmes through that id list.
 */
package com.renvolia.conference.base.data;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SpeakerItem
{
    private static final String TAG = "SpeakerItem";

    /**
     * Attribute names must match exactly; child element names are compared ignoring case.
     */
    private static final String SPEAKER_NAME_TAG = "name";
    private static final String SPEAKER_JOB_TITLE_TAG = "jobTitle";
    private static final String SPEAKER_ID_TAG = "speakerId";
    private static final String SPEAKER_PROGRAMME_ID_TAG = "speakerProgramId";
    private static final String SPEAKER_DELEGATE_ID_TAG = "delegateId";
    private static final String SPEAKER_DESCRIPTION_TAG = "description";
    private static final String SPEAKER_IMAGE_TAG = "image";
    private static final String SPEAKER_LINK_TAG = "link";
    private static final String PROGRAMME_IDS_TAG = "programIds";
    private static final String PROGRAMME_ID_TAG = "programId";
    private static final String SPEAKER_COMPANY_TAG = "company";

    /**
     * Stays null when the name attribute is absent, although ProgramFeed's name sort reads it.
     */
    public String name = null;
    public String jobTitle = null;
    public String id = null;
    public String delegateId = null;
    public String speakerProgramId = null;
    public String description = null;
    /**
     * populate never sets time, inPlanner, stream, sort, title, subtitle, rateTimeDate,
     * programmeFinished or programmeRated.
     */
    public String time = null;
    public boolean inPlanner = false;
    public String imageUrl = null;
    public String link = null;
    /**
     * Read by ProgramFeed.getSpeakerByProgrammeId; stays null when no programId children exist.
     */
    public String[] programmeId = null;
    public String company = null;
    public String stream = null;
    public String sort = null;
    public String title = null;
    public String subtitle = null;
    public Date rateTimeDate = null;
    public boolean programmeFinished = false;
    public boolean programmeRated = false;



    /**
     * Attributes are read only for an element node. The description and programIds children are
     * then read, and other children are ignored.
     */
    public void populate(Node item)
    {
        if (item.getNodeType() == Node.ELEMENT_NODE)
        {
            Element fstElmnt = (Element) item;

            if (fstElmnt.hasAttribute(SPEAKER_NAME_TAG))
            {
                name = fstElmnt.getAttribute(SPEAKER_NAME_TAG);
            }

            if (fstElmnt.hasAttribute(SPEAKER_JOB_TITLE_TAG))
            {
                jobTitle = fstElmnt.getAttribute(SPEAKER_JOB_TITLE_TAG);
            }

            if (fstElmnt.hasAttribute(SPEAKER_ID_TAG))
            {
                id = fstElmnt.getAttribute(SPEAKER_ID_TAG);
            }

            if (fstElmnt.hasAttribute(SPEAKER_PROGRAMME_ID_TAG))
            {
                speakerProgramId = fstElmnt.getAttribute(SPEAKER_PROGRAMME_ID_TAG);
            }

            if (fstElmnt.hasAttribute(SPEAKER_IMAGE_TAG))
            {
                imageUrl = fstElmnt.getAttribute(SPEAKER_IMAGE_TAG);
            }

            if (fstElmnt.hasAttribute(SPEAKER_LINK_TAG))
            {
                link = fstElmnt.getAttribute(SPEAKER_LINK_TAG);
            }

            if (fstElmnt.hasAttribute(SPEAKER_DELEGATE_ID_TAG))
            {
                delegateId = fstElmnt.getAttribute(SPEAKER_DELEGATE_ID_TAG);
            }

            if (fstElmnt.hasAttribute(SPEAKER_COMPANY_TAG))
            {
                company = fstElmnt.getAttribute(SPEAKER_COMPANY_TAG);
            }
        }

        NodeList subitems = item.getChildNodes();

        for (int idx = 0; idx < subitems.getLength(); ++idx)
        {
            Node subitem = subitems.item(idx);

            if (subitem.getNodeType() == Node.ELEMENT_NODE)
            {
                Element element = (Element)subitems.item(idx);

                if (element.getNodeName().equalsIgnoreCase(SPEAKER_DESCRIPTION_TAG))
                {
                    // Unlike ProgrammeItem, an empty description stays "" instead of becoming
                    // null.
                    description = "";

                    NodeList descriptionNodes = element.getChildNodes();

                    for (int idx_ = 0; idx_ < descriptionNodes.getLength(); ++idx_)
                    {
                        Node desc = descriptionNodes.item(idx_);
                        description += desc.getTextContent();
                    }
                }
                else
                if (element.getNodeName().equalsIgnoreCase(PROGRAMME_IDS_TAG))        // Array of programme ids
                {
                    ArrayList<String> speakerProgrammeIds = new ArrayList<>();
                    NodeList programmeIdNodes = element.getChildNodes();
                    String value = "";
                    for (int idx_ = 0; idx_ < programmeIdNodes.getLength(); ++idx_)
                    {
                        Node subItem = programmeIdNodes.item(idx_);

                        if (subItem.getNodeName().equalsIgnoreCase(PROGRAMME_ID_TAG))   // single programme id
                        {
                            NodeList valueNodes = subItem.getChildNodes();

                            for (int idx__ = 0; idx__ < valueNodes.getLength(); ++idx__)
                            {
                                // Keeps the value of the last child node. An empty programId
                                // element adds the value carried over from the previous one, or ""
                                // for the first.
                                value = valueNodes.item(idx__).getNodeValue();
                            }
                            speakerProgrammeIds.add(value);
                        }
                    }

                    // programmeId stays null when no programId child was found.
                    if (speakerProgrammeIds.size() > 0)
                    {
                        programmeId = new String[speakerProgrammeIds.size()];
                        programmeId = speakerProgrammeIds.toArray(programmeId);
                    }
                }
            }
        }
    }



}
