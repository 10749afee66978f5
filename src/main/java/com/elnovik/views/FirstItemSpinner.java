/*
 * A Spinner whose getSelectedItemPosition reports 0 while performClick is running and the real
 * selection at all other times. performClick clears the flag, lets the superclass handle the
 * click, then sets the flag again. So any position lookup made during that click handling sees the
 * first item.
 */
package com.elnovik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class FirstItemSpinner extends Spinner {
    // flag is true to return the real selected position
    private boolean mReturnRealPosition = true;

    public FirstItemSpinner(Context context) {
        super(context);
    }

    public FirstItemSpinner(Context context, int mode) {
        super(context, mode);
    }

    public FirstItemSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FirstItemSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FirstItemSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }

    @Override
    public int getSelectedItemPosition() {
        // If it's for getting the selected position when clicking the spinner, then return 0
        return !mReturnRealPosition ? 0 : super.getSelectedItemPosition();
    }

    @Override
    public boolean performClick() {
        mReturnRealPosition = false;
        // The flag is set back only after the superclass call returns, so the 0 is confined to the
        // click handling itself.
        boolean ret = super.performClick();
        mReturnRealPosition = true;
        return ret;
    }
}
