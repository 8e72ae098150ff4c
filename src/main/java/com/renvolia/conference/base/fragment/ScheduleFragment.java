/*
 * Shows the items of a ProgramFeed in a list and opens a details screen for some of them. The feed
 * is handed in through setProgramFeedAndDay. onCreateView inflates the layout and calls
 * displayList. When a feed and an activity are present, displayList builds a ScheduleListAdapter
 * on the UI thread, scrolls to the feed's current item and attaches the click listener. The click
 * listener reads the same feed array by row index, so the rows and that array have to stay
 * aligned.
 */
package com.renvolia.conference.base.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.activity.ScheduleDetailsActivity;
import com.renvolia.conference.base.data.ProgramFeed;
import com.renvolia.conference.base.data.ProgrammeItem;
import com.renvolia.conference.base.list.ScheduleListAdapter;
import com.renvolia.framework.utils.Log;

public class ScheduleFragment extends ConferenceFragment {

	// Used for debug logging
	static final String TAG = "ScheduleFragment";

	// UI elements
	private ListView lstSchedule;

	/**
	 * Stays null until setProgramFeedAndDay is called; while it is null, displayList does nothing
	 * and the list stays empty.
	 */
	private ProgramFeed programFeed;

	/**
	 * An empty Bundle is attached so that getArguments returns a non-null value in onCreate.
	 */
	static public ScheduleFragment newInstance() {
		ScheduleFragment f = new ScheduleFragment();
		f.setArguments(new Bundle());
		return f;
	}
	
	/**
	 * Only stores the feed and does not redraw anything. Call displayList afterwards if the views
	 * already exist.
	 */
	public void setProgramFeedAndDay(ProgramFeed fd) {
		programFeed = fd;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// If the application instance is missing, onCreate only logs and returns; onCreateView
		// tries to fetch it again.
		rdeApp = ConferenceMainApplication.getInstance();
		if (rdeApp == null) {
			Log.d("app is null");
			return;
		}

		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (rdeApp == null) {
			rdeApp = ConferenceMainApplication.getInstance();
		}

		// Inflate the main view
		rootView = (ViewGroup) inflater.inflate(R.layout.schedule_list_view, container, false);

		// Setup UI elements
		lstSchedule = (ListView) rootView.findViewById(R.id.lstSchedule);
		
		// Display list
		displayList();
		
		return rootView;
	}

	public void displayList() {
		
		Log.d("PROG displayList()");

		// Needs rootView from onCreateView, because the runnable looks up the list inside it.
		if (programFeed != null) {
			Log.d("PROG programFeed != null");
	
			// get UI thread & run the updating of the UI from there				
			Activity activity = getActivity();
			if (activity != null) {
				Log.d("PROG getActivity() != null");
	
				// The adapter, selection and listener are all set inside the runnable, so
				// displayList can be called from any thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
	
						// Get program items
						final ProgrammeItem[] items = programFeed.getItem();
						Log.d("PROG items.length: " + items.length);
						
						// Display list items
						lstSchedule = (ListView) rootView.findViewById(R.id.lstSchedule);
						ScheduleListAdapter adapter = new ScheduleListAdapter(getActivity(), R.id.txtScheduleHeader, items);
						lstSchedule.setAdapter(adapter);
						
						// set initial position of list to item number of current time
						lstSchedule.setSelection(programFeed.getCurrentItemIdx(items));
	
						// setup item click listener
						lstSchedule.setOnItemClickListener(onScheduleItemClickListener);
	
					}
				});
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onRefresh() {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				public void run() {

				}
			});
		}
	}

	/**
	 * The clicked position is used directly as an index into programFeed.getItem(). Details open
	 * only for an item that is not a header, whose type is neither "break" nor "lunch" (case
	 * ignored), and that has a description or at least one speaker. Any exception, such as a null
	 * type or an out-of-range position, is caught and printed, so the click then does nothing.
	 */
	public AdapterView.OnItemClickListener	onScheduleItemClickListener	= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.e("SCHED onScheduleItemClickListener onClick");
			try {
				ProgrammeItem program = programFeed.getItem()[position];
				Log.e("SCHED position: " + position);
				Log.e("SCHED program.title: " + program.title);
				Log.e("SCHED program.position: " + program.position);
				
				if(!program.header && !program.type.equalsIgnoreCase("break") && !program.type.equalsIgnoreCase("lunch") && (program.description != null || (program.speakers != null && program.speakers.length > 0))){					
					Log.e("SCHED onScheduleItemClickListener position = " + position);
					Log.e("SCHED onScheduleItemClickListener programFeed.getItemByDay(day)[position].position = " + programFeed.getItem()[position].position);
					Log.e("SCHED onScheduleItemClickListener programFeed.getItemByPosition(programFeed.getItemByDay(day)[position].position).title = " + programFeed.getItemByPosition(programFeed.getItem()[position].position).title);
					startScheduleDetailsActivity(program);
				}				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * The item's own position field is sent under the "position" extra, not the list row index.
	 */
	protected void startScheduleDetailsActivity(ProgrammeItem item) {
		Intent intent = new Intent(getActivity(), ScheduleDetailsActivity.class);
		intent.putExtra("position", item.position);
		getActivity().startActivity(intent);
	}

}
