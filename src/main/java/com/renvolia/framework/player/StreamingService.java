/*
 * Runs the MediaPlayer for the stream that StreamingApplication has chosen, as a foreground
 * service. A PLAY intent releases any earlier player, prepares the chosen URL asynchronously and
 * shows the notification; onPrepared then starts playback and reports PLAYING. Any other intent, a
 * failed setup or a player error releases the player, reports STOPPED and stops the service. Every
 * path shares the one player field, which is released before each new player is made and again on
 * destroy.
 */
package com.renvolia.framework.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;

/**
 * Plays the application's chosen stream with a MediaPlayer, as a foreground service. Intents with
 * the action <package>.action.PLAY start it, any other intent stops it; every change of state is
 * reported to the application.
 */
public class StreamingService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    private MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        StreamingApplication app = (StreamingApplication) getApplication();
        // A null intent takes the stop branch, as does any action other than
        // <package>.action.PLAY, such as the .action.STOP that stopStreaming sends.
        if (intent != null && (getPackageName() + ".action.PLAY").equals(intent.getAction())) {
            play(app);
        } else {
            release();
            app.setPlayerState(PlayerState.STOPPED);
            stopForeground(true);
            stopSelf(startId);
        }
        // If the process is killed, the system does not recreate the service to resume the stream.
        return START_NOT_STICKY;
    }

    private void play(StreamingApplication app) {
        // Releasing first means a second PLAY, sent while a stream is buffering or playing,
        // replaces that player instead of leaving two.
        release();
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setDataSource(app.getStreamUrl());
            // prepareAsync returns at once, and the outcome arrives later through the two
            // listeners set above.
            player.prepareAsync();
            // Reporting BUFFERING here stamps the buffering start again, so the application
            // measures buffer time from this point on.
            app.setPlayerState(PlayerState.BUFFERING);
            showNotification(app);
        } catch (Exception e) {
            // A failure during setup or the notification still releases the half-built player, so
            // none is left behind.
            Log.e("Stream " + app.getStreamUrl() + ": " + e.getMessage());
            release();
            app.setPlayerState(PlayerState.STOPPED);
            stopSelf();
        }
    }

    private void showNotification(StreamingApplication app) {
        // Notification channels exist only from Android O on; startForeground on those versions
        // needs the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, app.appName, NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(app.getStreamName())
                .setContentText(app.getStreamDescription())
                .build());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // This is reached only after prepareAsync succeeds; reporting PLAYING lets the application
        // work out the buffer time.
        mp.start();
        ((StreamingApplication) getApplication()).setPlayerState(PlayerState.PLAYING);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("MediaPlayer error " + what + "/" + extra);
        release();
        ((StreamingApplication) getApplication()).setPlayerState(PlayerState.STOPPED);
        stopForeground(true);
        stopSelf();
        // Returning true marks the error as handled, so MediaPlayer does not also call an
        // OnCompletionListener.
        return true;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only by start intents.
        return null;
    }
}
