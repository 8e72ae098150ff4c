/*
 * Base screen for the conference screens: it reports each resume and pause to the application,
 * shows a tappable advert, marks programme items that are in the planner, and provides a helper
 * that sizes a ListView to its full content. onCreate fetches the application instance first,
 * because updatePlanner and updateAdvert read feeds from it. addImg is never set here, so the
 * advert code only runs once a subclass assigns it. The click handlers here only log.
 */
package com.renvolia.conference.base.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.ProgrammeItem;
import com.renvolia.framework.controller.activity.FrameworkActivity;
import com.renvolia.framework.utils.Log;

import org.json.JSONException;

public class ConferenceActivity extends FrameworkActivity {

    protected ConferenceMainApplication rdeApp;

    protected ImageView addImg;

    protected static final String ADVERT_IMG_URL = "imageUrl";
    private static final String ADVERT_LINK_URL = "linkUrl";

    protected String addLinkUrl;

    protected int menuResourceId = R.menu.empty_menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // rdeApp has to be set before updatePlanner, which returns early while it is null.
        rdeApp = ConferenceMainApplication.getInstance();

        updatePlanner();
        // Use dark status bar icons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light status bar flag is ORed into the current flags, so other system UI flags
            // on the decor view are kept; the flag exists from API 23.
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        // These settings flags are written on every creation of any screen built on this class,
        // and writing is skipped when settings is null.
        if(app.settings != null){
            app.settings.set("appStarted", true);
            app.settings.set("newMessageDialogEnabled", true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ConferenceMainApplication.activityResumed();
        // Only a screen that shows the advert refreshes it, since a refresh counts a showing.
        if (addImg != null)
            updateAdvert();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConferenceMainApplication.activityPaused();
    }

    protected void updateAdvert() {
        Log.d("AD updateAdvert()");

        // Without an advert nothing is shown, but the advert feed is still refreshed.
        if (rdeApp.currentAdvert != null && addImg != null) {

            String advertImgUrl = null;

            // getString throws JSONException when a key is absent. If imageUrl is the missing key,
            // advertImgUrl stays null and the finally block returns, which also skips the feed
            // refresh at the end. If only linkUrl is missing, the image still loads and addLinkUrl
            // keeps its previous value.
            try {
                advertImgUrl = rdeApp.currentAdvert.getString(ADVERT_IMG_URL);
                addLinkUrl = rdeApp.currentAdvert.getString(ADVERT_LINK_URL);
                Log.d("AD advertImgUrl: " + advertImgUrl);
                Log.d("AD addLinkUrl: " + addLinkUrl);


            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (advertImgUrl == null) return;
            }

            // Only addresses beginning with http reach Glide; any other value leaves the current
            // image and click listener as they were.
            if (advertImgUrl != null && advertImgUrl.startsWith("http")) {
                Glide.with(this).load(advertImgUrl).into(addImg);

                // The listener reads addLinkUrl when the advert is tapped, so it opens the link
                // stored by the latest refresh.
                addImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleAdvertClick();
                    }
                });
            }
        }

        rdeApp.updateAdvertFeed();
    }

    /**
     * Opens the advert's link in the app's browser.
     */
    protected void handleAdvertClick() {
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtra("title", "");
        intent.putExtra("url", addLinkUrl);
        startActivity(intent);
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
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuResourceId, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // The share menu item calls the same handler as a share button and passes null because no
        // view was clicked, so a share handler must not rely on its view argument.
        if (id == R.id.menShare) {
            onShareButtonClick(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onShareButtonClick(View v) {
        Log.d("onShareButtonClick()");
    }

    public void onHeaderBackButtonListener(View v) {
        Log.d("onHeaderBackButtonListener()");
    }

    public void onHomeTwitterButtonClick(View v) {
        Log.d("onHomeTwitterButtonClick()");
    }

    /**
     * Sets the list's height to the sum of its row heights plus its dividers, so the ListView
     * shows every row at full height. For example, three rows of 100 px with a 2 px divider give
     * 300 + 2 × 2 = 304 px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;

        // The list's current width is kept but marked UNSPECIFIED, so each row measures to its
        // natural size.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view goes back in as the convert view, so the adapter may reuse one
            // view to measure every row.
            listItem = listAdapter.getView(i, listItem, listView);
            // Give the first item layout params so it can be measured.
            if (i == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // max(count - 1, 0) counts the gaps between rows and keeps the divider term at 0 for an
        // empty adapter, which then gets a height of 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }


    public void updatePlanner() {
        // When any of these is missing, including the playout feed, which is not read further
        // here, every item keeps its current inPlanner flag.
        if (rdeApp == null || rdeApp.playoutFeed == null || rdeApp.programFeed == null || rdeApp.programFeed.getProgrammeItemList() == null) {
            return;
        }

        // Each item's flag is recomputed from isPlannerAdded, so items taken out of the planner
        // are cleared too; null items and items without an id are skipped.
        for (ProgrammeItem programmeItem : rdeApp.programFeed.getProgrammeItemList()) {
            if (programmeItem != null && programmeItem.id != null) {
                if (rdeApp.isPlannerAdded(programmeItem.id)) {
                    Log.e("item in planner = " + programmeItem.title);
                    programmeItem.inPlanner = true;
                } else {
                    programmeItem.inPlanner = false;
                }
            }
        }
    }
}
