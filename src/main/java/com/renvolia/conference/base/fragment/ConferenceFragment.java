/*
 * Base fragment for the conference screens: it fetches the ConferenceMainApplication singleton
 * into rdeApp on create and again on every resume, and drops rdeApp and rootView on destroy.
 * Subclasses inflate rootView in their own onCreateView and override onRefresh, whose base version
 * only posts an empty task to the UI thread.
 */
package com.renvolia.conference.base.fragment;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.framework.utils.Log;

public class ConferenceFragment extends Fragment {

	/**
	 * A tag string to identify the fragment class.
	 */
	static final String TAG = "ConferenceFragment";

	/**
	 * An instance of ConferenceMainApplication app
	 */
	protected ConferenceMainApplication rdeApp;

	/**
	 * 
	 * Root view of the fragment's layout.
	 */
	protected ViewGroup rootView = null;

	public static ConferenceFragment newInstance() {
		ConferenceFragment fragment = new ConferenceFragment();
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
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cleared here, so a subclass that still needs rdeApp while tearing down must use it
		// before calling super.onDestroy.
		rdeApp = null;

		rootView = null;

	}

	@Override
	public void onResume() {
		super.onResume();

		// Fetched again on each resume, so the field holds the singleton even if onCreate found
		// none.
		rdeApp = ConferenceMainApplication.getInstance();

	}

	public void onRefresh() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// implement in sub class
				}
			});
		}
	}

}
