/*
 * Application object for the conference app; onCreate stores the static instance, loads the
 * bundled config and the saved planner, creates the programme and playout feeds and opens the
 * user-info database, and everything else reads these shared fields. The planner is a Settings
 * store keyed by programme id, and conversations are serialized one file per id in the app's files
 * dir. Advert loading and every server post run on their own new threads. The three server calls
 * share one send helper, which writes the settings only after a 200 answer and then always calls
 * exactly one listener method.
 */
package com.renvolia.conference.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.renvolia.conference.base.data.ConversationItem;
import com.renvolia.conference.base.data.DelegatesItem;
import com.renvolia.conference.base.data.ConversationOverviewItem;
import com.renvolia.conference.base.data.PlannerItem;
import com.renvolia.conference.base.data.ProgramFeed;
import com.renvolia.conference.base.data.UserInfoManager;
import com.renvolia.conference.base.listener.SendToServerListener;
import com.renvolia.conference.base.utils.ConferenceAdvertFeed;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.okhttp3.PlayoutFeed;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Comparator;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The conference app: its configuration, feeds, planner, notes, delegates and conversations, and
 * the ratings and drinks registration it sends to the conference server.
 */
public class ConferenceMainApplication extends StreamingApplication {

    /**
     * Type passed to getRandomAdvertByType when picking the current advert.
     */
    private static final String ADVERT_TYPE = "banner";

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static ConferenceMainApplication instance;

    /**
     * Resumed screens minus paused ones, reset to 0 in onCreate; screens must pair activityResumed
     * with activityPaused or isActivityVisible drifts.
     */
    private static int visibleActivities = 0;

    public ProgramFeed programFeed;

    public PlayoutFeed playoutFeed;

    public DelegatesItem[] delegates;

    public ConversationOverviewItem[] conViewItem;

    public int currentStationIdx = -1;

    public long messageRefreshInterval = 30000, conversationRefreshInterval = 10000;

    public UserInfoManager infoManager;

    /**
     * Written from the advert thread in updateAdvertFeed; null when the last pick found no valid
     * banner.
     */
    public JSONObject currentAdvert;

    private final ConferenceAdvertFeed advertFeed = new ConferenceAdvertFeed();

    /**
     * Sessions in the planner, by programme id.
     */
    private final Settings planner = new Settings();

    /**
     * One client shared by every send call.
     */
    private final OkHttpClient client = new OkHttpClient();

    public static ConferenceMainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        visibleActivities = 0;
        FirebaseApp.initializeApp(this);
        // config is an inherited field used right after super.onCreate, so the base must have
        // created it first; send and updateAdvertFeed read their URLs from its "urls" section.
        config.load(this, R.raw.config);
        planner.load(this, "planner");
        programFeed = new ProgramFeed();
        playoutFeed = new PlayoutFeed(new Handler(Looper.getMainLooper()), 0);
        infoManager = new UserInfoManager(this);
        infoManager.openDb();
    }

    public static void activityResumed() {
        visibleActivities++;
    }

    public static void activityPaused() {
        visibleActivities--;
    }

    public static boolean isActivityVisible() {
        return visibleActivities > 0;
    }

    // ----------------------------------
    // Planner
    // ----------------------------------

    public boolean isPlannerAdded(String id) {
        return planner.contains(id);
    }

    /**
     * Stores item.addBeforeFinish under the item id; with save false the change is not saved here,
     * so a caller adding many items can save once at the end.
     */
    public void addPlanner(Context context, PlannerItem item, boolean save) {
        planner.set(item.id, item.addBeforeFinish);
        if (save)
            planner.save();
    }

    /**
     * Unlike addPlanner, removal always saves straight away.
     */
    public void removePlanner(Context context, PlannerItem item) {
        planner.delete(item.id);
        planner.save();
    }

    // ----------------------------------
    // Delegates and conversations
    // ----------------------------------

    /**
     * Returns null when the delegate is not known.
     */
    public String getDelegateNameById(int id) {
        // Linear scan where the first delegate with a matching id wins; null is also returned
        // while delegates is not loaded yet.
        if (delegates != null)
            for (DelegatesItem delegate : delegates)
                if (delegate.id == id)
                    return delegate.name;
        return null;
    }

    /**
     * Orders the delegates by their sort name, ignoring case, which the A-Z sections rely on.
     */
    public void sortDelegateNameAlphabetically() {
        // No-op while delegates is null; Arrays.sort works in place, so every holder of this array
        // sees the new order.
        if (delegates != null)
            Arrays.sort(delegates, new Comparator<DelegatesItem>() {
                @Override
                public int compare(DelegatesItem one, DelegatesItem two) {
                    // Case is ignored, so "abel" sorts before "Baker".
                    return one.sortOrder.compareToIgnoreCase(two.sortOrder);
                }
            });
    }

    /**
     * Saving and loading both go through this name, e.g. id 7 maps to "conversation7" in the
     * private files dir.
     */
    private File conversationFile(Context context, int id) {
        return new File(context.getFilesDir(), "conversation" + id);
    }

    public void saveConversationItem(Context context, ConversationItem item) {
        // Overwrites any earlier copy for the same id; failures are only logged, so the caller
        // cannot tell that a save failed.
        try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(conversationFile(context, item.id)))) {
            os.writeObject(item);
        } catch (Exception e) {
            Log.e("saveConversationItem: " + e.getMessage());
        }
    }

    /**
     * Returns null when no copy of that conversation is kept.
     */
    public ConversationItem loadConversation(Context context, int id) {
        File file = conversationFile(context, id);
        if (!file.exists())
            return null;
        try (ObjectInputStream is = new ObjectInputStream(new FileInputStream(file))) {
            // A wrong type or an unreadable stream is caught below and returns null, the same as a
            // missing file.
            return (ConversationItem) is.readObject();
        } catch (Exception e) {
            Log.e("loadConversation: " + e.getMessage());
            return null;
        }
    }

    // ----------------------------------
    // Adverts
    // ----------------------------------

    /**
     * Reloads the advert feed in the background and makes a valid advert the current one.
     */
    public void updateAdvertFeed() {
        // With no advertUrl configured nothing is loaded and currentAdvert keeps its old value.
        final String url = config.getValue("urls", "advertUrl");
        if (url == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                advertFeed.load(ConferenceMainApplication.this, url);
                JSONObject advert = advertFeed.getRandomAdvertByType(ADVERT_TYPE);
                // A missing or invalid banner clears currentAdvert rather than leaving an older
                // one in place.
                currentAdvert = advert != null && advertFeed.isAdvertValid(advert) ? advert : null;
            }
        }).start();
    }

    // ----------------------------------
    // Sending to the server
    // ----------------------------------

    public void rateSession(String name, int id, final Integer rate, String comment, SendToServerListener listener) {
        // The session id is appended to each key, so every session keeps its own sent flag and
        // rating.
        final String sentKey = Constants.RATING_SENT + id, rateKey = Constants.SESSION_RATING + id;
        send("/api/rating", new FormBody.Builder().add("sessionId", String.valueOf(id)).add("sessionName", name)
                .add("rate", String.valueOf(rate)).add("comment", comment).build(), listener, true, new Runnable() {
            @Override
            public void run() {
                settings.set(sentKey, true);
                // Stored as an int here, whereas rateDay stores its value as a float.
                settings.set(rateKey, (int) rate);
            }
        });
    }

    public void rateDay(final Integer rate, String comment, SendToServerListener listener) {
        send("/api/rateday", new FormBody.Builder().add("rate", String.valueOf(rate)).add("comment", comment).build(),
                listener, true, new Runnable() {
                    @Override
                    public void run() {
                        settings.set("RatingDaySent", true);
                        settings.set("RatingDayValueSent", (float) rate);
                    }
                });
    }

    public void sendDrinksRegistration(String name, String company, String email, SendToServerListener listener) {
        // rating is false, so the listener gets the registration callbacks instead of the rating
        // ones.
        send("/api/drinks", new FormBody.Builder().add("name", name).add("company", company).add("email", email).build(),
                listener, false, new Runnable() {
                    @Override
                    public void run() {
                        settings.set("DrinksRegistrationSent", true);
                    }
                });
    }

    /**
     * Posts the form to the conference server on a worker thread. When it answered 200 the
     * settings record what was sent; either way the listener hears of the rating or registration.
     */
    private void send(final String path, final FormBody form, final SendToServerListener listener,
                      final boolean rating, final Runnable record) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays false for any answer other than exactly 200, including other 2xx codes,
                // and for any exception.
                boolean sent = false;
                try (Response response = client.newCall(new Request.Builder()
                        .url(config.getValue("urls", "apiUrl") + path).post(form).build()).execute()) {
                    sent = response.code() == 200;
                } catch (Exception e) {
                    Log.e(path + ": " + e.getMessage());
                }
                // The record runs and the settings are saved only after a 200, so a failed send
                // leaves the sent flags unset.
                if (sent) {
                    record.run();
                    settings.save();
                }
                // Exactly one listener method runs per send, and it runs on this worker thread
                // rather than the main thread; rating picks the rating pair, otherwise the
                // registration pair is used.
                if (rating && sent)
                    listener.ratingReceived();
                else if (rating)
                    listener.ratingNotSent();
                else if (sent)
                    listener.registrationReceived();
                else
                    listener.registrationNotSent();
            }
        }).start();
    }
}
