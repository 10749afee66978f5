/*
 * Carries the caller's ad request settings, built once through the nested Builder and then read by
 * AdRequestUrlBuilder through package-private getters. The Builder supplies defaults of page 1,
 * three creatives and test mode off, so only the app key has to be given.
 */
package com.zendevio;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AdRequestParameters {

    private static final String TAG = AdRequestParameters.class.getSimpleName();

    private String mAppKey;

    private int mPage;

    private int mNumberOfCreatives;

    private boolean mTestMode;

    private List<CustomRequestParameter> mCustomParams = new ArrayList<>();

    private AdRequestParameters(Builder builder) {
        mAppKey = builder.mAppKey;
        mPage = builder.mPage;
        mNumberOfCreatives = builder.mNumberOfCreatives;
        mTestMode = builder.mTestMode;
        mCustomParams = builder.mCustomParams;
    }

    String getAppKey() {
        return mAppKey;
    }

    int getPage() {
        return mPage;
    }

    int getNumberOfCreatives() {
        return mNumberOfCreatives;
    }

    boolean getTestMode() {
        return mTestMode;
    }

    List<CustomRequestParameter> getCustomParams() {
        return mCustomParams;
    }

    @SuppressWarnings("unused")
    public static class Builder {

        private String mAppKey;

        private int mPage = 1;

        private int mNumberOfCreatives = 3;

        private boolean mTestMode;

        private List<CustomRequestParameter> mCustomParams = new ArrayList<>();

        /**
         * An empty or null key is only logged, not rejected, so build still succeeds and the
         * request goes out with a null app key.
         */
        public Builder(String appKey) {
            if (!TextUtils.isEmpty(appKey)) {
                mAppKey = appKey;
            } else {
                ZenitLog.out(TAG, "App key should not be null or empty");
            }
        }

        public Builder page(int page) {
            mPage = page;
            return this;
        }

        public Builder numberOfCreatives(int numberOfCreatives) {
            mNumberOfCreatives = numberOfCreatives;
            return this;
        }

        public Builder testMode(boolean testMode) {
            mTestMode = testMode;
            return this;
        }

        /**
         * Pairs with an empty or null name or value are dropped without notice; duplicate names
         * are kept and each one is sent.
         */
        public Builder addCustomParameter(String name, String value) {
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                mCustomParams.add(new CustomRequestParameter(name, value));
            }
            return this;
        }

        public AdRequestParameters build() {
            return new AdRequestParameters(this);
        }
    }
}
