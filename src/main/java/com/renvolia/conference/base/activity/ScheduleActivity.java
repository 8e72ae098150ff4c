/*
 * Shows the conference schedule as a single page holding one ScheduleFragment inside a pager whose
 * swiping is turned off. onCreate builds the pager, adapter and toolbar only when the framework
 * reports itself initialised, and otherwise finishes at once. The adapter creates the fragment
 * lazily into the fragment array and hands it the application's programme feed. The day listeners
 * move the pager without animation, and back simply finishes.
 */
package com.renvolia.conference.base.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvolia.conference.base.R;
import com.renvolia.conference.base.fragment.ScheduleFragment;
import com.renvolia.conference.base.widget.NonSwipeableViewPager;
import com.renvolia.framework.utils.Log;

public class ScheduleActivity extends ConferenceActivity implements ViewPager.OnPageChangeListener {

    /**
     * Page indices that the three day listeners pass to setCurrentItem.
     */
    private static final int DAY_ONE = 0;
    private static final int DAY_TWO = 1;
    private static final int DAY_THREE = 2;

    private PagerAdapter mPagerAdapter;

    private NonSwipeableViewPager vpSchedule;

    /**
     * Cache of created pages, indexed by pager position; its length of one matches getCount, so
     * getItem only fills slot 0.
     */
    ScheduleFragment fragment[];

    private Toolbar tlbMain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_page);
        // app and frameworkInitialised come from ConferenceActivity; when they are not ready no
        // views are looked up and the activity closes, leaving vpSchedule null.
        if (app != null && app.frameworkInitialised) {

            fragment = new ScheduleFragment[1];

            vpSchedule = (NonSwipeableViewPager) findViewById(R.id.vpSchedule);

            mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

            // Paging is disabled so the page can change only through setCurrentItem calls.
            vpSchedule.setOnPageChangeListener(this);
            vpSchedule.setAdapter(mPagerAdapter);
            vpSchedule.setPagingEnabled(false);

            // The date bar and its backing view are hidden, so the day buttons in the layout are
            // not shown.
            findViewById(R.id.vieDatesBack).setVisibility(View.GONE);
            findViewById(R.id.lytScheduleDatesContainer).setVisibility(View.GONE);

            tlbMain = (Toolbar) findViewById(R.id.tlbMain);
            // tlbMain must be assigned before initToolbar, which passes it to setSupportActionBar.
            initToolbar();
        } else {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initToolbar() {
        // setStatusBarColor exists only from Lollipop on, and it takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.sick_green));
        }

        setSupportActionBar(tlbMain);
        ActionBar ab = getSupportActionBar();
        ab.setTitle("");
        ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The null check covers the case where onCreate finished early without building the pager.
     */
    public void onDay1Listener(View v) {
        Log.d("onDay1Listener()");
        if (vpSchedule != null) {
            vpSchedule.setCurrentItem(DAY_ONE, false);
        }
    }

    public void onDay2Listener(View v) {
        Log.d("onDay2Listener()");
        if (vpSchedule != null) {
            vpSchedule.setCurrentItem(DAY_TWO, false);
        }
    }

    public void onDay3Listener(View v) {
        Log.d("onDay3Listener()");
        if (vpSchedule != null) {
            vpSchedule.setCurrentItem(DAY_THREE, false);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of running the default back handling.
        finish();
    }

    /**
     * FragmentStatePagerAdapter calls getItem when it needs a page; the array keeps the instance,
     * so a repeated request for the same position returns the same fragment.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // create the page's fragment the first time it is requested
            if (fragment[position] == null) {
                fragment[position] = ScheduleFragment.newInstance();
                fragment[position].setProgramFeedAndDay(rdeApp.programFeed);
            }
            return fragment[position];
        }

        @Override
        public int getCount() {
            return 1;
        }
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

}
