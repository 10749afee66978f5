/*
 * Shows three summary pages, for the latest, day and week perspectives, in a pager with sliding
 * tabs. When ElnoVikApplication.isHebrewApp() is true, titles and pages are reversed and the pager
 * opens on index 2, which then holds Latest. Each page selection maps the pager index back to a
 * logical position, records the perspective and logs an analytics event, and onPause saves the
 * last recorded perspective to shared preferences. On the first creation ever, a locale picker may
 * be overlaid.
 */
package com.elnovik.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.SlidingTabLayout;

public class PerspectivesFragment extends Fragment {

    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mPager;
    private PagerAdapter mAdapter;
    /**
     * Perspective of the last selected page; it stays 0 until a page is selected, and onPause
     * saves whatever it holds.
     */
    private int mPerspective;
    private boolean isRTL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_perspectives, container, false);
        mAdapter = new TabsPagerAdapter(getChildFragmentManager());
        isRTL = ElnoVikApplication.isHebrewApp();
        mPager = (ViewPager) view.findViewById(R.id.pager);
        // With three pages, a limit of 2 keeps every page alive whichever one is shown.
        mPager.setOffscreenPageLimit(2);

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setDividerColors(getResources().getColor(android.R.color.transparent));
        mPager.setAdapter(mAdapter);
        // In the reversed order Latest sits at index 2, so this opens on Latest just as index 0
        // does otherwise.
        if (isRTL) {
            mPager.setCurrentItem(2);
        }
        mSlidingTabLayout.setViewPager(mPager);
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int selected) {
                // Tabs are in reverse order for right-to-left layouts
                int position = isRTL ? 2 - selected : selected;
                // Example: in the reversed layout, selecting index 0 gives position 2, Week. The
                // Latest default covers any position outside 0 to 2.
                EventParameter param = EventParameter.from("Which perspective", "Latest");
                if (position == 0) {
                    mPerspective = Constants.PERSPECTIVE_LATEST;
                    param = EventParameter.from("Which perspective", "Latest");
                } else if (position == 1) {
                    mPerspective = Constants.PERSPECTIVE_DAY;
                    param = EventParameter.from("Which perspective", "Day");
                } else if (position == 2) {
                    mPerspective = Constants.PERSPECTIVE_WEEK;
                    param = EventParameter.from("Which perspective", "Week");
                }
                AnalyticsManager.log("Perspective Changed", param);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The flag is written before the check, so the picker is considered at most once, even if
        // shouldShowLocalePicker returns false that time.
        if (!SharedPreference.readBoolean("showed_locale_pick", false)) {
            SharedPreference.writeBoolean("showed_locale_pick", true);
            // The tag check stops a second picker from being added; the back stack entry lets Back
            // remove it.
            if (LocaleManager.getInstance().shouldShowLocalePicker() && getChildFragmentManager().findFragmentByTag("locale_frag") == null) {
                final PickLocaleFragment pickLocaleFragment = new PickLocaleFragment();
                FragmentTransaction fr = getChildFragmentManager().beginTransaction();
                fr.add(R.id.pager_parent, pickLocaleFragment, "locale_frag").addToBackStack(null);
                fr.commit();
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        savePerspective();
    }

    /**
     * Writes the perspective recorded by onPageSelected.
     */
    private void savePerspective() {
        SharedPreference.writeInteger("latest_perspective", mPerspective);

    }


    /**
     * Builds titles and pages in the same order, reversed when isHebrewApp() is true, so title i
     * always labels page i.
     */
    private class TabsPagerAdapter extends FragmentPagerAdapter {
        String[] titles = new String[3];

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
            isRTL = ElnoVikApplication.isHebrewApp();
            if (isRTL) {
                titles[0] = getString(R.string.title_week);
                titles[1] = getString(R.string.title_day);
                titles[2] = getString(R.string.title_latest);
            } else {
                titles[0] = getString(R.string.title_latest);
                titles[1] = getString(R.string.title_day);
                titles[2] = getString(R.string.title_week);
            }
        }

        @Override
        public Fragment getItem(int position) {
            SummaryViewFragment summaryViewFragment = null;
            switch (position) {
                case 0:
                    if (isRTL) {
                        summaryViewFragment = SummaryViewFragment.getInstance(Constants.PERSPECTIVE_WEEK);
                    } else {
                        summaryViewFragment = SummaryViewFragment.getInstance(Constants.PERSPECTIVE_LATEST);
                    }
                    break;
                case 1:
                    summaryViewFragment = SummaryViewFragment.getInstance(Constants.PERSPECTIVE_DAY);
                    break;
                case 2:
                    if (isRTL) {
                        summaryViewFragment = SummaryViewFragment.getInstance(Constants.PERSPECTIVE_LATEST);
                    } else {
                        summaryViewFragment = SummaryViewFragment.getInstance(Constants.PERSPECTIVE_WEEK);
                    }
                    break;
                default:
                    summaryViewFragment = SummaryViewFragment.getInstance(Constants.PERSPECTIVE_LATEST);
            }
            return summaryViewFragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position must be 0 to 2, the range getCount allows.
            return titles[position];
        }


    }

}
