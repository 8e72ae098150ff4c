package com.renvolia.framework.controller.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.renvolia.framework.player.StreamingApplication;

import java.util.Observable;
import java.util.Observer;

/**
 * Base of every screen: gives it the application, itself as a context and a main-thread handler,
 * and lets it observe the framework's feeds and player.
 */
public class FrameworkActivity extends AppCompatActivity implements Observer {

    protected StreamingApplication app;

    protected Activity thisActivity;

    protected Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = (StreamingApplication) getApplication();
        thisActivity = this;
        handler = new Handler(Looper.getMainLooper());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}
