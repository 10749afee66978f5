/*
 * Lists the supported banner sizes as width and height pairs, so BANNER_728x90 reports width 728
 * and height 90.
 */
package com.zendevio;

public enum AdSize {
    BANNER_320x50(320, 50),
    BANNER_300x250(300, 250),
    BANNER_468x60(468, 60),
    BANNER_728x90(728, 90);


    private int mWidth;
    private int mHeight;

    AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }
}
