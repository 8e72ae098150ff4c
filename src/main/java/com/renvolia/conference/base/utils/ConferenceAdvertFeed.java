package com.renvolia.conference.base.utils;

import android.content.Context;

import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.okhttp3.AudioFeed;
import com.renvolia.framework.model.okhttp3.JSONFeed;
import com.renvolia.framework.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONFeed implementation that allows fetching Advert data from the AIM advert API.
 */

public class ConferenceAdvertFeed extends JSONFeed implements Observer {

    /**
     * Null until the first successful parse; every lookup returns null before then.
     */
    private JSONArray adUnits = null;
    private AudioFeed audioFeed = new AudioFeed();
    private Settings adSettings = new Settings();
    private int advertCacheResourceId;

    private static final int AIM_ADVERT_CONNECTION_TIMEOUT_MS = 5000;
    private static final int AIM_ADVERT_READ_TIMEOUT_MS = 5000;
    private static final int AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS = 5000;
    private static final int AIM_ADVERT_AUDIO_READ_TIMEOUT_MS = 5000;

    /**
     * In seconds, like the stored display times: 300 s = 5 minutes between two showings of the
     * same advert.
     */
    private static final long DEFAULT_MINIMUM_AD_GAP = 300;
    /**
     * 86,400,000 ms = 24 h; dividing epoch ms by this gives a UTC day number.
     */
    private static final int DAY_MS = 86400000;
    /**
     * Maximum showings of one advert per day unless the advert sets dailyThrottle.
     */
    private static final int DEFAULT_DAILY_THROTTLE = 100;

    public ConferenceAdvertFeed() {
        setConnectTimeout(AIM_ADVERT_CONNECTION_TIMEOUT_MS);
        setReadTimeout(AIM_ADVERT_READ_TIMEOUT_MS);

    }

    @Override
    public void parseData(JSONObject responseJSON) {
        Log.d("parseData()");
        try {
            // If the response has no adUnits, the previous array is kept and observers are
            // notified with it, as on an error.
            adUnits = responseJSON.getJSONArray("adUnits");
            setChanged();
            notifyObservers(adUnits);
        } catch (JSONException e) {
            Log.e("JSONException: " + e.getMessage());
            setChanged();
            notifyObservers(adUnits);
        }
    }

    @Override
    public void handleError(int responseType) {
        // Observers are also notified on error, with the last good array or null, so they always
        // hear that a load ended.
        setChanged();
        notifyObservers(adUnits);
    }

    /**
     * Loads the AIM Advert API with the given URL.
     *
     * @return - always true
     */
    public boolean load(Context context, String url) {
        Log.d("load (" + url + ")");
        // This store keeps per-advert display times and counts between runs.
        adSettings.load(context, "AimAdvertSettings");
        this.context = context;
        setUpdateInterval(-1);
        setMaxLoadErrors(0);
        setCache(context, false);
        setHostType("advertHost");
        setUrl(url);
        Log.d("load()");
        if (!load()) {
            Log.d("load() == false");
        }

        // Returns true whatever load() returned.
        return true;
    }

    /**
     * Use to get a JSON array of adverts by type. Must be called within update()
     *
     * @param type - advert type ID
     * @return a JSON array of adverts or null if the type doesn't match
     */
    public JSONArray getAdvertsByType(String type) {
        if (type != null && adUnits != null) {
            for (int i = 0; i < adUnits.length(); i++) {
                try {
                    // Units without a string "type" are skipped; the first matching unit wins.
                    if (adUnits.getJSONObject(i).getString("type").equals(type))
                        return adUnits.getJSONObject(i).getJSONArray("adverts");
                } catch (JSONException ignore) {
                }
            }

        }
        return null;
    }

    /**
     * Use to get a random advert of the requested type.
     *
     * @param type - advert type ID
     * @return a JSON advert object
     */
    public JSONObject getRandomAdvertByType(String type) {
        if (type != null && adUnits != null) {
            for (int i = 0; i < adUnits.length(); i++) {
                try {
                    if (adUnits.getJSONObject(i).getString("type").equals(type)) {
                        JSONArray unit = adUnits.getJSONObject(i).getJSONArray("adverts");
                        if (unit != null && unit.length() > 0) {
                            // A single advert is returned directly without drawing a random index.
                            if (unit.length() == 1)
                                return unit.getJSONObject(0);
                            else
                                return unit.getJSONObject(new Random().nextInt(unit.length()));
                        }
                    }
                } catch (JSONException ignore) {
                }
            }
        }
        return null;
    }

    /**
     * Use to get a JSON array of adverts by ID. Must be called within update()
     *
     * @param id - advert ID
     * @return a JSON array of adverts or null if the ID doesn't match
     */
    public JSONArray getAdvertsById(String id) {
        if (id != null && adUnits != null) {
            for (int i = 0; i < adUnits.length(); i++) {
                try {
                    // Matches the ad unit's "id", not an individual advert's.
                    if (adUnits.getJSONObject(i).getString("id").equals(id)) {
                        return adUnits.getJSONObject(i).getJSONArray("adverts");
                    }
                } catch (JSONException ignore) {
                }
            }
        }
        return null;
    }

    /**
     * Store the advert's display time
     *
     * @param ad - the JSON advert object
     */
    private void setAdvertDisplayTime(JSONObject ad) {
        if (ad != null) {
            try {
                String adId = ad.getString("id");
                // Stored in epoch seconds, the same unit as minimumAdGap.
                long newTime = System.currentTimeMillis() / 1000L;
                adSettings.set(adId + "LastDisplayTime", newTime);
                adSettings.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Check an ads display time and throttle based upon:
     * 1. Ad start / end dates
     * 2. Minimum ad gap
     * 3. Daily throttling limits
     *
     * @param ad - the ad object to check
     * @return true if the advert is valid to show right now
     */
    public boolean isAdvertValid(JSONObject ad) {
        // Not a pure check: a valid result increments today's count and stamps the display time,
        // so each call that returns true counts as one showing.
        boolean valid = true;

        if (ad != null) {
            try {
                // 'Z' is matched as a literal; the dates are UTC, so they are read in UTC.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date now = new Date();

                try {
                    // Both keys must exist, or the date checks are skipped entirely. A date that
                    // fails to parse ends the date checks, and the gap and throttle checks still
                    // run.
                    String startDateString = ad.getString("startDate");
                    String endDateString = ad.getString("endDate");

                    if (startDateString != null)
                        if (now.before(sdf.parse(startDateString))) valid = false;

                    if (endDateString != null)
                        if (now.after(sdf.parse(endDateString))) valid = false;

                } catch (JSONException | ParseException ignore) {
                }

                if (valid) {
                    try {
                        String adId = ad.getString("id");
                        long minimumGap = DEFAULT_MINIMUM_AD_GAP;
                        if (ad.has("minimumAdGap"))
                            minimumGap = Long.valueOf(ad.getString("minimumAdGap"));
                        // -1 means the advert has never been shown. Example: last shown at 1000
                        // with a gap of 300, it is refused until second 1300.
                        long lastDisplay = adSettings.getLong(adId + "LastDisplayTime");
                        if (lastDisplay != -1) {
                            long seconds = now.getTime() / 1000L;
                            if (seconds < (lastDisplay + minimumGap))
                                valid = false;
                        }

                    } catch (Exception ignore) {
                    }
                }

                if (valid) {
                    try {
                        String adId = ad.getString("id");
                        int dailyThrottle = DEFAULT_DAILY_THROTTLE;
                        if (ad.has("dailyThrottle"))
                            dailyThrottle = Integer.valueOf(ad.getString("dailyThrottle"));
                        long newDisplayCount = 1;
                        long dailyDisplays = adSettings.getInt(adId + "NoOfDisplaysToday");
                        // The day is kept per advert, like its count.
                        long lastDisplayDay = adSettings.getLong(adId + "LastDisplayDay");
                        long today = now.getTime() / DAY_MS;

                        // On a new day, or with no history, counting restarts at 1.
                        if (dailyDisplays != -1 && lastDisplayDay != -1) {
                            if (lastDisplayDay == today) {
                                newDisplayCount = dailyDisplays + 1;
                            }
                        }

                        // With the default of 100, the 100th showing today is allowed and the
                        // 101st is refused.
                        if (newDisplayCount > dailyThrottle)
                            valid = false;
                        else {
                            adSettings.set(adId + "NoOfDisplaysToday", newDisplayCount);
                            adSettings.set(adId + "LastDisplayDay", today);
                            adSettings.save();
                        }

                    } catch (Exception ignore) {
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (valid)
            setAdvertDisplayTime(ad);

        return valid;
    }

    /**
     * Tells the feed to start loading the media defined by the media URL
     */
    public void requestAudio(String url) {
        Log.d("requestAudio(" + url + ")");
        // Stops any earlier audio request before reusing the same feed.
        audioFeed.stopFeed();
        audioFeed.setUrl(url);
        audioFeed.setMaxLoadErrors(0);
        audioFeed.setUpdateInterval(-1);
        audioFeed.setConnectTimeout(AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS);
        audioFeed.setReadTimeout(AIM_ADVERT_AUDIO_READ_TIMEOUT_MS);
        audioFeed.addObserver(this);
        audioFeed.setCache(context, true);
        audioFeed.startFeed();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable == audioFeed) {
            Log.d("observable == audioFeed");
            // Removed after the first callback, so each requestAudio produces exactly one
            // notification.
            audioFeed.deleteObserver(this);
            // A String is the local path of the cached file; anything else is reported to
            // observers as null.
            if (data.getClass() == String.class) {
                String audioFile = (String) data;
                Log.d("Audio path: " + audioFile);
                setChanged();
                notifyObservers(audioFile);
            } else {
                Log.e("Failed to get audio path from cached file...");
                setChanged();
                notifyObservers(null);
            }
        }
    }
}
