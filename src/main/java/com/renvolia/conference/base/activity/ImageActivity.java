package com.renvolia.conference.base.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.bumptech.glide.Glide;
import com.renvolia.conference.base.R;
import com.renvolia.framework.utils.Log;

/**
 * Shows one image from the "url" intent extra, with the "title" extra as the toolbar title.
 */
public class ImageActivity extends WebPageActivity {


    /**
     * Menu resource used for the options menu
     */
    protected int menuResourceId = R.menu.empty_menu;

    // ----------------------------------
    // Activity lifecycle
    // ----------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Always do this!
        super.onCreate(savedInstanceState);

        // Get our specific layout for the activity - see /res/layout/
        setContentView(R.layout.image_page);

        // Check the framework and the app got all set up
        if (app == null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        }

        ImageView imgImage = (ImageView) findViewById(R.id.imgImage);

        String url = getIntent().getStringExtra("url");
        // Check and set the image..
        if (url != null && url.startsWith("http")) {
            // Only values starting with "http" are loaded, which also covers "https". Anything
            // else, including a missing extra, leaves the view empty. The load is bound to the app
            // context rather than to this activity.
            Glide.with(app).load(url).into(imgImage);
        }

        // Add a back button to the toolbar
        ActionBar actionBar = getSupportActionBar();
        // The action bar can be null, depending on the theme, so it is only configured when
        // present.
        if (actionBar != null) {
            // Set the title, hide logos etc
            actionBar.setTitle(getIntent().getStringExtra("title"));
            actionBar.setDisplayUseLogoEnabled(false);
            // Add the back button
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    // ----------------------------------
    // Menu
    // ----------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the options menu from /res/menu/...
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Always do this!
        super.onCreateOptionsMenu(menu);

        // Make sure we don't end up with multiple menus created
        // - e.g. first one from superclass
        menu.clear();

        // Add the menu according to the derived class's menu resource id
        MenuInflater inflater = getMenuInflater();
        // Subclasses can set menuResourceId to get their own items; the default is an empty menu.
        inflater.inflate(menuResourceId, menu);

        return true;
    }

    /**
     * Defines the menu option actions
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar up arrow closes the page rather than navigating to a parent.
            case android.R.id.home:
                // Toolbar back button - exit activity
                finish();
                break;

            default:
                // not handled, so handle in super class
                return super.onOptionsItemSelected(item);
        }

        // handled
        return true;
    }

    // ----------------------------------
    // Buttons
    // ----------------------------------

    /**
     * Android back button - exit activity
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is consumed here and super is never called for it.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
