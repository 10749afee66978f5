package com.elnovik.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.elnovik.R;
import com.elnovik.font.EditTextPlus;
import com.elnovik.menu.DrawerSearchTopicView;

/**
 * Topic wizard dialog. Done and Skip both just dismiss it, and the tab listener switches between
 * the search and popular-topic controls.
 */
public class TopicsWizardDialog extends Dialog {

    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private View imgTopicSearch;
    private ProgressBar searchProgress;
    private EditTextPlus edtSerchTopic;
    private View btnSkip;
    private View txtAddTopic;

    /**
     * The fields used here are assigned in onCreate, so tab events must not arrive before it has
     * run.
     */
    private DrawerSearchTopicView.OnTabSelectedListener tabListener = new DrawerSearchTopicView.OnTabSelectedListener() {
        @Override
        public void onTabSelected(View view) {

            int popularTopicVisibility;
            int searchTopicVisibility;
            if(view.getId() == R.id.search_tab_btn) {
                popularTopicVisibility = View.GONE;
                searchTopicVisibility = View.VISIBLE;
            } else {
                popularTopicVisibility = View.VISIBLE;
                searchTopicVisibility = View.GONE;
                // The progress bar is hidden only when leaving search; it is never shown here.
                searchProgress.setVisibility(View.GONE);

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the keyboard opened for the search field once the search tab is left.
                imm.hideSoftInputFromWindow(edtSerchTopic.getWindowToken(),0);
            }

            imgTopicSearch.setVisibility(searchTopicVisibility);
            edtSerchTopic.setVisibility(searchTopicVisibility);

            btnSkip.setVisibility(popularTopicVisibility);
            txtAddTopic.setVisibility(popularTopicVisibility);
        }
    };

    public TopicsWizardDialog(Context context, boolean cancelable,
                              OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public TopicsWizardDialog(Context context, int theme) {
        super(context, theme);
    }

    public TopicsWizardDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setContentView, which is why it sits here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.topics_wizard_layout);

        findViewById(R.id.btnDone).setOnClickListener(doneListener);

        DrawerSearchTopicView drawerSearchTopicView = getPopularTopicsView();
        drawerSearchTopicView.setOnTabSelectedListener(tabListener);
        drawerSearchTopicView.setFromWizardDialog(true);

        imgTopicSearch = findViewById(R.id.imgTopicSearch);
        searchProgress = (ProgressBar) findViewById(R.id.searchProgress);
        edtSerchTopic = (EditTextPlus) findViewById(R.id.edtSerchTopic);

        btnSkip = findViewById(R.id.btnSkip);
        txtAddTopic = findViewById(R.id.txtAddTopic);
        btnSkip.setOnClickListener(doneListener);
    }

    /**
     * Looks the view up on every call and returns null until the content view is set.
     */
    public DrawerSearchTopicView getPopularTopicsView() {
        return (DrawerSearchTopicView) findViewById(R.id.drawerTopicSearchView);
    }

    /**
     * Null until onCreate has run.
     */
    public EditTextPlus getSearchBar() {
        return edtSerchTopic;
    }

    public ProgressBar getSearchProgress() {
        return searchProgress;
    }
}
