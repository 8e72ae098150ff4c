package com.renvolia.conference.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.renvolia.conference.base.activity.ConferenceIntroActivity;
import com.renvolia.conference.base.activity.MainActivity;
import com.renvolia.conference.base.receiver.StreamingIntentReceiver;
import com.renvolia.conference.base.service.ConferenceStreamingService;
import com.renvolia.conference.base.service.RadioAliveMsgService;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private static final String LIVE = "http://localhost:8080/streams/live.wav", LOUNGE = "http://localhost:8080/streams/lounge.wav";

    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3_600_000, 500));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOUNGE), new ShadowMediaPlayer.MediaInfo(3_600_000, 500));
        home = TestApp.launch(null);
    }

    private static ConferenceMainApplication app() {
        return ConferenceMainApplication.getInstance();
    }

    /**
     * The host's part: the service the app asked for runs the intent it was sent.
     */
    private static void runService() throws InterruptedException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ConferenceStreamingService.class, intent).create().startCommand(0, 1);
    }

    private ImageButton playButton(int station) {
        ViewPager pager = home.findViewById(R.id.vpHomeStations);
        return pager.getChildAt(station).findViewById(R.id.btnPlayStop);
    }

    private static int image(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playBuffersThenPlaysSwitchesStationAndStops() throws Exception {
        ImageButton live = playButton(0);
        assertEquals(R.drawable.play_button, image(live));
        live.performClick();
        assertEquals(PlayerState.BUFFERING, app().getPlayerState());
        assertEquals(R.drawable.blank_button, image(live));
        assertEquals(View.VISIBLE, ((View) live.getParent()).findViewById(R.id.prgBuffering).getVisibility());
        runService();
        TestApp.waitFor(() -> app().isPlaying());
        assertEquals(R.drawable.pause_button, image(live));
        assertEquals(LIVE, app().getStreamUrl());

        playButton(1).performClick();
        runService();
        runService();
        TestApp.waitFor(() -> app().isPlaying() && LOUNGE.equals(app().getStreamUrl()));
        assertEquals(1, app().currentStationIdx);

        playButton(1).performClick();
        runService();
        assertEquals(PlayerState.STOPPED, app().getPlayerState());
    }

    @Test
    public void streamThatFailsToOpenReturnsToStopped() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("no stream"));
        ImageButton live = playButton(0);
        live.performClick();
        runService();
        assertEquals(PlayerState.STOPPED, app().getPlayerState());
        TestApp.waitFor(() -> image(live) == R.drawable.play_button);
    }

    private void back(int button) {
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.exit_title_text), shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backAsksToExitMinimiseOrStay() throws Exception {
        back(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());
        back(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(home.isFinishing());

        home = TestApp.launch(null);
        playButton(0).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        back(DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        assertFalse(app().frameworkInitialised);
        assertEquals(app().getPackageName() + ".action.STOP",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void reopenedHomeShowsThePlayingStateOnlyOnThePlayingStation() throws Exception {
        playButton(1).performClick();
        runService();
        TestApp.waitFor(() -> app().isPlaying());
        back(DialogInterface.BUTTON_NEUTRAL);

        home = TestApp.launch(null);
        assertEquals(R.drawable.play_button, image(playButton(0)));
        assertEquals(R.drawable.pause_button, image(playButton(1)));
    }

    @Test
    public void homeScreenRebuiltAsTheDeviceTurnsPlaysOnAndTellsNoClosedStationPage() throws Exception {
        playButton(0).performClick();
        runService();
        TestApp.waitFor(() -> app().isPlaying());
        home.recreate(); // as when the device turns
        shadowOf(Looper.getMainLooper()).idle();
        new StreamingIntentReceiver().onReceive(app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
        runService();
        assertEquals(PlayerState.STOPPED, app().getPlayerState());

        for (Activity rebuilt : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
            if (rebuilt instanceof MainActivity)
                home = (MainActivity) rebuilt;
        assertEquals("Conference Lounge", ((TextView) ((View) playButton(1).getParent().getParent()).findViewById(R.id.txtStationName)).getText().toString());
        playButton(1).performClick();
        runService();
        TestApp.waitFor(() -> app().isPlaying() && LOUNGE.equals(app().getStreamUrl()));
    }

    @Test
    public void headphonesAndMediaKeysStopAndPlayTheStream() throws Exception {
        playButton(0).performClick();
        runService();
        TestApp.waitFor(() -> app().isPlaying());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        TestApp.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        runService();
        assertEquals(PlayerState.STOPPED, app().getPlayerState());

        new StreamingIntentReceiver().onReceive(app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        runService();
        TestApp.waitFor(() -> app().isPlaying());
        new StreamingIntentReceiver().onReceive(app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        runService();
        assertEquals(PlayerState.STOPPED, app().getPlayerState());
    }

    @Test
    public void pushMessageBecomesANotificationOpeningTheAppOrTheLauncher() throws Exception {
        Bundle message = new Bundle();
        message.putString("gcm.notification.e", "1");
        message.putString("gcm.notification.title", "Room change");
        message.putString("gcm.notification.body", "The panel moves to Room B");
        RadioAliveMsgService service = Robolectric.buildService(RadioAliveMsgService.class).create().get();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(new RemoteMessage(message));
        Notification visible = shadowOf(notifications).getNotification(0);
        assertEquals("Room change", shadowOf(visible).getContentTitle().toString());
        assertEquals("The panel moves to Room B", shadowOf(visible).getContentText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(visible.contentIntent).getSavedIntent().getComponent().getClassName());

        ConferenceMainApplication.activityPaused();
        service.onMessageReceived(new RemoteMessage(message));
        Intent hidden = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(ConferenceIntroActivity.class.getName(), hidden.getComponent().getClassName());
        assertEquals("Room change", hidden.getStringExtra("title"));
    }
}
