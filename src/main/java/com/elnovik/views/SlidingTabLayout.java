/*
 * Horizontally scrolling row of tab titles bound to a ViewPager. setViewPager builds one weighted
 * TextView per adapter page inside a SlidingTabStrip, which is the scroll view's only child, and
 * registers an inner listener on the pager. That listener moves the strip's indicator and the
 * scroll position as pages scroll, and marks the selected tab. It then passes each pager event on
 * to the listener set through setOnPageChangeListener. Tab clicks go the other way: they call
 * setCurrentItem on the pager, which reports back through the same inner listener.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tabs over a {@link ViewPager} (after Google's SlidingTabsBasic sample): one title per page from
 * {@link PagerAdapter#getPageTitle(int)}, an indicator that follows the pager, a tap selects the page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gap in dp kept to the left of the tab being scrolled to, so that it does not sit flush
     * against the edge. scrollToTab uses it through mTitleOffset.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    /**
     * TITLE_OFFSET_DIPS in pixels, truncated once at construction; at density 2 it is 48 px.
     */
    private final int mTitleOffset;
    private final SlidingTabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    /**
     * A single instance is used for every pager, so setViewPager can remove exactly this listener
     * from the previous pager.
     */
    private final InternalViewPagerListener mInternalListener = new InternalViewPagerListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the scroll view's width, so tabs with width 0 and weight
        // 1 share the whole width when they fit.
        setFillViewport(true);
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDividerColors(int... colors) {
        mTabStrip.setDividerColors(colors);
    }

    /**
     * Receives the pager's events once {@link #setViewPager(ViewPager)} has been called.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared even when the new pager is null, which leaves an empty strip.
        mTabStrip.removeAllViews();
        if (mViewPager != null) {
            // Without this, the previous pager would keep moving this strip's indicator and
            // selection.
            mViewPager.removeOnPageChangeListener(mInternalListener);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mInternalListener);
            // mViewPager must already be assigned and the pager must already have an adapter,
            // because populateTabStrip reads both directly.
            populateTabStrip();
            int current = viewPager.getCurrentItem();
            // No page event fires for the page already shown, so the indicator and the selection
            // are set here by hand at offset 0.
            mTabStrip.onViewPagerPageChanged(current, 0f);
            setSelectedTab(current);
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        // Tabs reflect the adapter's count at this call only; pages added later get no tab until
        // setViewPager runs again.
        for (int i = 0; i < adapter.getCount(); i++) {
            // Effectively-final copy of the loop index for the click listener to capture.
            final int position = i;
            TextView tabView = createTabView(getContext());
            tabView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads mViewPager when the click happens, so the click goes to whichever
                    // pager is bound at that time.
                    mViewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip; with 4 tabs in
            // 800 px, each gets 200 px.
            mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        // The same dp-to-pixel conversion as mTitleOffset: 16 dp at density 1.5 is 24 px on all
        // four sides.
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void setSelectedTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            // Exactly one tab is selected when position is in range; an out-of-range position
            // leaves none selected.
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            // Reapplies the scroll position for the current page whenever the view is attached
            // again.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        // Ignores indexes with no tab, for example every index while the adapter has no pages.
        if (tabIndex < 0 || tabIndex >= mTabStrip.getChildCount()) {
            return;
        }
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        // Tab's left edge plus the pixel part of an ongoing swipe.
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        // The first tab at rest keeps its exact left edge. Every other position backs off by
        // mTitleOffset: a tab at left 400 with mTitleOffset 48 scrolls to 352.
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= mTitleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state reported by onPageScrollStateChanged; its initial 0 equals
         * ViewPager.SCROLL_STATE_IDLE.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The pager may report a position beyond the tabs built by populateTabStrip; the strip
            // is left alone then, but the event is still forwarded.
            if (position < mTabStrip.getChildCount()) {
                mTabStrip.onViewPagerPageChanged(position, positionOffset);
                View selectedTitle = mTabStrip.getChildAt(position);
                // The offset fraction is turned into pixels of the current tab: 0.25 of a 200 px
                // tab scrolls 50 px past its left edge.
                scrollToTab(position, (int) (positionOffset * selectedTitle.getWidth()));
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While a drag or a settle is under way, onPageScrolled already moves the indicator;
            // only an idle change, such as a jump, places it here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Selection is updated in every scroll state, unlike the indicator above.
            setSelectedTab(position);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }
}
