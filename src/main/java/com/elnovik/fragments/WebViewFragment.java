/*
 * Shows one article URL inside an embedded WebView, with back, forward, refresh and share actions
 * in the options menu. The URL comes from the getInstance arguments, setUrl or setItem, and it is
 * loaded with a Referer header both at first and for every link the page follows. Progress
 * callbacks update a percentage toast and call setImageAlpha, which enables or dims the back and
 * forward icons. loadUrl switches to a new URL by blanking the view and setting clearHistory, so
 * the previous article's history is dropped once the new page reaches 100%. The fragment instance
 * is retained across configuration changes, and the WebView's own state goes through the
 * saved-instance Bundle.
 */
package com.elnovik.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.RelatedItems;
import com.elnovik.share.ShareItemLogic;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.views.ShareDialog;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends Fragment {
    private WebView mWebView;
    /**
     * Sent with the first load, with loadUrl() and with every navigation caught in
     * shouldOverrideUrlLoading, so each page request carries the same Referer.
     */
    Map<String, String> extraHeaders;
    /**
     * Reused for every progress update. It is null between onStop and the next onStart, which is
     * why onProgressChanged checks it before use.
     */
    private Toast toast;
    private String url, progress, title, source;
    private MenuItem previous, next, refresh, share;
    /**
     * Icon alpha on the 0–255 scale: 255 draws an enabled icon fully opaque, and 100 dims a
     * disabled or just-pressed one.
     */
    int enabledAlpha = 255, disabledAlpha = 100;
    /**
     * Set by loadUrl() and cleared once progress reaches 100. While it is true, setImageAlpha
     * keeps both back and forward disabled even if the WebView still reports history.
     */
    private boolean clearHistory;
    private RelatedItems item;

    public static WebViewFragment getInstance(String url){
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("item_url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps url, title, source and item when the activity is recreated.
        // The null check lets a URL set through setUrl or setItem before onCreate win over the
        // argument.
        setRetainInstance(true);
        if (url == null && getArguments() != null) {
            url = getArguments().getString("item_url");
        }
        extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Referer", "http://www.referrer.example/");
        // progress is still null here, so the toast has no text until the first onProgressChanged
        // sets it.
        toast =  Toast.makeText(getActivity(), progress, Toast.LENGTH_SHORT);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        mWebView = (WebView) view.findViewById(R.id.webView);
        setUpWebView();
        // When there is a saved state, the back/forward list written in onSaveInstanceState is
        // restored instead of loading url again.
        if(savedInstanceState !=null){
            mWebView.restoreState(savedInstanceState);
        }else {
            // Loads only on Wi-Fi and only with a non-empty URL. Otherwise the view stays blank
            // until loadUrl() is called.
            if (!TextUtils.isEmpty(url) && NetworkUtil.isUsingWifi(getActivity()))
                mWebView.loadUrl(url, extraHeaders);
        }
        return view;
    }

    private void setUpWebView() {
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // The true argument also clears cached files on disk, so each new view starts without
        // cached pages.
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(true);
        mWebView.setWebViewClient(new WebViewClient() {
            // Reloads the link in this WebView with extraHeaders. Returning true tells the WebView
            // the load has been handled here, so it does not start its own load without the
            // header.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url, extraHeaders);
                return true;
            }

            // Refreshes the back/forward icons as soon as a navigation starts and again when it
            // finishes, because the history changes at those points.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                setImageAlpha();
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            public void onPageFinished(WebView view, String url) {
                setImageAlpha();
                super.onPageFinished(view, url);
            }
        });
    }

    private class MyWebChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The toast is shown only while the fragment is visible. Setting progress here means a
            // toast rebuilt in onStart starts from the last known percentage.
            if (toast != null && !isHidden()) {
                progress = newProgress + "%";
                toast.setText(progress);
                toast.show();
            }
            setImageAlpha();
            // Clearing only at 100% lets the new page become the sole history entry. This drops
            // the blank page and the previous article that were left in the list before the load.
            if(newProgress == 100 && clearHistory){
                mWebView.clearHistory();
                clearHistory = false;
            }   
        }
    }

    @Override
    public void onDestroy() {
        // The destroy is delayed by the zoom-controls timeout plus one second. The zoom controls
        // enabled in setUpWebView have then timed out before the WebView is released, and mWebView
        // is nulled so later calls are skipped.
        long ms =ViewConfiguration.getZoomControlsTimeout();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mWebView != null){
                    mWebView.destroy();
                    mWebView = null;
                }
            }
        }, ms+1000);

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (toast == null) {
            toast = Toast.makeText(getActivity(), progress, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelToast();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's back/forward list into the same Bundle that onCreateView passes to
        // restoreState.
        mWebView.saveState(outState);
    }

    /**
     * Gives visual feedback for actions that have no enabled/disabled state: the icon dims to
     * disabledAlpha for 300 ms and then returns to enabledAlpha.
     */
    private void showPressedState(final MenuItem item) {
        item.getIcon().setAlpha(disabledAlpha);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                item.getIcon().setAlpha(enabledAlpha);
            }
        }, 300);
    }

    public void setUrl(String url){
        this.url = url;
    }

    /**
     * A null item is ignored, so the previous item, url, title and source stay in place. Title and
     * source are used later by the share action.
     */
    public void setItem(RelatedItems item){
        if(item != null) {
            this.item = item;
            url = item.getUri();
            title = item.getTitle();
            source = item.getAssociatedSource();
        }
    }

    public RelatedItems getItem(){
        return item;
    }

    /**
     * Does nothing until the view exists, or when the current history entry already shows url.
     * Otherwise it stops the old load, blanks and clears the view, and marks history for clearing
     * once the new page completes.
     */
    public void loadUrl(){
        if(mWebView != null && !getLastLoadedUrl().equals(url)) {
            mWebView.stopLoading();
            clearWebView();
            clearHistory = true;
            mWebView.loadUrl(url, extraHeaders);
        }
    }

    /**
     * Called on page start, on page finish and on every progress change. Each nav item is enabled
     * only if the WebView can move that way and no history clear is pending. The null checks cover
     * the time before onCreateOptionsMenu has run.
     */
    public void setImageAlpha(){
        if(mWebView != null){
            if(previous != null) {
                if (mWebView.canGoBack() && !clearHistory) {
                    previous.setEnabled(true);
                    previous.getIcon().setAlpha(enabledAlpha);
                } else {
                    previous.setEnabled(false);
                    previous.getIcon().setAlpha(disabledAlpha);
                }
            }
            if(next != null) {
                if (mWebView.canGoForward() && !clearHistory) {
                    next.setEnabled(true);
                    next.getIcon().setAlpha(enabledAlpha);
                } else {
                    next.setEnabled(false);
                    next.getIcon().setAlpha(disabledAlpha);
                }
            }
        }
    }

    /**
     * Cancels any visible progress toast and drops it, so nothing is shown after onStop; onStart
     * builds a new one.
     */
    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_webview_activity, menu);
        // Keeps references to the menu items so setImageAlpha and showPressedState can change
        // their icons outside menu callbacks.
        previous = menu.findItem(R.id.actionPrevious);
        next = menu.findItem(R.id.actionNext);
        refresh = menu.findItem(R.id.actionRefresh);
        share = menu.findItem(R.id.actionShare);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.actionPrevious) {
            // Back and forward are logged and performed only when the WebView has history in that
            // direction. Otherwise the tap is consumed with no effect.
            if (mWebView.canGoBack()) {
                AnalyticsManager.log("Back button pressed in webview");
                mWebView.goBack();
            }
        } else if (itemId == R.id.actionNext) {
            if (mWebView.canGoForward()) {
                AnalyticsManager.log("Forward button pressed in webview");
                mWebView.goForward();
            }
        } else if (itemId == R.id.actionRefresh) {
            showPressedState(refresh);
            mWebView.reload();

        } else if (itemId == R.id.actionShare) {
            showPressedState(share);
            // These two parameters are the same for every share target and are attached to the
            // analytics event together with the target chosen in the dialog.
            final EventParameter sharedFrom = EventParameter.from("Shared from", "WebView");
            final EventParameter itemType = EventParameter.from("Item type", "Article");

            final ShareDialog dialog = ShareDialog.newInstance(new ShareDialog.onShareClickListener() {
                ShareItemLogic mShareItemLogic;

                @Override
                public void onClick(int shareWhere) {

                    // Built at click time, so the share uses the url, title and source current
                    // when the user picks a target, not the values from when the menu was opened.
                    mShareItemLogic = new ShareItemLogic( getActivity(),  url, title, source);

                    // Each share-dialog constant maps to one ShareItemLogic method and its own
                    // "Social Network" label. An unknown value shares nothing.
                    if (shareWhere == ShareDialog.FACEBOOK_SHARE) {
                        final EventParameter socialNetwork = EventParameter.from("Social Network", "Facebook");
                        mShareItemLogic.shareItemWithFacebook(sharedFrom, itemType, socialNetwork);
                    } else if (shareWhere == ShareDialog.TWITTER_SHARE) {
                        final EventParameter socialNetwork = EventParameter.from("Social Network", "Twitter");
                        mShareItemLogic.shareWithTwitter(sharedFrom, itemType, socialNetwork);
                    } else if (shareWhere == ShareDialog.POCKET_SHARE) {
                        final EventParameter socialNetwork = EventParameter.from("Social Network", "By Share List(Uncertain)");
                        mShareItemLogic.showShareItemList(sharedFrom, itemType, socialNetwork);
                    } else if (shareWhere == ShareDialog.LINKEDIN_SHARE) {
                        final EventParameter socialNetwork = EventParameter.from("Social Network", "Linkedin");
                        mShareItemLogic.shareWithLinkedin(sharedFrom, itemType, socialNetwork);
                    } else if (shareWhere == ShareDialog.COPYURL_SHARE) {
                        final EventParameter socialNetwork = EventParameter.from("Social Network", "By Copy URL(Uncertain)");
                        mShareItemLogic.shareByClipboard(sharedFrom, itemType, socialNetwork);
                    } else if (shareWhere == ShareDialog.EMAIL_SHARE) {
                        final EventParameter socialNetwork = EventParameter.from("Social Network", "By EMail(Uncertain)");
                        mShareItemLogic.shareByMail(sharedFrom, itemType, socialNetwork);
                    }
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), " sharedialog");

        } else {
            // Only menu IDs not handled here go to the superclass. The four handled actions fall
            // through to return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void clearWebView(){
        if(mWebView != null){
            // Below API 18 the old page is wiped with clearView. From 18 on, loading about:blank
            // replaces it. The history is then cleared, and clearCache(false) drops the in-memory
            // cache but keeps files on disk.
            if(Build.VERSION.SDK_INT < 18){
                mWebView.clearView();
            }else{
                mWebView.loadUrl("about:blank");
            }
            mWebView.clearHistory();
            mWebView.stopLoading();
            mWebView.clearCache(false);
        }
    }

    /**
     * Returns the URL of the current back/forward entry, or an empty string when there is no view,
     * no list or no entries. loadUrl compares this against url to skip reloading the same page.
     */
    private String getLastLoadedUrl(){
        String lastLoadedUrl = "";
        WebBackForwardList mWebBackForwardList;
        if(mWebView != null && mWebView.copyBackForwardList() != null) {
            mWebBackForwardList = mWebView.copyBackForwardList();
            if(mWebBackForwardList.getSize() <= 0) return lastLoadedUrl;
            WebHistoryItem historyItem = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex());
            if (historyItem != null && historyItem.getUrl() != null) {
                lastLoadedUrl = historyItem.getUrl();
            }
        }
        return lastLoadedUrl;
    }
}
