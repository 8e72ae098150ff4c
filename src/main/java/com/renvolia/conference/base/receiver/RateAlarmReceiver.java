/*
 * Handles a broadcast that carries a session id, title and position. It marks rating for that
 * session as open in the app settings, saves them, and posts a notification. Tapping the
 * notification relaunches the app's launch activity with extras that ask it to rate the session.
 * onReceive stores the context in ctx before calling createNotification, which depends on it.
 */
package com.renvolia.conference.base.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;

public class RateAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "RateAlarmReceiver";

	/**
	 * A single fixed id, so each new reminder replaces the one shown before.
	 */
	private static final int CONFERENCE_REMINDER_NOTIFICATION_ID = 12345;
	protected ConferenceMainApplication rdeApp;

	private NotificationManager notificationManager;
	private Intent notificationIntent;
	private PendingIntent contentIntent;
	private Context ctx;

	@Override
	public void onReceive(Context context, Intent intent) {
		rdeApp = ConferenceMainApplication.getInstance();

		Log.d(TAG, "Conference Rating reminder activated");
		ctx = context;

		String id = intent.getExtras().getString("id");
		String title = intent.getExtras().getString("title");
		int position = intent.getExtras().getInt("position");

		Log.e(TAG, "id: " + id);
		Log.e(TAG, "title: " + title);
// The settings key is the prefix plus the session id, for example id 42 gives RatingSessionOpen42.
rdeApp.settings.set("RatingSessionOpen"  + id, true);
		
		rdeApp.settings.save();

		// A missing title falls back to the app name.
		createNotification(CONFERENCE_REMINDER_NOTIFICATION_ID, title == null ? context.getString(R.string.app_name) : title,
				"You can now rate this session", position);

	}

	@SuppressLint("NewApi")
	private void createNotification(int notificationId, String title, String text, int position) {
		notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app is showing before posting the new one.
		notificationManager.cancelAll();
		notificationIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());

		notificationIntent.putExtra("rateSession", true);
		notificationIntent.putExtra("title", title);
		notificationIntent.putExtra("id", notificationId);
		notificationIntent.putExtra("position", position);

		// A new task is needed because a receiver has no activity task, and clearing the task
		// makes the launch activity start fresh with these extras.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// with the latest ones.
		contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		long when = System.currentTimeMillis();
		Notification.Builder builder = new Notification.Builder(ctx);
		builder.setContentIntent(contentIntent);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setSmallIcon(R.drawable.status);
		builder.setTicker(title);
		builder.setWhen(when);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		builder.setAutoCancel(true);
		builder.setOngoing(false);
		// From Android O onward a notification needs a channel, so the channel is created, named
		// after the title, and assigned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId("my_channel_01");
			NotificationChannel channel = new NotificationChannel("my_channel_01", title,
					NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);

		}
		notificationManager.notify(notificationId, builder.build());

	}

}
