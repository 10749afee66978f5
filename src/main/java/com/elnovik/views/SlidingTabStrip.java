/*
 * Draws the tab row's decorations under its child views: an indicator under the selected tab that
 * slides toward the next tab as the pager scrolls, a thin border along the bottom, and centred
 * dividers after every tab but the last. The pager feeds position and offset through
 * onViewPagerPageChanged, and each setter invalidates so onDraw repaints.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.elnovik.R;

/**
 * The row of tabs inside {@link SlidingTabLayout}: draws the selected-tab indicator, a bottom border
 * and the dividers between tabs.
 */
class SlidingTabStrip extends LinearLayout {

    private static final int BOTTOM_BORDER_THICKNESS_DIPS = 1;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    private static final int BOTTOM_BORDER_COLOR = 0x26000000;
    private static final float DIVIDER_HEIGHT = 0.5f;

    private final int mBottomBorderThickness;
    private final int mSelectedIndicatorThickness;
    private final Paint mBottomBorderPaint = new Paint();
    private final Paint mSelectedIndicatorPaint = new Paint();
    private final Paint mDividerPaint = new Paint();

    private int[] mDividerColors = new int[]{0x20000000};
    private int mSelectedPosition;
    private float mSelectionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, so without clearing this flag nothing here would be
        // painted.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are truncated to whole pixels: at density 1.5 the 1 dip border is 1 px and the 3
        // dip indicator is 4 px.
        mBottomBorderThickness = (int) (BOTTOM_BORDER_THICKNESS_DIPS * density);
        mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        mBottomBorderPaint.setColor(BOTTOM_BORDER_COLOR);
        mSelectedIndicatorPaint.setColor(getResources().getColor(R.color.primary));
        mDividerPaint.setStrokeWidth((int) density);
    }

    void setDividerColors(int... colors) {
        // The array needs at least one colour once there are two tabs, because onDraw picks a
        // colour by index modulo its length.
        mDividerColors = colors;
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        mSelectedPosition = position;
        mSelectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int childCount = getChildCount();

        if (childCount > 0) {
            // mSelectedPosition must be a valid child index, or getChildAt returns null and
            // drawing fails.
            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            // Blend toward the next tab by the offset. With the selected tab spanning 0 to 100,
            // the next spanning 100 to 250 and an offset of 0.25, left is 25 and right is 137.
            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                View nextTitle = getChildAt(mSelectedPosition + 1);
                left = (int) (mSelectionOffset * nextTitle.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() + (1f - mSelectionOffset) * right);
            }
            canvas.drawRect(left, height - mSelectedIndicatorThickness, right, height, mSelectedIndicatorPaint);
        }

        // Drawn after the indicator, the border is painted over the indicator's lowest pixels.
        canvas.drawRect(0, height - mBottomBorderThickness, getWidth(), height, mBottomBorderPaint);

        // Dividers are half the height and centred: at height 48 they run from 12 to 36.
        int separatorTop = (int) ((height - height * DIVIDER_HEIGHT) / 2);
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            mDividerPaint.setColor(mDividerColors[i % mDividerColors.length]);
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + height * DIVIDER_HEIGHT, mDividerPaint);
        }
    }
}
