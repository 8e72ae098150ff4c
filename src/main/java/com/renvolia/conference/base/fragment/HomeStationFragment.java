/*
 * Shows one station row with a play button, a buffering indicator and the station name, and keeps
 * that row in step with the player. The fragment observes rdeApp.monitor from onCreate to
 * onDestroy; update ignores every notification unless this row's idx equals the app's
 * currentStationIdx, then redraws the button on the UI thread. setStation may run before or after
 * the view exists: it stores the station data and showStation binds it whenever rootView is set,
 * which onCreateView also triggers. The button's tag carries idx as text, so one shared click
 * listener can tell the rows apart.
 */
package com.renvolia.conference.base.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

public class HomeStationFragment extends ConferenceFragment implements Observer {

	protected String name;
	protected String stationId;
	/**
	 * Row index, compared with rdeApp.currentStationIdx to decide whether this row reflects the
	 * player.
	 */
	protected int idx;
	protected View.OnClickListener onPlayButtonClickListener;
	
	View prgBuffering;
	ImageButton btnPlayStop;
	TextView txtStationName;

	public static HomeStationFragment newInstance() {
		HomeStationFragment fragment = new HomeStationFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rdeApp = ConferenceMainApplication.getInstance();

		if (rdeApp == null) {
			Log.d("app is null");
		} else {
			Bundle args = getArguments();

			// The fragment is added as a monitor observer in onCreate and removed in onDestroy.
			rdeApp.monitor.addObserver(this);

		}

	}

	public void setStation(final int idx, final String stationId, final String name,
			final View.OnClickListener onPlayButtonClickListener) {
		this.idx = idx;
		this.stationId = stationId;
		this.name = name;
		this.onPlayButtonClickListener = onPlayButtonClickListener;

		showStation();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		if (rdeApp == null)
			rdeApp = ConferenceMainApplication.getInstance();

		rootView = (ViewGroup) inflater.inflate(R.layout.home_stations,
				container, false);

		showStation();

		return rootView;
	}

	public void showStation() {
		
		if (rootView != null) {
			
			btnPlayStop = (ImageButton) rootView.findViewById(R.id.btnPlayStop);
			// The listener is bound only once both the view and a listener exist; whichever of
			// setStation or onCreateView runs last completes the binding.
			if (btnPlayStop != null && onPlayButtonClickListener != null) {
				// Tag is idx as a string, e.g. idx 2 gives "2", for the shared listener to read
				// back.
				btnPlayStop.setTag(idx + "");
				btnPlayStop.setOnClickListener(onPlayButtonClickListener);
			}
			
			prgBuffering = (View) rootView.findViewById(R.id.prgBuffering);

			txtStationName = (TextView) rootView.findViewById(R.id.txtStationName);
			if (txtStationName != null && name != null) {
				txtStationName.setText(name);
			}

		}
		
		// The initial state hides the progress view with GONE, while update uses INVISIBLE. Only
		// the current station's row shows the player's state; the others show play.
		if (rdeApp != null && rdeApp.getPlayerState() != null) {
			// Example: with currentStationIdx 1 and the player BUFFERING, row 1 shows the blank
			// button and the spinner, while row 0 is treated as STOPPED and shows play.
			PlayerState playerState = rdeApp.currentStationIdx == idx ? rdeApp.getPlayerState() : PlayerState.STOPPED;
			// set our initial ui
			if (prgBuffering != null && btnPlayStop != null) {
				if (playerState == PlayerState.STOPPED) {
					btnPlayStop.setImageResource(R.drawable.play_button);
					btnPlayStop.setContentDescription(getString(R.string.talkback_play_button));
					prgBuffering.setVisibility(View.GONE);
				} else if (playerState == PlayerState.BUFFERING) {
					btnPlayStop.setImageResource(R.drawable.blank_button);
					btnPlayStop.setContentDescription(getString(R.string.talkback_buffering_button));
					prgBuffering.setVisibility(View.VISIBLE);
				} else if (playerState == PlayerState.PLAYING) {
					btnPlayStop.setImageResource(R.drawable.pause_button);
					btnPlayStop.setContentDescription(getString(R.string.talkback_pause_button));
					prgBuffering.setVisibility(View.GONE);
				}
			}

		}

	}

	@Override
	public void onDestroy() {
		// Removed before the base class drops rdeApp, so no later player state reaches this
		// fragment.
		rdeApp.monitor.deleteObserver(this);
		super.onDestroy();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void update(final Observable observable, final Object data) {
		// Notifications for other stations are dropped here, so only the current row changes; the
		// other rows keep what showStation drew.
		if (rdeApp.currentStationIdx != idx)
			return;
		if (observable == rdeApp.monitor) {
			if (data != null) {
				// Only PlayerState payloads are handled; any other data from the monitor is
				// ignored.
				if (data.getClass() == StreamingApplication.PlayerState.class) {
					final PlayerState playerState = (PlayerState) data;

					// Views are changed only on the UI thread because the state arrives from a
					// background thread; if the activity or views are gone the state is dropped,
					// and a later showStation reads the current state again.
					if (getActivity() != null && prgBuffering != null && btnPlayStop != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// ui state based on state passed in from
								// bkgd
								// thread
								if (playerState == PlayerState.STOPPED) {
									btnPlayStop.setImageResource(R.drawable.play_button);
									btnPlayStop.setContentDescription(getString(R.string.talkback_play_button));
									prgBuffering.setVisibility(View.INVISIBLE);
								} else if (playerState == PlayerState.BUFFERING) {
									btnPlayStop.setImageResource(R.drawable.blank_button);
									btnPlayStop.setContentDescription(getString(R.string.talkback_buffering_button));
									prgBuffering.setVisibility(View.VISIBLE);
								} else if (playerState == PlayerState.PLAYING) {
									btnPlayStop.setImageResource(R.drawable.pause_button);
									btnPlayStop.setContentDescription(getString(R.string.talkback_pause_button));
									prgBuffering.setVisibility(View.INVISIBLE);
									// On PLAYING the feed's buffer time is set from the app's
									// current buffer time.
									rdeApp.playoutFeed.setBufferTime(rdeApp.getBufferTime());

								}

							}
						});

					}

				}
			}
		}
	}
}
