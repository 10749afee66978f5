/*
 * Wraps another ListAdapter and splices native-ad slots into its rows: slots sit at combined
 * positions 3 and 9, then every 7 rows, or every 10 in collapsed list mode. The position methods
 * translate between combined positions, indices into the ads list and positions in the wrapped
 * adapter. The ads list is sized lazily: a data change clears didFillAds, and the next getCount
 * calls fillAdsNow. fillAdsNow sizes the list to two slots past the furthest ad slot seen, capped
 * by what the data can hold, then calls adManager.fillConsumerWithAds(). consumeAd puts each
 * delivered ad into the first empty slot, and getView either renders it or returns a hidden
 * placeholder.
 */
package com.elnovik.viewadapters;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.elnovik.adapters.NativeAd;
import com.elnovik.adapters.NativeAdItem;
import com.elnovik.adapters.NativeAdsManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Observer;

public class NewsListAdapterWithNativeAds extends BaseAdapter implements
        AdConsumer, Observer {

    /**
     * Combined position of the first ad slot; rows 0 to 2 come straight from the wrapped adapter.
     */
    private static final int firstAdPosition = 3;
    /**
     * Combined position of the second ad slot; after it, slots repeat every getFrequency() rows,
     * e.g. 9, 16, 23 with frequency 7.
     */
    private static final int startFrom = 9;
    private static final int frequencyNativeAds = 7;
    /**
     * Spacing used instead of frequencyNativeAds when mMode is collapsed, giving slots at 9, 19,
     * 29 and so on.
     */
    private static final int frequencyNativeAdsCollapsed = 10;
    private static String TAG = "NativeAdAdapter";
    private final NativeAdsManager adManager;
    private final ArrayList<NativeAdItem> ads;
    /**
     * Furthest combined ad-slot position at which getView asked for more ads; fillAdsNow sizes the
     * ads list from it.
     */
    private int maxPositionSeen;
    /**
     * False after any data or mode change; getCount then resizes the ads list before it reports a
     * count.
     */
    private boolean didFillAds = false;

    private final ListAdapter realAdapter;
    private Context mCon;
    private int mPerspective;
    private Handler mHandler;
    private int mMode;
    /**
     * getView posts this instead of calling fillAdsNow directly, so ads is resized after the
     * current getView returns rather than while getView is still indexing into it.
     */
    private Runnable fillAdsRunnable = new Runnable() {

        @Override
        public void run() {
            fillAdsNow();
        }
    };
    /**
     * The last visible ad index.
     */
    private int lastVisibleAdIndex = -1;

    public NewsListAdapterWithNativeAds(Activity context, ListAdapter adapter,
                                        int perspective) {
        super();
        mCon = context;
        mPerspective = perspective;
        mHandler = new Handler();
        // The mode decides the ad spacing through getFrequency; changeListMode reads it again.
        mMode = SharedPreference.readInteger("list_mode", Constants.MODE_EXPANDED);
        realAdapter = adapter;
        // Lets changes in the wrapped data reset the ad slots through observer.
        realAdapter.registerDataSetObserver(observer);
        ads = new ArrayList<NativeAdItem>(16);
        adManager = NativeAdsManager.getInstance(context);
    }

    /**
     * Grows or shrinks ads to exactly size slots. Each new slot gets a one-based row value: index
     * 0 gets 4, and index i of 1 or more gets frequency*(i-1)+10. With frequency 7, indices 1 and
     * 2 get 10 and 17, one more than combined positions 9 and 16. Shrinking walks from the end and
     * recycles each removed item, so the lower slots keep their ads.
     */
    private void adjustAdsSize(int size) {
        if (ads.size() < size) {
            // Need to be added.
            for (int i = ads.size(); i < size; i++) {
                int realPosition;
                /* first ad goes at 4 */
                if (i == 0)
                    realPosition = firstAdPosition + 1;
                else
                    realPosition = getFrequency() * (i - 1)
                            + (startFrom + 1);
                ads.add(new NativeAdItem(adManager, realPosition));
            }
        } else if (ads.size() > size) {
            // Need to be removed.
            ListIterator<NativeAdItem> it = ads
                    .listIterator(ads.size());
            while (it.hasPrevious()) {
                final NativeAdItem item = it.previous();
                if (ads.size() > size) {
                    item.recycle();
                    it.remove();
                } else
                    break;
            }
        }

        this.notifyDataSetChanged();

    }

    /**
     * Recycles and drops every slot except the one getView showed last; that item leaves the list
     * without being recycled.
     */
    private void clearfilledAds() {
        int i = 0;
        for (NativeAdItem oldItem : ads) {
            if (i != this.lastVisibleAdIndex) {
                oldItem.recycle();
            }
            i++;
        }
        ads.clear();
        this.notifyDataSetChanged();
    }

    /**
     * The slot count starts from getAdPositionWithoutModulo(maxPositionSeen), the ad index reached
     * so far. Values below 6 are raised to 4, two are added, and the result is capped by
     * getTotalAds(). E.g. maxPositionSeen 0 gives index 0 (Java's -9/7 is -1, plus 1), which is
     * raised to 4 and plus 2 gives 6. Position 51 with frequency 7 gives index 7, so 9 slots.
     */
    private void fillAdsNow() {
        int totalAds = getTotalAds();
        this.didFillAds = true;

        LogUtils.LOGI(TAG, "before enforce totalAds = " + totalAds);

        int totalAdsLimited = getAdPositionWithoutModulo(this.maxPositionSeen);
        if (totalAdsLimited < 6)
            totalAdsLimited = 4;

        // two ads beyond the furthest position seen, capped by the total
        totalAdsLimited = ++totalAdsLimited + 1;
        totalAdsLimited = Math.min(totalAdsLimited, totalAds);

        LogUtils.LOGI(TAG, "totalAdsLimited =" + totalAdsLimited + " and maxPos" + maxPositionSeen);
        this.adjustAdsSize(totalAdsLimited);
        adManager.fillConsumerWithAds();
    }

    /**
     * Number of ad slots the wrapped data can hold. Up to 3 rows hold none and 4 to 8 rows hold
     * one. Otherwise the count is (count-9)/(frequency-1)+2, because each later slot needs
     * frequency-1 real rows before it. E.g. 20 rows with frequency 7 gives 11/6+2 = 3 slots, at
     * positions 3, 9 and 16 of 23 rows.
     */
    private int getTotalAds() {
        int result = 0;
        // if we already have cluster filled-up
        if (realAdapter.getCount() > 0 && realAdapter.getCount() > firstAdPosition) {
                if (realAdapter.getCount() < startFrom)
                    result = 1;
                else
                    result = (realAdapter.getCount() - startFrom)
                            / (getFrequency() - 1) + 2;
        }
        return result;
    }

    /**
     * On a change only the flag is reset, so the slots are resized on the next getCount; on
     * invalidation the slots are cleared as well.
     */
    private final DataSetObserver observer = new DataSetObserver() {

        @Override
        public void onChanged() {
            didFillAds = false;
            NewsListAdapterWithNativeAds.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            didFillAds = false;
            NewsListAdapterWithNativeAds.this.clearfilledAds();
            NewsListAdapterWithNativeAds.this.notifyDataSetInvalidated();
        }
    };

    @Override
    public int getCount() {
        // refil ads if needed
        if (!this.didFillAds && realAdapter.getCount() >= 0) {
            this.fillAdsNow();
        }

        // The combined count adds only the slots fillAdsNow kept, which may be fewer than
        // getTotalAds().
        return realAdapter.getCount() + ads.size();
    }

    @Override
    public Object getItem(int position) {
        // Ad slots return their NativeAdItem; every other row is forwarded at its mapped position.
        return isPlaceForAd(position) ? ads
                .get(getAdPosition(position)) : realAdapter
                .getItem(getRealPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // Every ad slot reports id 0.
        return isPlaceForAd(position) ? 0 : realAdapter
                .getItemId(getRealPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        if (isPlaceForAd(position)) {
            final int adPos = getAdPosition(position);
            // Remembered so that clearfilledAds leaves this slot's item unrecycled.
            this.lastVisibleAdIndex = adPos;

            // This will be executed when position is near the available ads or
            // after available ads count.
            if (position > this.maxPositionSeen && this.needsMoreAds()) {
                this.maxPositionSeen = position;
                mHandler.post(fillAdsRunnable);
            }

            // Because && binds tighter than ||, a slot is hidden when ads can't be shown at all.
            // It is also hidden when it has no ad or a cap is reached and it has not yet recorded
            // an impression. A slot that already recorded an impression keeps rendering despite
            // the caps.
            if (!adManager.canShowAds()
                    || (ads.get(adPos).getAssignedAd() == null
                    || adManager.hasReachedAdUnitCapLimit()
                    || adManager.hasReachedNetworkCapLimit(ads.get(adPos)))
                    && !ads.get(adPos).hasRecordedImpression()) {
                // A GONE view takes no space, so an unfilled slot leaves no gap in the list.
                view = new View(parent.getContext());
                view.setVisibility(View.GONE);
            } else {

                final NativeAdItem nativeAdItem = ads.get(adPos);
                // this will record a view-impression with some ad-network metric
                // so make sure that you call getView on ad only if it's gonna
                // be shown.
                view = nativeAdItem.getView(position, convertView, parent,
                        mPerspective);
            }
        } else {
            view = realAdapter.getView(getRealPosition(position), convertView,
                    parent);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Reserves one view type beyond the wrapped adapter's own types.
        return realAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Ad slots use IGNORE_ITEM_VIEW_TYPE, so the list does not recycle ad views as convertView
        // for other rows.
        return isPlaceForAd(position) ? IGNORE_ITEM_VIEW_TYPE
                : realAdapter.getItemViewType(getRealPosition(position));
    }

    /*
     * Convert position in this adapter to position in realAdapter
     */
    public int getRealPosition(int position) {
        // Subtracts the slots that come before position: one for positions 4 to 8, and 2 +
        // (position-10)/frequency from 9 on. E.g. with frequency 7, position 10 maps to 8, 15 to
        // 13 and 17 to 14.
        if (position >= firstAdPosition) {
            if (position < startFrom)
                position--;
            else
                position -= 2 + (position - (startFrom + 1))
                        / getFrequency();
        }
        return position;
    }

    // Position in Ad List.
    private int getAdPosition(int position) {
        // Maps a slot to its ads index: 3 to 0, 9 to 1, and later slots to
        // (position-9)/frequency+1, so 16 gives 2. The modulo wraps indices past the current ads
        // size back to the start.
        return position == firstAdPosition ? 0
                : position == startFrom ? 1
                : ((position - startFrom) / getFrequency() + 1) % ads.size();
    }

    // Position in Ad List.
    private int getAdPositionWithoutModulo(int position) {
        // Same index without the wrap, so fillAdsNow sees how far the list has been scrolled even
        // beyond the current slot count.
        return position == firstAdPosition ? 0
                : position == startFrom ? 1
                : ((position - startFrom) / getFrequency() + 1);
    }

    private boolean isPlaceForAd(int position) {
        // With frequency 7 this matches 3, 9, 16, 23 and so on.
        return position == firstAdPosition
                || position == startFrom
                || (position > startFrom && (position - startFrom)
                % getFrequency() == 0);
    }

    private int getFrequency() {
        return mMode == Constants.MODE_COLLAPSED ? frequencyNativeAdsCollapsed : frequencyNativeAds;
    }

    /**
     * The spacing depends on the mode, so the existing slots and their ads are destroyed and the
     * flag is reset; the slots are rebuilt at the new positions.
     */
    public void changeListMode() {
        mMode = UIUtils.getListMode(mCon);
        this.clearAds();
        this.didFillAds = false;
        this.notifyDataSetChanged();
    }

    public void onPause() {
        // Recycle ads in their Impressionners
        this.recycleAds();
    }

    public void onResume() {
    }

    @Override
    public void onDestroy() {
        this.clearAds();
    }

    /**
     * Unlike recycleAds, this destroys the assigned ads outright and empties the list.
     */
    private void clearAds() {
        for (NativeAdItem i : ads) {
            if (i.getAssignedAd() != null)
                i.getAssignedAd().destroy();
        }
        ads.clear();
    }

    @Override
    public void consumeAd(NativeAd ad) {
        // Fills the lowest-index empty slot; if every slot already has an ad, the delivered ad is
        // not stored.
        for (int i = 0; i < ads.size(); ++i) {
            if (ads.get(i).getAssignedAd() == null) {
                ads.get(i).assignAd(ad);
                LogUtils.LOGI(NativeAdsManager.TAG, "Consumed ad at pos " + i);
                break;
            }
        }

        this.notifyDataSetChanged();
        return;
    }

    @Override
    public boolean needsMoreAds() {
        // Counts against getTotalAds, not the current slot count, so this stays true while the
        // data could hold more ads.
        return this.adsNeededLeft() > 0;
    }

    /**
     * Request the recycling of all the recyclable ads.
     */

    @Override
    public void recycleAds() {
        // Only slots whose assigned ad reports recyclable are recycled; every slot stays in the
        // list.
        for (int i = 0; i < this.ads.size(); ++i) {
            NativeAdItem ad = this.ads.get(i);
            if (ad.getAssignedAd() != null
                    && ad.getAssignedAd().recyclable()) {
                ad.recycle();
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int adsNeededLeft() {
        int assignedAdsCount = countFilledAds();
        LogUtils.LOGI(NativeAdsManager.TAG, "adsNeededLeft() - " + (getTotalAds() - assignedAdsCount));
        return getTotalAds() - assignedAdsCount;
    }

    @Override
    public int adsNeededLeftLimited() {
        int assignedAdsCount = countFilledAds();
        LogUtils.LOGI(NativeAdsManager.TAG, "adsNeededLeftLimited() - " + (this.ads.size() - assignedAdsCount));
        return this.ads.size() - assignedAdsCount;
    }

    private int countFilledAds() {
        int assignedAdsCount = 0;
        for (int i = 0; i < this.ads.size(); ++i) {
            if (this.ads.get(i).getAssignedAd() != null) {
                assignedAdsCount += 1;
            }
        }
        return assignedAdsCount;
    }

    @Override
    public List<NativeAdItem> getAds() {
        return this.ads;
    }

    @Override
    public void update(Observable arg0, Object data) {
        this.notifyDataSetChanged();
    }
}
