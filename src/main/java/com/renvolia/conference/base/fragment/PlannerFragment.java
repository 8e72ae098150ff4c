/*
 * Lists the sessions the user has put in their planner, read from a ProgramFeed handed in through
 * setProgramFeedAndDay. displayList and onRefresh both run on the UI thread, build a
 * ScheduleListAdapter over getInPlannerProgramme, and show the txtNoPlanner message instead of
 * rows when that array is null or empty. Tapping a row opens ScheduleDetailsActivity for real
 * sessions; headers, breaks and lunches open nothing.
 */
package com.renvolia.conference.base.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.activity.ScheduleDetailsActivity;
import com.renvolia.conference.base.data.ProgramFeed;
import com.renvolia.conference.base.data.ProgrammeItem;
import com.renvolia.conference.base.list.ScheduleListAdapter;
import com.renvolia.framework.utils.Log;

public class PlannerFragment extends ConferenceFragment {

	/**
	 * A tag string to identify the fragment class.
	 */
	static final String TAG = "PlannerFragment";

	private TextView txtNoPlanner;

	// an instance of feed
	private ProgramFeed programFeed;
	private ListView lstSchedule;
	private ScheduleListAdapter scheduleAdapter;

	public static PlannerFragment newInstance() {
		PlannerFragment fragment = new PlannerFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only stores the feed; nothing is redrawn here, so displayList or onRefresh must follow if
	 * the view already exists.
	 */
	public void setProgramFeedAndDay(final ProgramFeed ps) {

		this.programFeed = ps;

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rdeApp = ConferenceMainApplication.getInstance();

		if (rdeApp == null) {
			Log.d("app is null");
		} else {
			Bundle args = getArguments();
		}

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		if (rdeApp == null)
			rdeApp = ConferenceMainApplication.getInstance();

		rootView = (ViewGroup) inflater.inflate(R.layout.schedule_list_view,
				container, false);

		lstSchedule = (ListView) rootView.findViewById(R.id.lstSchedule);

		displayList();

		return rootView;
	}

	public void displayList() {
		// Without a feed or an attached activity nothing is drawn, not even the empty message.
		if (programFeed != null && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtNoPlanner = (TextView) rootView
							.findViewById(R.id.txtNoPlanner);
					if (programFeed.getInPlannerProgramme() != null
							&& programFeed.getInPlannerProgramme().length > 0) {
						txtNoPlanner.setVisibility(View.GONE);
						lstSchedule = (ListView) rootView
								.findViewById(R.id.lstSchedule);
						scheduleAdapter = new ScheduleListAdapter(
								getActivity(), R.id.txtScheduleHeader,
								programFeed.getInPlannerProgramme());
						lstSchedule.setAdapter(scheduleAdapter);
						lstSchedule
								.setOnItemClickListener(onScheduleItemClickListener);
					} else {
						txtNoPlanner.setVisibility(View.VISIBLE);
					}
				}
			});

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onResume() {
		Log.d("onResume()");
		super.onResume();
		// Redraws the rows from the adapter's existing array; a changed planner array needs
		// onRefresh, which builds a new adapter.
		if (scheduleAdapter != null) {
			scheduleAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * The click listener for the planner ListView
	 */
	public AdapterView.OnItemClickListener onScheduleItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
				final int position, final long id) {
			Log.e("onScheduleItemClickListener onClick");
			try {
				
				// position is the list row and is looked up in a fresh getInPlannerProgramme
				// array; any exception here, such as an index past its end, is caught and only
				// printed.
				ProgrammeItem pi = programFeed
						.getInPlannerProgramme()[position];
				
				// Headers and items whose type is break or lunch, in any letter case, open
				// nothing.
				if (!pi.header
					&& !pi.type.equalsIgnoreCase("break")
					&& !pi.type.equalsIgnoreCase("lunch")) {
					
					Log.e("onScheduleItemClickListener position = " + position);
					Log.e("onScheduleItemClickListener programFeed.getInPlannerProgrammeByDay(day)[position].position = "
							+ pi.position);
					Log.e("onScheduleItemClickListener programFeed.getItemByPosition(programFeed.getInPlannerProgrammeByDay(day)[position].position).title = "
							+ programFeed.getItemByPosition(pi.position).title);
					startScheduleDetailsActivity(pi);
			
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * A method to start schedule details activity
	 * 
	 * @param presentation the programme item to show
	 * 
	 */
	protected void startScheduleDetailsActivity(final ProgrammeItem presentation) {
		// schedule details
		Intent intent = new Intent(getActivity(),
				ScheduleDetailsActivity.class);
		// The details screen gets pi.position, the value getItemByPosition looks items up by, not
		// the list row, plus a flag that it was opened from the planner.
		intent.putExtra("position", presentation.position);
		intent.putExtra("fromPlanner", true);
		getActivity().startActivity(intent);
	}

	@Override
	public void onRefresh() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (scheduleAdapter != null) {
						scheduleAdapter.notifyDataSetChanged();
					}
					
					lstSchedule = (ListView) rootView
							.findViewById(R.id.lstSchedule);
					// The adapter is rebuilt from the current planner array on every refresh, so
					// added or removed sessions show up; the notify on the old adapter just above
					// is then replaced by this one.
					scheduleAdapter = new ScheduleListAdapter(getActivity(),
							R.id.txtScheduleHeader,
							programFeed.getInPlannerProgramme());
					lstSchedule.setAdapter(scheduleAdapter);
					lstSchedule
							.setOnItemClickListener(onScheduleItemClickListener);
					
					// txtNoPlanner is assigned only in displayList, so that must have run with a
					// feed before onRefresh reaches this line.
					if (programFeed.getInPlannerProgramme() != null
							&& programFeed.getInPlannerProgramme().length > 0) {
						txtNoPlanner.setVisibility(View.GONE);
					} else {
						txtNoPlanner.setVisibility(View.VISIBLE);
					}
					
				}
			});

		}
	}

}
