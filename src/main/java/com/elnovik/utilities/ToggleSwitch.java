package com.elnovik.utilities;

import android.widget.SlidingDrawer;

/** Uses a SlidingDrawer as an on/off switch: reports the state the drawer settles in. */
public class ToggleSwitch implements SlidingDrawer.OnDrawerScrollListener, SlidingDrawer.OnDrawerOpenListener,
        SlidingDrawer.OnDrawerCloseListener {

    public interface OnSwitchChange {
        void switchOpened();

        void switchClosed();
    }

    private final boolean mInverted;
    private final OnSwitchChange mListener;

    /** @param inverted true when a closed drawer means "on" */
    public ToggleSwitch(SlidingDrawer drawer, boolean inverted, OnSwitchChange listener) {
        mInverted = inverted;
        mListener = listener;
        drawer.setOnDrawerOpenListener(this);
        drawer.setOnDrawerCloseListener(this);
    }

    @Override
    public void onScrollStarted() {
        // the state is reported once the drawer has settled (onDrawerOpened / onDrawerClosed)
    }

    @Override
    public void onScrollEnded() {
        // the drawer may still be animating here; see onDrawerOpened / onDrawerClosed
    }

    @Override
    public void onDrawerOpened() {
        if (mInverted) mListener.switchClosed();
        else mListener.switchOpened();
    }

    @Override
    public void onDrawerClosed() {
        if (mInverted) mListener.switchOpened();
        else mListener.switchClosed();
    }
}
