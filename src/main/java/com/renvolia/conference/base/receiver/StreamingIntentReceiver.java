/*
 * Turns an audio-becoming-noisy broadcast and media button presses into service start requests.
 * Each request has the package name plus .action.STOP or .action.PLAY as its action and is limited
 * to this package.
 */
package com.renvolia.conference.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

public class StreamingIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			Toast.makeText(context, "Headphones disconnected.", Toast.LENGTH_SHORT).show();
			// ask the streaming service to stop playback
			context.startService(new Intent(context.getPackageName() + ".action.STOP").setPackage(context.getPackageName()));
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
			KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			// Only key-down events are acted on, so a single press does not send two requests.
			if (event.getAction() != KeyEvent.ACTION_DOWN) {
				return;
			}

			switch (event.getKeyCode()) {
			// Play/pause, stop and pause all send STOP, and only the play key sends PLAY.
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				context.startService(new Intent(context.getPackageName() + ".action.STOP").setPackage(context.getPackageName()));
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				context.startService(new Intent(context.getPackageName() + ".action.PLAY").setPackage(context.getPackageName()));
				break;
			}

		}
	}

}
