/*
 * Shows conversation overviews in message_row rows. Each row names the other participants, with
 * the current account left out, and shows the latest message body and time. A badge shows the
 * unread count when it is above zero. refresh replaces the contents of the adapter's list in place
 * and then redraws.
 */
package com.renvolia.conference.base.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.ConversationOverviewItem;

import java.util.ArrayList;

public class ConversationAdapter extends ArrayAdapter<ConversationOverviewItem> {
	
	ArrayList<ConversationOverviewItem> 	items;
	ConferenceMainApplication				rdeApp;
	
	public ConversationAdapter(Context context, int textViewResourceId, ArrayList<ConversationOverviewItem> 	items) {
		super(context, textViewResourceId, items);
		this.items = items;
		rdeApp = ConferenceMainApplication.getInstance();
	}	
	
	/**
	 * newItems must be a different list from items. Passing the adapter's own list would empty it
	 * at clear() before addAll reads it.
	 */
	public void refresh(ArrayList<ConversationOverviewItem> newItems) {
		items.clear();
		items.addAll(newItems);
		notifyDataSetChanged();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			 LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 convertView = vi.inflate(R.layout.message_row, null);
		}
		setView(position, convertView);
		return convertView;
	}
	
	public void setView(int position, View view) {
		if(items != null && position < items.size()) {

			TextView txtMessageName = (TextView)view.findViewById(R.id.txtMessageName);
			TextView txtMessageMsg = (TextView)view.findViewById(R.id.txtMessageMsg);
			TextView txtMessageTime = (TextView)view.findViewById(R.id.txtMessageTime);
			final TextView txtNewMessageCount = (TextView)view.findViewById(R.id.txtNewMessageCount);
			if(txtMessageName != null && items.get(position).delegateIds != null) {
				
				// Collects every delegate id except the account's own, then joins the known names
				// with ", " and puts " & " before the last one. For example, with three others A,
				// B and C: i=0 adds ", ", i=1 adds " & ", i=2 adds nothing, giving "A, B & C".
				ArrayList<Integer> calledTo = new ArrayList<Integer>();
				// The current account's id is read from the application settings and compared with
				// each delegate id.
				int myId = rdeApp.settings.getInt("account_id"); 
				String calledToString = "";
				for (int i = 0; i < items.get(position).delegateIds.length; i++) {
					if(items.get(position).delegateIds[i] != myId) {
						calledTo.add(items.get(position).delegateIds[i]);
					}
				}
				
				for (int i = 0; i < calledTo.size(); i++) {
					if(rdeApp.getDelegateNameById(calledTo.get(i)) != null) {
						
						calledToString += rdeApp.getDelegateNameById(calledTo.get(i));
						if(i == calledTo.size() - 2) {
							calledToString += " & ";
						} else if(i < calledTo.size() - 2) {
							calledToString += ", ";
						}					
					}
				}
				
				txtMessageName.setText(calledToString);				
			}
			// A null body or time clears the text so a recycled row shows no old value.
			if(txtMessageMsg != null) {				
				txtMessageMsg.setText(items.get(position).latestMessageBody);				
			}
			if(txtMessageTime != null) {
				txtMessageTime.setText(items.get(position).getLatestMessageTime());
			}
			
			if(txtNewMessageCount != null) {
				// A count of zero or less hides the badge with INVISIBLE, so it keeps its space in
				// the row layout.
				if(items.get(position).totalUnread > 0) {
					txtNewMessageCount.setText(String.valueOf(items.get(position).totalUnread));
					txtNewMessageCount.setVisibility(View.VISIBLE);
				} else {
					txtNewMessageCount.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	
}
