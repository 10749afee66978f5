/*
 * Lists the articles saved for reading later, loaded from the local item database into
 * BasicFragment's shared cluster list. The list is reloaded from the database on every onResume,
 * and pull-to-refresh is turned off. This fragment also listens to the adapter, so clearing an
 * item's read-later flag drops its row and shows the empty state when the last one goes.
 */
package com.elnovik.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.R;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.viewadapters.ArticleOptionsListener;

import java.util.ArrayList;
import java.util.List;

public class ReadLaterFragment extends BasicFragment implements ArticleOptionsListener.OnReadLaterChangedListener {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_show_clusters, container, false);
        // Reset before initViews so a recreated view starts without the adapter or native-ad
        // holder kept from an earlier view.
        includingNativeAds = null;
        mAdapter = null;
        initViews(view);
        mSwipeToRefresh.setEnabled(false);
        resizeFont();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchData();
    }

    @Override
    public void refresh(boolean showProgress) {
        super.refresh(showProgress);
    }

    @Override
    public String getEmpyText() {
        return getString(R.string.no_results_read_later);
    }

    @Override
    public void fetchData() {
        List<Clusters> clusters = new ArrayList<>();
        List<RelatedItems> items = ItemMetaDataDbAdapter.getInstance(getActivity()).getReadLaterItems();

        if (items != null && items.size() > 0) {
            for (RelatedItems item : items) {
                // Each saved item carries its whole cluster; marking the item's id as the one to
                // show makes the cluster row present that saved article.
                item.clusters.setItemToShow(item.getItemID());
                clusters.add(item.clusters);
            }
            showClusterData(clusters, false);
            mAdapter.setOnReadLaterChangedListener(this);
            mListView.clearFocus();
            // Posted so the selection runs after the list has taken the new rows, placing it on
            // the first item below any header.
            mListView.post(new Runnable() {
                @Override
                public void run() {

                    mListView.setSelectionAfterHeaderView();
                }
            });
        } else
            showEmptyText();
        // Reports the number of saved items, zero included.
        setupFlurryEvent(clusters.size());
    }

    @Override
    public void showEmptyText() {
        super.showEmptyText();
        mEmptyText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.no_saved_items_icon), null, null);
        mEmptyText.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 16));


    }

    @Override
    public void onChanged(boolean readLater, long itemId) {
        // Only removals are handled here; an item that becomes read-later again appears on the
        // next fetchData.
        if (mAdapter != null && !readLater) {
            mAdapter.remove(itemId);
            if (mAdapter.getCount() == 0)
                showEmptyText();
        }
    }
}
