/*
 * Shows each string of a list as one az_row row, with its text written into txtLetter; getView
 * inflates a row only when no recycled view is given and rebinds it in either case.
 */
package com.renvolia.conference.base.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvolia.conference.base.R;

import java.util.ArrayList;

public class AZItemAdapter extends ArrayAdapter<String> {
	
	/**
	 * Holds the same list that is passed to the base adapter, so setView reads the rows that the
	 * adapter counts.
	 */
	private ArrayList<String> sortAZ;
	
	public AZItemAdapter(Context context, int tvResId, ArrayList<String> sortAZ) {
		super(context, tvResId, sortAZ);
		this.sortAZ = sortAZ;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			 LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 convertView = vi.inflate(R.layout.az_row, null);
		}
		setView(position, convertView);
		return convertView;
		
	}
	
	public void setView(int position, View view) {
		TextView txtItemText = (TextView)view.findViewById(R.id.txtLetter);
		txtItemText.setText(sortAZ.get(position));
	}
}
