/*
 * A manager subclass that replaces real ad loading with dummy ads and runs a scripted check when
 * the singleton is first fetched. cacheAds tops up the loading list to ten when no loaded ads
 * remain, then starts each load. testCase2 drives several consumers, polls loadedAds directly and
 * logs the expected queue size after each consumer change. Results only go to the log, so nothing
 * fails when an expectation is not met.
 */
package com.elnovik.adapters.tests;

import android.app.Activity;

import com.elnovik.adapters.NativeAd;
import com.elnovik.adapters.NativeAdsManager;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.AdConsumer;

import java.util.ArrayList;

public class NativeAdsManagerTest extends NativeAdsManager {

    static boolean tested = false ;
    public NativeAdsManagerTest(Activity mContext) {
        super(mContext);
    }

    /**
     * Creates the shared instance on first call. The static tested flag makes testCase2 run only
     * once per process. The cast assumes mInstance is this subclass.
     */
    public static NativeAdsManager getInstance(Activity mContext) {
        if(mInstance == null) {
            mInstance = new NativeAdsManagerTest(mContext);
        }
        if(!tested ) {
            // running test cases when creating the first instance of singlton
            ((NativeAdsManagerTest) mInstance).testCase2();
            tested = true ;
        }
        return mInstance;
    }

    @Override
    public void fillConsumerWithAds() {
        LogUtils.LOGI(TAG, "Requesting for ads");
        cacheAds();
    }

    /**
     * Adds ads only while loadedAds is empty, capping loadingAds at ten; with three already
     * loading it adds seven. It then loads every ad in a copy of loadingAds, so changes made to
     * that list during loadAd cannot disturb the loop.
     */
    @Override
    protected void cacheAds() {
        /**
         *  Create 10 new dummy ads whenever the queue has run dry
         */
        while (loadedAds.isEmpty() && loadingAds.size() < 10) {
            LogUtils.LOGI(TAG, "caching ad");
            NativeAd ad = new NativeAdTest(context);
            ad.setListener(listener);
            loadingAds.add(ad);
        }

        for (NativeAd ad : new ArrayList<>(loadingAds)) {
            ad.loadAd();
        }
    }

    /**
     * Fills the queue with ads and checks its size
     */
    public void testCase1() {
        fillConsumerWithAds() ;
        Assert.AssertInt("Asserting queue size " , loadedAds.size() , 10);
    }



    /**
     * Switches between several consumers and checks that ads without impressions go back to the queue
     */
    public void testCase2() {
        // Expected trace: ten loaded, three polled leaves 7. Impressions on ad1 and ad2 leave only
        // ad3 recyclable, so the first switch should return it, giving 8. Two more polled leaves
        // 6. Both get impressions, so the second switch should leave 6.
        AdConsumer consumer = new MockAdConsumer(this);
        setAdConsumer(consumer);

        Assert.Log("Loading 10 dummy ads into the queue");
        fillConsumerWithAds() ;

        Assert.AssertInt("Asserting queue size is 10" , loadedAds.size() ,10);

        Assert.Log("Consumer 1 requesting for 3 ads");

        NativeAd ad1 = loadedAds.poll() ;
        NativeAd ad2 = loadedAds.poll();
        NativeAd ad3 = loadedAds.poll();

        consumer.consumeAd(ad1);
        consumer.consumeAd(ad2);
        consumer.consumeAd(ad3);

        Assert.AssertInt("Asserting queue size is 7" , loadedAds.size() , 7);
        Assert.Log("Consumer1 recording impressions for 2 first ads");

        consumer.getAds().get(0).getAssignedAd().recordImpression(0);
        consumer.getAds().get(1).getAssignedAd().recordImpression(1);

        AdConsumer consumer2 = new MockAdConsumer(this);
        Assert.Log("Changing to consumer2 (should recycle the third ad)");
        setAdConsumer(consumer2);
        Assert.AssertInt("Asserting queue recycled 1 ad and thus its size is 8 " , loadedAds.size() , 8 );
        Assert.AssertBool("Asserting ad 3 is recycled (back on queue) " , loadedAds.contains(ad3) , true);

        Assert.Log("Consumer 2 requesting for 2 ads");

        NativeAd ad4 = loadedAds.poll() ;
        NativeAd ad5 = loadedAds.poll() ;

        Assert.AssertInt("Asserting queue size is 6 " , loadedAds.size() , 6);

        consumer2.consumeAd(ad4);
        consumer2.consumeAd(ad5);

        Assert.Log("Consumer2 recording impressions for 2 first ads");
        ad4.recordImpression(0);
        ad5.recordImpression(0);

        AdConsumer consumer3 = new MockAdConsumer(this);
        Assert.Log("Changing to consumer3 (should NOT recycle any ad)");
        setAdConsumer(consumer3);

        Assert.AssertInt("Asserting queue size is 6 " , loadedAds.size() , 6);
    }
}
