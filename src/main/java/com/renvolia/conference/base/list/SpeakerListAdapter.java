/*
 * Shows speakers in an A-to-Z list, with a letter header row above each group, and lets a
 * fast-scroll index jump between letters through SectionIndexer. The constructor builds the
 * letters from the first character of each name and works out where each header sits once headers
 * are mixed in with speakers, so list positions count both. getItemViewType tells headers from
 * speakers, and getView inflates az_title_row or speaker_row to match. setView and getItem map a
 * speaker's list position back to its array index by subtracting the number of headers above it,
 * which getSectionForPosition returns.
 */
package com.renvolia.conference.base.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.SpeakerItem;
import com.renvolia.framework.list.ItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SpeakerListAdapter extends ItemAdapter implements SectionIndexer 
{
	private static final String TAG = "SpeakerListAdapter";
	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_COUNT = 2;
	
	private SpeakerItem[] items;
    /**
     * Maps each letter to the list position of its header. It starts as the first array index for
     * that letter and is then shifted by the number of headers above it.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Maps a header's list position to its letter; getItemViewType checks positions against this
     * map.
     */
    private HashMap<Integer, String> sectionIndexer;
    private String[] sections = new String[0];
    /**
     * Maps k to k - 1, where k is what getSectionForPosition returns for a speaker row; getItem
     * subtracts this value plus one.
     */
    @SuppressLint("UseSparseArrays")
	private Map<Integer, Integer> sectionToOffset;
	
	/**
	 * Constructor
	 * 
	 * @param context - Activity context
	 * @param resource - ResourceID
	 * @param items - Array of speakers
	 */
	public SpeakerListAdapter (Context context, int resource, 
			SpeakerItem[] items)
	{
		super(context, resource, items);
		this.items = items;

        alphaIndexer = new HashMap<String, Integer>();
        // Walking from the end leaves each letter mapped to its lowest index, so Adams, Allen,
        // Brown give A to 0 and B to 2. The letter is the first character of the text before the
        // first space, so a null name or an empty first word throws here. Headers only line up if
        // the array is already sorted by that letter.
        for (int i = items.length -1; i >= 0; i--) {
            alphaIndexer.put(items[i].name.split(" ")[0].substring(0,1).toUpperCase(), i);
        }

        Set<String> sectionLetters = alphaIndexer.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);

        // Shift each section's first position by the number of headers before it
        sectionIndexer = new HashMap<Integer, String>();
        sectionToOffset = new HashMap<Integer, Integer>();
        for (int i = 0; i < sections.length; ++i){
            // Section i has i headers above it, so with A at 0 and B at 2 the headers land at 0
            // and 3, and the speakers at 1, 2 and 4.
            alphaIndexer.put(sections[i], alphaIndexer.get(sections[i]) + i);
            sectionIndexer.put(alphaIndexer.get(sections[i]), sections[i]);
            // The headers before header i, keyed as getSectionForPosition numbers its rows (i + 1).
            sectionToOffset.put(i + 1, i);
        }
	}
	
	@Override
	public int getItemViewType(int pos) {
		return sectionIndexer.containsKey(pos) ? TYPE_HEADER : TYPE_NORMAL;
	}

	/**
	 * Two view types keep recycled header and speaker views apart, so the convertView handed to
	 * getView always has the layout of the type asked for.
	 */
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	/**
	 * Returning false makes the list ask isEnabled for each row, which keeps headers from being
	 * clicked.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		// Each letter adds one header row, so 3 speakers under 2 letters give 5 rows; with no
		// speakers the count is 0.
		return super.getCount() != 0 ? super.getCount() + sections.length : 0;
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		switch (getItemViewType(position)){
		case TYPE_NORMAL:
			// With headers at 0 and 3, position 4 has getSectionForPosition 2 and offset 1, so 4 -
			// 1 - 1 = 2 picks Brown; header positions return null.
			o = super.getItem(position - sectionToOffset.get(getSectionForPosition(position)) - 1);
			break;
		case TYPE_HEADER:
			break;
		}
		return o;
	}	
	
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		View v = convertView;

        if (getItemViewType(position) == TYPE_HEADER){
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext()
                        .getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate (R.layout.az_title_row, null);
            }
            setHeaderView(position, v);
        }
        else{
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext()
                        .getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate (R.layout.speaker_row, null);
            }
            setView(position, v);
        }

		return v;
	}

	@Override
	public void setView (int position, View v)
	{
        // Turns the list position into an array index by removing the headers above it, e.g. 4 - 2
        // = 2.
        position = position - getSectionForPosition(position);

		ConferenceMainApplication rdeApp = ConferenceMainApplication.getInstance();

        if (items != null && position < items.length) {
			ImageView imgSpeakerImage = v.findViewById(R.id.imgSpeakerImage);
			TextView txtSpeakerName = v.findViewById(R.id.txtSpeakerName);
			TextView txtSpeakerDescription = v.findViewById(R.id.txtSpeakerDescription);

			// Any non-empty URL is loaded with 16-pixel rounded corners; without one the image is
			// cleared so a recycled row shows no old photo.
			if (items[position].imageUrl != null && !items[position].imageUrl.isEmpty()) {
				Glide.with(rdeApp)
						.load(items[position].imageUrl)
						.transform(new RoundedCorners(16))
						.into(imgSpeakerImage);
			} else {
				imgSpeakerImage.setImageDrawable(null);
			}

			if (items[position].name != null) {
				txtSpeakerName.setText(items[position].name);
			} else {
				txtSpeakerName.setText("");
			}
			if (items[position].company != null) {
				txtSpeakerDescription.setText(Html.fromHtml(items[position].company));
			} else {
				txtSpeakerDescription.setText("");
			}
		}
	}

    /**
     * The header text is the letter stored for this exact list position.
     */
    public void setHeaderView(int position, View v){
        ((TextView)v.findViewById(R.id.txtSectionTitle)).setText(sectionIndexer.get(position));
    }


    @Override
    public int getPositionForSection(int index) {
        // Returns the header's list position for a section index; an index outside sections
        // throws.
        return alphaIndexer.get(sections[index]);
    }

    public int getPositionForSection(String section) {
        Integer res = alphaIndexer.get(section);
        // -1 marks a letter that has no speakers.
        return res != null ? res : -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the first i whose header lies after position while i is not above position, or
        // sections.length when no i qualifies. For a speaker row this is the number of headers
        // above it: with headers at 0 and 3, position 1 gives 1 and position 4 gives 2.
        for (int i = 0; i < sections.length; i++){
            if (getPositionForSection(i) > position && i <= position){
                return i;
            }
        }
        return sections.length;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }
}
