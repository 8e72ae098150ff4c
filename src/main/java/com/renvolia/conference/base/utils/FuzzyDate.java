package com.renvolia.conference.base.utils;

/**
 *
 * Used to covert a time to a 'Fuzzy' style time. e.g. 3d, 2h and 5m
 *
 */
public class FuzzyDate {

	private static final int MINUTE_MILLIS = 60 * 1000;
	private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
	private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
	private static final int SECOND_MILLIS = 1000;

	/**
	 * Will return how long ago something happened in simplified form
	 */
	public static String getTimeAgo(long time) {
		// Values below 10^12 are treated as epoch seconds and converted to ms.
		if (time<1000000000000L) {
			time*=1000L; //Normalise to ms.
		}
		long now = System.currentTimeMillis();
		// Future or non-positive times give null.
		if (time > now || time <= 0) {
			return null;
		}

		// TODO: localize
		final long diff = now - time;
		if (diff < MINUTE_MILLIS) {
			return "now";
		} else if (diff < HOUR_MILLIS) {
			return diff / MINUTE_MILLIS + "m";
		} else if (diff < 24 * HOUR_MILLIS) {
			// Example: 90 minutes gives "1h".
			return diff / HOUR_MILLIS + "h";
		} else {
			return diff / DAY_MILLIS + "d";
		}
	}

}
