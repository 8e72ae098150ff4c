/*
 * Shows an array of delegates grouped under letter headers and implements SectionIndexer for fast
 * scrolling. Each section is the upper-cased first character of an item's sortOrder. List
 * positions interleave one header before each section's items, so the row count is the item count
 * plus the section count. An array index is found by subtracting getSectionForPosition from the
 * list position. The indexes are built once in the constructor and assume items sorted by
 * sortOrder.
 */
package com.renvolia.conference.base.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.DelegatesItem;
import com.renvolia.framework.list.ItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DelegatesAdapter extends ItemAdapter implements SectionIndexer {

	private static final String TAG = "DelegatesAdapter";

	private static final int	TYPE_NORMAL	= 0;
	private static final int	TYPE_HEADER	= 1;
	private static final int	TYPE_COUNT	= 2;

	/**
	 * Maps a section letter to the list position of its header, once the constructor has finished.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Reverse map from a header's list position to its letter; getItemViewType treats only its
	 * keys as headers.
	 */
	private HashMap<Integer, String> sectionIndexer;
	private String[] sections = new String[0];

	/** Maps between and section number and the listview position of its header */
	private Map<Integer, Integer> sectionToOffset;

	protected DelegatesItem[] items;
	ConferenceMainApplication rdeApp;

	public DelegatesAdapter(Context context, int resource, DelegatesItem [] items) {
		super(context, resource, items);
		this.items = items;
		this.rdeApp = ConferenceMainApplication.getInstance();
		
		alphaIndexer = new HashMap<String, Integer>();
      
		// The loop walks backwards, so each letter ends up mapped to its lowest array index.
		// substring(0, 1) needs a non-empty sortOrder. For example, "Adams", "Allen", "Brown" give
		// A=0 and B=2.
		for (int i = items.length-1; i >= 0 ; i--) {
			String sort = items[i].sortOrder.substring(0, 1).toUpperCase();
			alphaIndexer.put(sort, i);
		}

		Set<String> keys = alphaIndexer.keySet();
		ArrayList<String> sortedList = new ArrayList<String>(keys);

		// Strings sort by character value, which sets the order of the sections and headers.
		Collections.sort(sortedList);

		sections  = new String[sortedList.size()];
		sortedList.toArray(sections);

		// Construct indexer
		sectionIndexer = new HashMap<Integer, String>();
		for (int i = 0; i < sections.length; i++) {
			// Adding i, the number of headers before this section, turns the first array index
			// into the header's list position. In the example, A stays 0 and B becomes 2+1=3, so
			// the rows are: header A, Adams, Allen, header B, Brown.
			alphaIndexer.put(sections[i], alphaIndexer.get(sections[i]) + i);
			sectionIndexer.put(alphaIndexer.get(sections[i]), sections[i]);
		}
	}

	@Override
	public int getItemViewType(int position) {
		if (sectionIndexer.containsKey(position)) {
			return TYPE_HEADER;
		} else {
			return TYPE_NORMAL;
		}
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		// An empty array gives zero rows.
		if (count != 0) {
			return count + sections.length;
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (getItemViewType(position) == TYPE_NORMAL) {
			// Headers return null. Other rows map to an array index by subtracting the number of
			// headers at or before them.
			return super.getItem(position - getSectionForPosition(position));
		}
		return null;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers can't be clicked. Because areAllItemsEnabled returns false, the list asks this
		// method for each row.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//load different layouts according to which type of view it is
		if (getItemViewType(position) == TYPE_HEADER) {
			if (convertView == null) {
				 LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 convertView = vi.inflate(R.layout.header_row, null);
			} 
			setHeaderView(position, convertView);
		} else {
			if (convertView == null) {
				 LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 convertView = vi.inflate(R.layout.delegate_row, null);
			}
			setView(position, convertView);
		}
		return convertView;
	}
	
	public void setHeaderView(int position, View view) {
		TextView txtSectionTitle = (TextView)view.findViewById(R.id.txtSectionTitle);
		// The row's position is looked up in sectionIndexer to get its letter.
		txtSectionTitle.setText(sectionIndexer.get(position));
	}

	@Override
	public void setView(int position, View view) {	
		int section = getSectionForPosition(position);
		// In the example, position 4 gives section 2 and arrayPosition 2, which is Brown.
		int arrayPosition = position - section;
		if(items != null && arrayPosition < items.length) {
			LinearLayout lytDelegateWithBackground = (LinearLayout)view.findViewById(R.id.lytDelegateWithBackground);
			TextView txtDelegateName = (TextView)view.findViewById(R.id.txtDelegateName);
			TextView txtDelegateInfo = (TextView)view.findViewById(R.id.txtDelegateInfo);
			ImageView imgDelegateSelected = (ImageView)view.findViewById(R.id.imgDelegateSelected);
			if(txtDelegateName != null && items[arrayPosition].name != null) {
				txtDelegateName.setText(items[arrayPosition].name);
			}
			if(txtDelegateInfo != null) {
				// A null company clears the text, so a recycled row does not show another
				// delegate's company.
				if(items[arrayPosition].company != null)
					txtDelegateInfo.setText(items[arrayPosition].company);
				else 
					txtDelegateInfo.setText("");
			}
			// The selected flag drives both the check image and the rounded background, so the two
			// always agree.
			if(imgDelegateSelected != null) {
				if(items[arrayPosition].selected)
					imgDelegateSelected.setSelected(true);
				else
					imgDelegateSelected.setSelected(false);
			}
			if(lytDelegateWithBackground != null) {
				if(items[arrayPosition].selected)
					lytDelegateWithBackground.setBackgroundResource(R.drawable.layout_rounded_corner_selected);
				else
					lytDelegateWithBackground.setBackgroundResource(R.drawable.layout_rounded_corner);
			}
		}
	}

	@Override
	public int getPositionForSection(int section) {
		// Sections past the end return items.length-1.
		if (section >= sections.length) {
			return items.length-1;
		}
		// Returns the list position of the header, not an array index.
		return alphaIndexer.get(sections[section]);
	}	
	
	public int getPositionForSection(String section) {
		// Returns -1 for a letter that has no section.
		Integer pos = alphaIndexer.get(section);
		
		if(pos != null) {
			return pos;
		} else {
			return -1;
		}
	};	

	@Override
	public int getSectionForPosition(int position) {
		
		int i = 0;
		// Returns the first section whose header comes after position. For position 1 in the
		// example: section 0's header is at 0, which is not after 1, and section 1's header is at
		// 3, so it returns 1. Past the last header it returns sections.length; position 4 gives 2.
		while (i < sections.length) {
			int sectionPos = getPositionForSection(i);
			if (sectionPos > position && i <= position) {
				return i;
			}
			i++;
		}
		return i;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

    @Override
    public int getViewTypeCount() {
        // Two view types keep header_row and delegate_row views apart when the list recycles rows.
        return TYPE_COUNT;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
    
    /*
     * Get a delegate by position
     */ 
    public DelegatesItem getItemAtPosition(int position) {
    	// Indexes the raw array with no header offset, so it takes an array index, not a list
    	// position.
    	if(items != null && items.length > position) {
    		return items[position];
    	} else {
    		return null;
    	}
    }
    
    /*
     * Get a delegate by id
     */
    public DelegatesItem getItemById(int id) {
    	// Linear scan that returns the first delegate with a matching id, or null.
    	if(items != null) {
		    for(DelegatesItem item: items) {
		    	if(item.id == id)
	    			return item;
	    	}
    	}
    	return null;
    }
}
