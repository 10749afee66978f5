/*
 * Opens a page in a WebView, taking its uri, title and source from the intent extras. A fixed
 * Referer header is sent on the first load and on every link followed inside the page. Toolbar
 * items go back, go forward, reload, or open a share dialog whose choice is routed to
 * ShareItemLogic with the same url, title and source. MyWebChromeClient shows load progress as a
 * percentage toast, and setImageAlpha enables or dims the previous/next icons on every page start
 * and progress change. The toast is rebuilt in onStart and cancelled in onStop and onBackPressed.
 * WebView history is saved and restored across recreation, and the WebView is destroyed on a delay
 * after onDestroy.
 */
package com.elnovik;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.share.ShareItemLogic;
import com.elnovik.views.ShareDialog;

import java.util.HashMap;
import java.util.Map;

@SuppressLint({"SetJavaScriptEnabled", "ShowToast"})
public class WebViewActivity extends ActionBarFragmentActivity {

    private static final String TAG = WebViewActivity.class.getSimpleName();
    // Assigned only in onCreateOptionsMenu, so they are null until the menu exists; setImageAlpha
    // checks for that.
    private MenuItem previous, next, refresh, share;
    private Toast toast;
    // Text shown in the progress toast. It is null when the toast is first made and becomes a
    // string such as "42%" once progress arrives.
    private String progress;
    private WebView mWebView;
    private String url;
    private String source;
    private String title;
    private HashMap<String, String> mFlurryParamsShareItem;
    private Map<String, String> extraHeaders;
    // Drawable alpha runs from 0 to 255. 255 draws an icon fully opaque, while 100 shows it dimmed
    // as disabled or pressed.
    int enabledAlpha = 255;
    int disabledAlpha = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        setupActionBarWebView();

        // The same header map is passed to every loadUrl call, including the ones made for
        // followed links.
        extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Referer", "http://www.portal.example/");

        Bundle bundle = getIntent().getExtras();
        // Without extras, url, title and source stay null.
        if (bundle != null) {
            url = getIntent().getExtras().getString("uri");
            title = getIntent().getExtras().getString("title");
            source = getIntent().getExtras().getString("associatedSource");
        }

        setUpWebView();

        // Restores the saved back/forward history onto the WebView that setUpWebView has just
        // configured.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }

        // The toast is created once here, and again in onStart after cancelToast has nulled it.
        toast = Toast.makeText(this, progress, Toast.LENGTH_SHORT);
    }

    private void setUpWebView() {
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A blank page is loaded and the cache cleared before the real URL is requested at the end
        // of this method.
        mWebView.loadUrl("about:blank");
        mWebView.clearCache(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(true);

        // Each navigated URL is reloaded with extraHeaders, and returning true stops the WebView
        // from also loading it without the header.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url, extraHeaders);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // History has changed by the time a new page starts, so the previous/next icons
                // are re-evaluated here.
                setImageAlpha();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        // The real load happens only after both clients are attached, so its progress and
        // page-start callbacks are delivered.
        mWebView.loadUrl(url, extraHeaders);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Flushes cookies to storage whenever the activity pauses.
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The destroy is delayed by the zoom-controls timeout plus 1000 ms, giving the built-in
        // zoom controls enabled in setUpWebView time to go away. For example, a 3000 ms timeout
        // gives a 4000 ms delay. The null check and reset keep destroy from running twice.
        long zoomControlDuration = ViewConfiguration.getZoomControlsTimeout();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.destroy();
                    mWebView = null;
                }
            }
        }, zoomControlDuration + 1000);

        super.onDestroy();
    }

    @Override
    public void finish() {
        // Empties the window's decor view before the activity finishes.
        ViewGroup view = (ViewGroup) this.getWindow().getDecorView();
        view.removeAllViews();
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The toast is null here after onStop cancelled it, so it is rebuilt and progress toasts
        // resume when the user returns.
        if (toast == null) {
            toast = Toast.makeText(this, progress, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelToast();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward history so onCreate can restore it.
        mWebView.saveState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_webview_activity, menu);

        // Keeps references to the items so setImageAlpha and showPressedState can change their
        // state and icons later.
        previous = menu.findItem(R.id.actionPrevious);
        next = menu.findItem(R.id.actionNext);
        refresh = menu.findItem(R.id.actionRefresh);
        share = menu.findItem(R.id.actionShare);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // If Up would leave this app's task, or this is the task root, a new back stack is
            // built from the parent activity. Otherwise it navigates up within the current task.
            if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
                // This activity is NOT part of this app's task, so create a new task
                // when navigating up, with a synthesized back stack.
                TaskStackBuilder.create(this)
                        // Add all of this activity's parents to the back stack
                        .addNextIntentWithParentStack(upIntent)
                                // Navigate up to the closest parent
                        .startActivities();
            } else {
                // This activity is part of this app's task, so simply
                // navigate up to the logical parent activity.
                NavUtils.navigateUpTo(this, upIntent);
            }
        } else if (itemId == R.id.actionPrevious) {
            // Back and forward do nothing when there is no history in that direction; analytics
            // logs only real moves.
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
            // Refresh and share briefly dim their icon as press feedback before acting.
            showPressedState(refresh);
            mWebView.reload();
        } else if (itemId == R.id.actionShare) {
            showPressedState(share);
            final EventParameter sharedFrom = EventParameter.from("Shared from", "WebView");
            final EventParameter itemType = EventParameter.from("Item type", "Article");

            // The listener maps the option picked in the dialog to one ShareItemLogic method,
            // tagging the event with the matching social-network parameter.
            ShareDialog shareDialog = ShareDialog.newInstance(new ShareDialog.onShareClickListener() {
                @Override
                public void onClick(int selectedOption) {
                    // A fresh ShareItemLogic is built on each click from the page's current url,
                    // title and source fields.
                    final ShareItemLogic mShareItemLogic = new ShareItemLogic(WebViewActivity.this, url, title, source);
                    if (selectedOption == ShareDialog.FACEBOOK_SHARE) {
                        EventParameter socialNetwork = EventParameter.from("Social Network", "Facebook");
                        mShareItemLogic.shareItemWithFacebook(sharedFrom, itemType, socialNetwork);
                    } else if (selectedOption == ShareDialog.TWITTER_SHARE) {
                        EventParameter socialNetwork = EventParameter.from("Social Network", "Twitter");
                        mShareItemLogic.shareWithTwitter(sharedFrom, itemType, socialNetwork);
                    } else if (selectedOption == ShareDialog.POCKET_SHARE) {
                        EventParameter socialNetwork = EventParameter.from("Social Network", "By Share List(Uncertain)");
                        mShareItemLogic.showShareItemList(sharedFrom, itemType, socialNetwork);
                    } else if (selectedOption == ShareDialog.LINKEDIN_SHARE) {
                        EventParameter socialNetwork = EventParameter.from("Social Network", "Linkedin");
                        mShareItemLogic.shareWithLinkedin(sharedFrom, itemType, socialNetwork);
                    } else if (selectedOption == ShareDialog.COPYURL_SHARE) {
                        EventParameter socialNetwork = EventParameter.from("Social Network", "By Copy URL(Uncertain)");
                        mShareItemLogic.shareByClipboard(sharedFrom, itemType,socialNetwork);
                    } else if (selectedOption == ShareDialog.EMAIL_SHARE) {
                        EventParameter socialNetwork = EventParameter.from("Social Network", "By EMail(Uncertain)");
                        mShareItemLogic.shareByMail(sharedFrom, itemType, socialNetwork);
                    }
                }
            });
            shareDialog.show(getSupportFragmentManager(), " sharedialog");
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void showPressedState(final MenuItem item) {
        // Dims the icon to 100, then restores it to 255 after 300 ms on the main thread.
        item.getIcon().setAlpha(disabledAlpha);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                item.getIcon().setAlpha(enabledAlpha);
            }
        }, 300);
    }

    @Override
    public void onBackPressed() {
        // The toast is cancelled first so a progress message does not linger after the screen
        // closes; finish then runs before the default back handling.
        cancelToast();
        finish();
        super.onBackPressed();
    }

    // For each toolbar item that exists, enables or disables it from canGoBack or canGoForward and
    // dims its icon to match. Nothing changes while the WebView or the items are null.
    public void setImageAlpha() {
        if (mWebView != null) {
            if (previous != null) {
                if (mWebView.canGoBack()) {
                    previous.setEnabled(true);
                    previous.getIcon().setAlpha(enabledAlpha);
                } else {
                    previous.setEnabled(false);
                    previous.getIcon().setAlpha(disabledAlpha);
                }
            }
            if (next != null) {
                if (mWebView.canGoForward()) {
                    next.setEnabled(true);
                    next.getIcon().setAlpha(enabledAlpha);
                } else {
                    next.setEnabled(false);
                    next.getIcon().setAlpha(disabledAlpha);
                }
            }
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The toast is null between onStop and onStart, so progress during that time is not
            // shown, though the icons are still updated.
            if (toast != null) {
                // A progress of 42 becomes the text "42%", and the toast is shown again with it.
                progress = newProgress + "%";
                toast.setText(progress);
                toast.show();
            }
            setImageAlpha();
        }
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
            // Clearing the reference lets onStart detect that a new toast must be made and lets
            // onProgressChanged skip showing it.
            toast = null;
        }
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            super.unregisterReceiver(receiver);
        } catch (Exception e) {
            Crashlytics.log("i saved your ass stupid android");
            Crashlytics.logException(e);
        }
    }
}
