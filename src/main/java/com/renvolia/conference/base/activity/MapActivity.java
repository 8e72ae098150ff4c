/*
 * Displays one image, given by the "url" intent extra, in a zoomable view under a toolbar. The
 * toolbar's up arrow and the back key both close the screen. The image is loaded only when the
 * address starts with "http"; otherwise the view stays empty.
 */
package com.renvolia.conference.base.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.otaliastudios.zoom.ZoomImageView;
import com.renvolia.conference.base.R;
import com.renvolia.framework.utils.Log;

public class MapActivity extends WebPageActivity {

    private ProgressBar prgLoading;

    private Toolbar tlbMain;

    /**
     * Read in onCreateOptionsMenu, which inflates this resource in place of any items the
     * superclass added.
     */
    protected int menuResourceId = R.menu.empty_menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_page);

        // When the framework is not initialised, the activity finishes before loading the image or
        // setting up the toolbar.
        if (app == null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
        } else {
            ZoomImageView imgImage = (ZoomImageView) this.findViewById(R.id.imgImage);
            final Intent intent = this.getIntent();
            String url = intent.getStringExtra("url");
            if(url != null && url.startsWith("http"))
                Glide.with(this.app).load(url).into(imgImage);
            // show toolbar
            tlbMain = (Toolbar) findViewById(R.id.tlbMain);
            initToolbar();
        }
    }

    private void initToolbar() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Setting the status bar colour requires API 21 or later.
            window.setStatusBarColor(getResources().getColor(R.color.pale_teal));
        }

        setSupportActionBar(tlbMain);
        ActionBar ab = getSupportActionBar();
        ab.setTitle("");
        // The up arrow reports android.R.id.home, which onOptionsItemSelected handles by
        // finishing.
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Clearing the menu drops whatever the superclass just added, leaving only
        // menuResourceId's items.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuResourceId, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen directly instead of passing the key to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
