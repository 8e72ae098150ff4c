/*
 * Reads a JSON array of social posts from a stream with Gson into socialItems, then notifies
 * observers with that list, or with the JsonSyntaxException when the JSON is malformed. A cached
 * list comes back through onCachedResult and is published the same way, and getResultForCache
 * hands the current list to the cache. getItems returns a separate display list that changes only
 * when updateItems copies socialItems into it.
 */
package com.renvolia.conference.base.data;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.JSONFeed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class ATSocialFeed extends JSONFeed<ArrayList<ATSocialItem>> {

	private Gson gson;

	public ArrayList<ATSocialItem> socialItems;
	public ArrayList<ATSocialItem> socialItemsDisplay = new ArrayList<ATSocialItem>();

	@Override
	public void parseData(InputStream input) {

		gson = new Gson();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					input));
			// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
			// ATSocialItem objects rather than maps.
			Type listType = new TypeToken<ArrayList<ATSocialItem>>() {
			}.getType();
			socialItems = gson.fromJson(reader, listType);
		} catch (JsonSyntaxException e) {
			Crashlytics.log("Class: " + getClass().getSimpleName() + "\nURL: " + url);
			Log.d("JsonSyntaxException: " + e.getMessage());
			Crashlytics.logException(e);
			setChanged();
			notifyObservers(e);
			// Returning here skips the success notification, and socialItems keeps whatever it
			// held before.
			return;
		}
		gson = null;

		setChanged();
		notifyObservers(socialItems);
	}

	@Override
	protected void onCachedResult(ArrayList<ATSocialItem> result) {
		socialItems = result;
		setChanged();
		notifyObservers(socialItems);
	}

	@Override
	protected ArrayList<ATSocialItem> getResultForCache() {
		return socialItems;
	}

	/**
	 * Refills the same list object that getItems returns, so holders of that reference see the new
	 * contents. Before any parse or cached result it leaves the list empty.
	 */
	public void updateItems() {
		socialItemsDisplay.clear();
		if (socialItems != null)
			socialItemsDisplay.addAll(socialItems);
	}

	public ArrayList<ATSocialItem> getItems() {

		return socialItemsDisplay;
	}
}
