/*
 * Shows a list of delegates grouped under letter headers and implements SectionIndexer for fast
 * scrolling. The upper-cased first character of sortOrder chooses the section, and any first
 * character outside A to Z goes under "#". Headers are interleaved into the list positions, so the
 * row count is items plus sections. Each row maps back to its list index by subtracting the number
 * of headers before it. The sections are computed once in the constructor, so later changes to the
 * list are not reflected in them.
 */
package com.renvolia.conference.base.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.DelegatesItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DelegatesListAdapter extends ArrayAdapter<DelegatesItem> implements SectionIndexer {
	private static final String TAG = "DelegatesListAdapter";

	private static final int	TYPE_NORMAL	= 0;
	private static final int	TYPE_HEADER	= 1;
	private static final int	TYPE_COUNT	= 2;

	/**
	 * Maps a section key to the list position of its header, once the constructor has finished.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Reverse map from a header's list position to its key; getItemViewType treats only its keys
	 * as headers.
	 */
	private HashMap<Integer, String> sectionIndexer;
	private String[] sections = new String[0];

	/** Maps between and section number and the listview position of its header */
	private Map<Integer, Integer> sectionToOffset;

	protected ArrayList<DelegatesItem> items;
	ConferenceMainApplication rdeApp;

	public DelegatesListAdapter(Context context, int textViewResourceId, ArrayList<DelegatesItem> 	 items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.rdeApp = ConferenceMainApplication.getInstance();
		
		alphaIndexer = new HashMap<String, Integer>();
		
		// The backwards loop leaves each key mapped to its lowest list index. For "1st" then
		// "Baker", the loop gives B=1, and "#"=0 because '1' is not a letter.
		for (int i = items.size()-1; i >= 0 ; i--) {
			String sort = items.get(i).sortOrder.substring(0, 1).toUpperCase();
			if (sort.charAt(0) <= 'Z' && sort.charAt(0) >= 'A') {
				alphaIndexer.put(sort, i);
			} else {
				alphaIndexer.put("#", i);
			}		
		}
	
		Set<String> keys = alphaIndexer.keySet();
		Iterator<String> it = keys.iterator();
		ArrayList<String> sortedList = new ArrayList<String>();
		 
		while (it.hasNext()) {
			String key = it.next();
			sortedList.add(key);
		}
		// "#" sorts before the letters by character value, so its section comes first.
		Collections.sort(sortedList);
		
		sections  = new String[sortedList.size()];
		sortedList.toArray(sections);

		// Construct indexer
		sectionIndexer = new HashMap<Integer, String>();
		for (int i = 0; i < sections.length; i++) {
			// Adding i, the number of earlier headers, gives each header's list position. In the
			// example, "#" stays 0 and B becomes 1+1=2, so the rows are: header #, 1st, header B,
			// Baker.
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
		if (count != 0) {
			// An empty list gives zero rows.
			return count + sections.length;
		}
		return 0;
	}

	@Override
	public DelegatesItem getItem(int position) {
		if (getItemViewType(position) == TYPE_NORMAL) {
			// Headers return null. Other rows subtract the number of headers at or before them to
			// reach the list index.
			return super.getItem(position - getSectionForPosition(position));
		}
		return null;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are disabled; areAllItemsEnabled returns false, so the list checks each row.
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

		// The row's position is looked up in sectionIndexer to get its key.
		txtSectionTitle.setText(sectionIndexer.get(position));
	}	
	
	public void setView(int position, View view) {	
		// In the example, position 3 minus section 2 gives index 1, which is Baker.
		int pos = position - getSectionForPosition(position);
		if(items != null && pos < items.size()) {
		
			LinearLayout lytDelegateWithBackground = (LinearLayout)view.findViewById(R.id.lytDelegateWithBackground);
			TextView txtDelegateName = (TextView)view.findViewById(R.id.txtDelegateName);
			TextView txtDelegateInfo = (TextView)view.findViewById(R.id.txtDelegateInfo);
			ImageView imgDelegateSelected = (ImageView)view.findViewById(R.id.imgDelegateSelected);
			if(txtDelegateName != null && items.get(pos).name != null) {
				txtDelegateName.setText(items.get(pos).name);
			}
			if(txtDelegateInfo != null) {				
				txtDelegateInfo.setText(items.get(pos).company);				
			}
			// The selected flag sets both the check image and the background drawable.
			if(imgDelegateSelected != null) {
				if(items.get(pos).selected)
					imgDelegateSelected.setSelected(true);
				else
					imgDelegateSelected.setSelected(false);
			}
			if(lytDelegateWithBackground != null) {
				if(items.get(pos).selected)
					lytDelegateWithBackground.setBackgroundResource(R.drawable.layout_rounded_corner_selected);
				else
					lytDelegateWithBackground.setBackgroundResource(R.drawable.layout_rounded_corner);
			}
		}
	}

	@Override
	public int getPositionForSection(int section) {
		// section must be within 0 to sections.length-1, and the result is the header's list
		// position.
		return alphaIndexer.get(sections[section]);
	}	
	
	public int getPositionForSection(String section) {
		// Returns -1 when no section uses this key.
		Integer pos = alphaIndexer.get(section);
		
		if(pos != null) {
			return pos;
		} else {
			return -1;
		}
	};	

	@Override
	public int getSectionForPosition(int position) {
		
		// Returns the first section whose header lies after position. For position 1: section 0's
		// header at 0 is not after 1, and section 1's header at 2 is, so it returns 1. For
		// position 3 no header is later, so it returns sections.length, which is 2.
		int prevSection = 0; 
		int i = 0;
		while (i < sections.length) {
			int sectionPos = getPositionForSection(i);
			if (sectionPos > position && prevSection <= position) {
				return i;
			}
			prevSection = i;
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
        // Two view types keep recycled header_row and delegate_row views apart.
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
    	// Reads the list directly with no header offset, so it expects a list index, not a list
    	// position.
    	if(items != null && items.size() > position) {
    		return items.get(position);
    	} else {
    		return null;
    	}
    }
    
    /*
     * Get a delegate by id
     */
    public DelegatesItem getItemById(int id) {
    	// Returns the first delegate whose id matches, or null if none does.
    	if(items != null) {
		    for(DelegatesItem item: items) {
		    	if(item.id == id)
	    			return item;
	    	}
    	}
    	return null;
    }
}
