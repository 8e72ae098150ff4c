/*
 * Shows the planner as a one-page ViewPager holding a PlannerFragment fed with rdeApp.programFeed,
 * under a toolbar with a purple status bar. The three day buttons only change which one is
 * highlighted through switchButton; they do not change the pager or the fragment. On every resume
 * the fragment array, adapter and pager wiring are rebuilt, and the highlight is set from the
 * pager's current page.
 */
package com.renvolia.conference.base.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvolia.conference.base.R;
import com.renvolia.conference.base.fragment.PlannerFragment;
import com.renvolia.conference.base.widget.NonSwipeableViewPager;
import com.renvolia.framework.utils.Log;

public class PlannerActivity extends ConferenceActivity implements ViewPager.OnPageChangeListener {

    /**
     * Index 0 to 2 match day buttons 1 to 3; the entries are looked up again on every switchButton
     * call.
     */
    private Button[] btnPlannerDay = new Button[3];

    private Toolbar tlbMain;
    private NonSwipeableViewPager vpPlanner;

    private PagerAdapter mPagerAdapter;

    /**
     * One slot per pager page; getCount is 1, so only index 0 is used.
     */
    PlannerFragment[] fragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.planner_page);

        if (app == null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        }

        rdeApp.programFeed.getDays();
        // The date button container is hidden, so the day buttons it presumably holds are not
        // visible.
        findViewById(R.id.lytPlannerDatesContainer).setVisibility(View.GONE);

        tlbMain = (Toolbar)findViewById(R.id.tlbMain);
        initToolbar();
    }

    @Override
    public void onResume() {
        Log.d("onResume()");
        super.onResume();

        updatePlanner();

        // A new empty array on each resume means getItem creates a new PlannerFragment whenever
        // the pager asks for page 0.
        fragment = new PlannerFragment[1];

        vpPlanner = (NonSwipeableViewPager)findViewById(R.id.vpPlanner);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

        vpPlanner.setOnPageChangeListener(this);
        vpPlanner.setAdapter(mPagerAdapter);
        vpPlanner.setOffscreenPageLimit(1);
        // With a single page the current item is 0, so day 1 is highlighted after every resume.
        switchButton(vpPlanner.getCurrentItem());
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initToolbar() {
        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.purple));
        }

        setSupportActionBar(tlbMain);

        ActionBar ab = getSupportActionBar();
        ab.setTitle("");
        ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The button at position is selected with black text and the rest are deselected with white; a
     * position outside 0 to 2 deselects all three.
     */
    public void switchButton(final int position) {

        btnPlannerDay[0] = (Button) findViewById(R.id.btnPlannerDay1);
        btnPlannerDay[1] = (Button) findViewById(R.id.btnPlannerDay2);
        btnPlannerDay[2] = (Button) findViewById(R.id.btnPlannerDay3);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                for (int i = 0; i < btnPlannerDay.length; i++) {

                    if (i == position) {
                        btnPlannerDay[i].setSelected(true);
                        btnPlannerDay[i].setTextColor(getResources().getColor(R.color.black));
                    } else {
                        btnPlannerDay[i].setSelected(false);
                        btnPlannerDay[i].setTextColor(getResources().getColor(R.color.white));
                    }
                }
            }
        });
    }

    /**
     * Each day listener only moves the highlight to its button.
     */
    public void onDay1Listener(View v) {
        Log.d("onDay1Listener()");

        switchButton(0);
    }

    public void onDay2Listener(View v) {
        Log.d("onDay2Listener()");

        switchButton(1);
    }

    public void onDay3Listener(View v) {
        Log.d("onDay3Listener()");

        switchButton(2);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * Serves fragments from the activity's fragment array, creating and feeding one on first
     * request.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Log.e("position: " + position);

            if (fragment[position] == null) {
                fragment[position] = PlannerFragment.newInstance();
                fragment[position].setProgramFeedAndDay(rdeApp.programFeed);
            }

            // onRefresh runs on every getItem call, including right after the fragment is created.
            fragment[position].onRefresh();

            return fragment[position];
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
