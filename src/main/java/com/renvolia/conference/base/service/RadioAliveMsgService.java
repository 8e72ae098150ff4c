/*
 * Turns each incoming Firebase message into a system notification. onMessageReceived takes the
 * title and body from the message's notification part and passes them to sendNotification.
 * sendNotification builds an intent to MainActivity or ConferenceIntroActivity, depending on
 * whether the application reports a visible activity, and passes the title and message as extras.
 * It then posts the notification on the default channel, creating that channel first on Android O
 * and later.
 */
package com.renvolia.conference.base.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.activity.ConferenceIntroActivity;
import com.renvolia.conference.base.activity.MainActivity;

public class RadioAliveMsgService extends FirebaseMessagingService {

    private static final String TAG = "RadioAppMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Both stay null when the message has no notification part, as in a data-only message, and
        // the notification is then posted with no title or text.
        String title = null;
        String message = null;
        if (remoteMessage.getNotification() != null) {
            if (remoteMessage.getNotification().getTitle() != null) {
                title = remoteMessage.getNotification().getTitle();
            }
            if (remoteMessage.getNotification().getBody() != null) {
                message = remoteMessage.getNotification().getBody();
            }
        }

        sendNotification(title, message);
    }

    private void sendNotification(String title, String message) {

        Intent intent;
        if (ConferenceMainApplication.getInstance().isActivityVisible()) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, ConferenceIntroActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        // The tap launches the chosen activity in a new task with the old task cleared, so it
        // starts afresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.status)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists leaves that channel in place, so this can
            // run on every message. The ID is the same one given to the builder above.
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // With the fixed ID 0, each new message replaces the notification still shown from the
        // previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
