/*
 * An activity that pages through the weekly schedule with a ViewPager, one SchedulePage per day
 * built by create(position). The page count comes from RTL1025.weeklySchedule when the activity is
 * created, so that array must already be loaded. The pager adapter only reports that count and
 * builds fragments when the pager asks for them.
 */
package com.google.rtl.player.demo;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;

public class ScheduleView extends FragmentActivity {
    /**
     * Static: it starts at 7 and every onCreate overwrites it with the schedule length.
     */
    private static int NUM_PAGES = 7;

    public JSONArray weeklySchedule;

    // The pager widget, which handles animation and allows swiping horizontally to access previous
    // and next days.
    private ViewPager pager;

    // The pager adapter, which provides the pages to the view pager widget.
    private PagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setAdapter, so the pager reads the right count the first time.
        NUM_PAGES = RTL1025.weeklySchedule.length();

        setContentView(R.layout.schedule_view);

        // Instantiate a ViewPager and a PagerAdapter.
        pager = findViewById(R.id.pager);
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Refresh the options menu when the page changes.
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * FragmentStatePagerAdapter destroys fragments that leave the screen and keeps only their
     * saved state, so create is called again when a page comes back.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return SchedulePage.create(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
