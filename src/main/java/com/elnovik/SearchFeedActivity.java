/*
 * Displays search results handed over in the launching intent as a serialized SearchArticleModel
 * under "bundle_key_search_result", and logs the search to analytics. When the model is missing or
 * has no results, an empty adapter is attached and the empty-text view is revealed. When the
 * intent carries no extras at all, no adapter is set and nothing is logged.
 */
package com.elnovik;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.elnovik.font.TextViewPlus;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.SearchArticleModel;
import com.elnovik.viewadapters.SearchArticleListAdapter;

import java.util.ArrayList;

public class SearchFeedActivity extends ActionBarFragmentActivity {
    private SearchArticleListAdapter mSearchArticleListAdapter;
    private ListView listView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list_view);
        setUpActionBarSearch(getString(R.string.search_results));

        listView = (ListView) findViewById(R.id.listView);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.gray_1)));
        listView.setDividerHeight(1);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            SearchArticleModel searchArticleModel = (SearchArticleModel) bundle.getSerializable("bundle_key_search_result");
            // A results count of zero or less, or a missing model, takes the empty branch.
            if (searchArticleModel != null && searchArticleModel.getResultsCount() > 0)
                mSearchArticleListAdapter = new SearchArticleListAdapter(this, searchArticleModel.getResults());
            else {
                mSearchArticleListAdapter = new SearchArticleListAdapter(this, new ArrayList<>());
                TextViewPlus txtEmpty = (TextViewPlus) findViewById(R.id.txtEmpty);
                txtEmpty.setVisibility(View.VISIBLE);
            }

            listView.setAdapter(mSearchArticleListAdapter);

            // These defaults are logged whenever the model is missing or its query is empty. In
            // that case resultSize stays 0 even if results exist.
            String userQuery = "";
            int resultSize = 0;
            if (searchArticleModel != null && !TextUtils.isEmpty(searchArticleModel.getUserQuery())) {
                userQuery = searchArticleModel.getUserQuery();
                // The logged size comes from the results list itself, not from getResultsCount.
                resultSize = searchArticleModel.getResults().size();
            }

            AnalyticsManager.log("User searched by keyword", EventParameter.from("search string", userQuery),
                    EventParameter.from("Number of search results", resultSize));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.onBackPressed();//finish the activity
        }
        // Returns true for every item, so items other than Home are consumed here and never reach
        // the superclass.
        return true;
    }
}
