/*
 * Lists the sources stored in SourceDBAdapter in a RecyclerView through BlockedSourceListAdapter,
 * or shows a placeholder view when there are none. An observer on the adapter records any removal
 * in notifySoucesChanges and switches to the placeholder once the last item is gone. When the
 * activity pauses after at least one removal, it sends a local "event_sources_changed" broadcast
 * with "blocked_source" set to false, so listeners in the app can refresh.
 */
package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.elnovik.database.SourceDBAdapter;
import com.elnovik.model.Source;
import com.elnovik.viewadapters.BlockedSourceListAdapter;

import java.util.List;

public class ManageSourceActivity extends ActionBarActivity {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Set to true only by the removal observer and never reset, so every pause after the first
     * removal sends the broadcast again.
     */
    private boolean notifySoucesChanges;
    private SourceDBAdapter sourceDBAdapter;
    private Toolbar mToolbar;
    private View mEmpty;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_sources);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        mEmpty = findViewById(R.id.txtEmpty);

        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sourceDBAdapter = SourceDBAdapter.getInstance(this);
        List<Source> listPref = sourceDBAdapter.getAllSources();

        // On an empty list, the RecyclerView gets no layout manager or adapter; it is simply
        // hidden behind the placeholder.
        if (listPref.isEmpty())
            showEmptyView();
        else {
            mRecyclerView.setHasFixedSize(true); // if the items in list is of fixed size
            mLayoutManager = new LinearLayoutManager(this); //replaces listview, we can have horizontal or vertical
            mRecyclerView.setLayoutManager(mLayoutManager); //setting the layout manager
            final BlockedSourceListAdapter mAdapter = new BlockedSourceListAdapter(this, listPref);
            // Only removals are observed; inserts or item changes made by the adapter neither set
            // the flag nor affect the empty view.
            mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    notifySoucesChanges = true;
                    // The count is checked after the removal. For example, removing the only
                    // remaining item leaves 0, which switches to the placeholder.
                    if (mAdapter.getItemCount() == 0)
                        showEmptyView();
                }
            });

            mRecyclerView.setAdapter(mAdapter);
        }
    }


    private void showEmptyView() {
        mRecyclerView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
    }

    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The broadcast is deferred to pause instead of being sent per removal, so deleting
        // several sources yields a single broadcast for that pause.
        if (notifySoucesChanges) {
            Intent intent = new Intent("event_sources_changed");
            intent.putExtra("blocked_source", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean result;
        // The toolbar Up button is handled as a plain back press.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
