/*
 * Shows a page with a foreground image over a background image, under a toolbar that has only an
 * up arrow. Glide loads both images from web addresses passed in the launching intent. The up
 * arrow and the back key both just close the screen. If the application framework is not ready,
 * the screen closes at once instead.
 */
package com.renvolia.conference.base.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.renvolia.conference.base.R;
import com.renvolia.framework.utils.Log;

public class AcrasActivity extends WebPageActivity {

    private Toolbar tlbMain;

    protected int menuResourceId = R.menu.empty_menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acras_page);
        // app comes from the parent class; when it is missing or not initialised, no views are set
        // up and the else branch closes the screen.
        if (app != null && app.frameworkInitialised) {

            ImageView imgImage = (ImageView) findViewById(R.id.imgImage);
            ImageView imgBg = (ImageView) findViewById(R.id.imgBackground);

            final String url = getIntent().getStringExtra("url");
            final String bg = getIntent().getStringExtra("background");

            // Each image loads only when its extra is present and begins with http; otherwise its
            // view keeps what the layout gives it.
            if (bg != null && bg.startsWith("http")) {
                Glide.with(app).load(getIntent().getStringExtra("background"))
                        .into(imgBg);
            }

            if (url != null && url.startsWith("http")) {
                Glide.with(app).load(getIntent().getStringExtra("url"))
                        .into(imgImage);
            }

            tlbMain = (Toolbar) findViewById(R.id.tlbMain);

            initToolbar();

        } else {
            // The framework is not initialised, which means the app crashed; close instead.
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
        }
    }

    private void initToolbar() {
        // The status bar colour can only be set from API 21, so older devices keep the default
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.sick_green));
        }

        setSupportActionBar(tlbMain);

        // This returns the toolbar just installed, which is why setSupportActionBar has to come
        // first.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }


    //////
    //
    // OPTIONS MENU
    //
    //////


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Clearing drops whatever the parent added, so the menu holds only the items from
        // menuResourceId, which is an empty menu unless a subclass changes it.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuResourceId, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
