/*
 * Shows chat messages in write_message_row rows, each of which holds both a receive layout and a
 * send layout. A message whose senderId differs from userId uses the receive layout with the
 * sender's name. Otherwise it uses the send layout. Bodies are rendered from HTML with
 * Html.fromHtml. refresh copies a new list into the adapter and then redraws.
 */
package com.renvolia.conference.base.list;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.MessageItem;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

public class MessageAdapter extends ArrayAdapter<MessageItem> {

	// Used for debug logging
	static final String TAG = "MessageAdapter";

	ConferenceMainApplication rdeApp;

	ArrayList<MessageItem> items;
	/**
	 * The id whose messages appear on the send side; every other sender appears on the receive
	 * side.
	 */
	int userId;
	
	public MessageAdapter(Context context, int textViewResourceId, ArrayList<MessageItem> 	 items, int userId) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.userId = userId;
		rdeApp = ConferenceMainApplication.getInstance();
	}	
	
	/**
	 * A different list is copied into the adapter's own, so the row count follows it. items must
	 * not be null.
	 */
	public void refresh(ArrayList<MessageItem> items) {
		Log.e("items.size() = " + items.size());
		// When the adapter's own list is passed, clear() is skipped, because it would empty that
		// list before addAll could read it.
		if (items != this.items) {
			clear();
			addAll(items);
		}
		this.notifyDataSetChanged();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			 LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 convertView = vi.inflate(R.layout.write_message_row, null);

		}
		setView(position, convertView);
		
		return convertView;
	}
	
	public void setView(int position, View view) {
		
		// Fetches the application again if the constructor got null, because the receive branch
		// needs it for name lookups.
		if(rdeApp == null)
			rdeApp = ConferenceMainApplication.getInstance();
		
		if(items != null && position < items.size()) {
		
			LinearLayout lytMsgReceive = (LinearLayout)view.findViewById(R.id.lytMsgReceive);
			TextView txtReceiveName = (TextView)view.findViewById(R.id.txtReceiveName);
			TextView txtReceiveMsg = (TextView)view.findViewById(R.id.txtReceiveMsg);
			TextView txtReceiveTime = (TextView)view.findViewById(R.id.txtReceiveTime);
			
			LinearLayout lytMsgSend = (LinearLayout)view.findViewById(R.id.lytMsgSend);
			TextView txtSendMsg = (TextView)view.findViewById(R.id.txtSendMsg);
			TextView txtSendTime = (TextView)view.findViewById(R.id.txtSendTime);

			
			// One layout is set to VISIBLE and the other to GONE on every bind, so a recycled row
			// never shows the side used by its previous message.
			if(items.get(position).senderId != userId) {
				lytMsgReceive.setVisibility(View.VISIBLE);
				lytMsgSend.setVisibility(View.GONE);
				txtReceiveName.setText(rdeApp.getDelegateNameById(items.get(position).senderId));
				// The body goes through Html.fromHtml, so markup in it is rendered as formatted
				// text.
				txtReceiveMsg.setText(Html.fromHtml(items.get(position).body));
				txtReceiveTime.setText(items.get(position).getDetailTime());
				
			} else {
				lytMsgReceive.setVisibility(View.GONE);
				lytMsgSend.setVisibility(View.VISIBLE);
				txtSendMsg.setText(Html.fromHtml(items.get(position).body));
				txtSendTime.setText(items.get(position).getDetailTime());		
			}
		}
	}
}
