package com.renvolia.framework.player;

import android.content.Intent;

import com.renvolia.framework.controller.MainApplication;

import java.util.Observable;

/**
 * Application that plays one live or on-demand stream at a time through the app's
 * StreamingService, and tells the monitor's observers of every PlayerState change.
 */
public class StreamingApplication extends MainApplication {

    public enum PlayerState {
        STOPPED, BUFFERING, PLAYING
    }

    /**
     * Notifies its observers with the new PlayerState, from whichever thread the change happens.
     */
    public static class Monitor extends Observable {
        public void publish(Object data) {
            setChanged();
            notifyObservers(data);
        }
    }

    public Monitor monitor = new Monitor();

    private volatile PlayerState playerState = PlayerState.STOPPED;

    private String streamName, streamDescription, highQualityUrl, lowQualityUrl;

    private boolean highQuality = true, onDemand = false;

    private long bufferingSince = 0, bufferTime = 0;

    /**
     * Chooses the stream that startStreaming plays.
     */
    public void initStream(String name, String description, String highQualityUrl,
                           String lowQualityUrl, boolean highQuality, boolean onDemand) {
        this.streamName = name;
        this.streamDescription = description;
        this.highQualityUrl = highQualityUrl;
        this.lowQualityUrl = lowQualityUrl;
        this.highQuality = highQuality;
        this.onDemand = onDemand;
    }

    /**
     * The chosen quality, or the other one when that is missing.
     */
    public String getStreamUrl() {
        return (highQuality && highQualityUrl != null) || lowQualityUrl == null ? highQualityUrl : lowQualityUrl;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getStreamDescription() {
        return streamDescription;
    }

    public void startStreaming() {
        setPlayerState(PlayerState.BUFFERING);
        startService(serviceIntent(".action.PLAY"));
    }

    public void stopStreaming() {
        startService(serviceIntent(".action.STOP"));
        setPlayerState(PlayerState.STOPPED);
    }

    private Intent serviceIntent(String action) {
        return new Intent(getPackageName() + action).setPackage(getPackageName());
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.PLAYING;
    }

    /**
     * Called by the service; the time from BUFFERING to PLAYING becomes the buffer time.
     */
    public void setPlayerState(PlayerState state) {
        if (state == PlayerState.BUFFERING)
            bufferingSince = System.currentTimeMillis();
        else if (state == PlayerState.PLAYING && bufferingSince > 0)
            bufferTime = System.currentTimeMillis() - bufferingSince;
        playerState = state;
        monitor.publish(state);
    }

    /**
     * Milliseconds the last stream took from start to playing.
     */
    public long getBufferTime() {
        return bufferTime;
    }

    /**
     * True while an on-demand stream is chosen but not playing.
     */
    public boolean isOnDemandPaused() {
        return onDemand && getStreamUrl() != null && !isPlaying();
    }

    public void stopOnDemand() {
        onDemand = false;
        stopStreaming();
    }

    @Override
    public void exit() {
        stopStreaming();
        super.exit();
    }
}
