/*
 * Sends one title and link through a chosen channel: Facebook through FacebookShare, Twitter and
 * LinkedIn through an editable message dialog that opens a web intent URL, the system share
 * chooser, the clipboard, or a chooser of mail apps. Text comes from message(format), and each
 * channel except Facebook ends in onShared here, which reports the link to the server and logs to
 * analytics. Subclasses replace the formats after super() and override message and onShared.
 */
package com.elnovik.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.share.facebook.FacebookShare;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.views.TwitterLinkedinMsgDialog;

/**
 * Shares a link. The message formats of the app config take the title as %1$s, the link as %2$s and the source as %3$s.
 */
public class ShareItemLogic {
    protected final Context mContext;
    protected final String mUrl;
    protected final String mTitle;
    protected final String mSource;
    /**
     * Not final because subclasses such as ShareAppLogic overwrite them in their own constructor.
     */
    protected String facebookFormat;
    protected String twitterFormat;
    protected String emailFormat;

    public ShareItemLogic(Context ctx, String url, String title, String source) {
        mContext = ctx;
        mUrl = url;
        mTitle = title;
        mSource = source;
        ElnovikConfig.AppConfig config = ElnoVikApplication.getinstance().config.getAppConfig();
        facebookFormat = config.getFacebookShareMessageFormat();
        // The V2 Twitter format wins when non-empty; otherwise the older one is used, which may
        // itself be empty.
        twitterFormat = TextUtils.isEmpty(config.getTwitterShareMessageFormatV2())
                ? config.getTwitterShareMessageFormat() : config.getTwitterShareMessageFormatV2();
        emailFormat = config.getEmailShareMessageFormat();
    }

    protected String message(String format) {
        // Example: format "%1$s via %3$s: %2$s" with title "Rain", url "u" and source "News" gives
        // "Rain via News: u"; a null source prints as "null", and an empty or null format gives
        // "title url".
        return TextUtils.isEmpty(format) ? mTitle + " " + mUrl : String.format(format, mTitle, mUrl, mSource);
    }

    /**
     * Runs once the share is handed to another app or the clipboard, not after delivery is
     * confirmed; params go straight to the analytics event.
     */
    protected void onShared(EventParameter... params) {
        CommonUtilities.notifyShareToServer(mContext, mUrl);
        AnalyticsManager.log("User shared an item", params);
    }

    public void shareItemWithFacebook(EventParameter... params) {
        // onShared is not called here; params go on to FacebookShare.
        FacebookShare.shareWithFacebook(mContext, mTitle, mUrl, message(facebookFormat), params);
    }

    public void shareWithTwitter(EventParameter... params) {
        showMessageDialog(true, message(twitterFormat), params);
    }

    public void shareWithLinkedin(EventParameter... params) {
        // LinkedIn starts from the bare title; the link travels separately in the URL built by
        // showMessageDialog.
        showMessageDialog(false, mTitle, params);
    }

    /**
     * Only when the user presses share is the edited text put into a Twitter intent or LinkedIn
     * shareArticle URL, opened in a viewer and counted by onShared; closing the dialog shares
     * nothing. Each part is Uri.encode'd, so spaces and ampersands cannot break the query string.
     */
    private void showMessageDialog(final boolean twitter, String msg, final EventParameter... params) {
        TwitterLinkedinMsgDialog dialog = new TwitterLinkedinMsgDialog(mContext,
                new TwitterLinkedinMsgDialog.OnShareClickListener() {
                    @Override
                    public void onShareMesageEdited(String message) {
                        String url = twitter ? "https://twitter.com/intent/tweet?text=" + Uri.encode(message)
                                : "https://www.linkedin.com/shareArticle?mini=true&url=" + Uri.encode(mUrl)
                                + "&title=" + Uri.encode(mTitle) + "&summary=" + Uri.encode(message);
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        onShared(params);
                    }
                }, twitter);
        dialog.setMessage(msg);
        dialog.show();
    }

    public void showShareItemList(EventParameter... params) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        intent.putExtra(Intent.EXTRA_TEXT, message(emailFormat));
        mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.share_dialog_title)));
        // Fires as soon as the chooser starts, whether or not an app is picked.
        onShared(params);
    }

    public void shareByClipboard(EventParameter... params) {
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies only the link, with the title as the clip label, not the formatted message.
        clipboard.setPrimaryClip(ClipData.newPlainText(mTitle, mUrl));
        Toast.makeText(mContext, R.string.share_link_copied, Toast.LENGTH_SHORT).show();
        onShared(params);
    }

    public void shareByMail(EventParameter... params) {
        // The mailto: data limits the chooser to mail apps, unlike the plain-text chooser of
        // showShareItemList; both send the email format.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        intent.putExtra(Intent.EXTRA_TEXT, message(emailFormat));
        mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.share_dialog_title)));
        onShared(params);
    }
}
