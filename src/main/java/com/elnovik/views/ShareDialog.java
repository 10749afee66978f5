/*
 * Shows a list of share targets. A tap goes to the listener given to newInstance, or, when the
 * dialog was built without arguments, shares the app through ShareAppLogic; in every case it then
 * closes the dialog. The listener lives only in a field, not in the arguments. After the fragment
 * is recreated the field is null while the has_listener argument remains, so a tap then only
 * closes the dialog.
 */
package com.elnovik.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.elnovik.R;
import com.elnovik.grow.EventParameter;
import com.elnovik.share.ShareAppLogic;

/**
 * Lets the user pick where to share. With a listener the choice goes to it, without one the app itself is shared.
 */
public class ShareDialog extends DialogFragment {
    /**
     * Each constant equals the index of its entry in the options array built in onCreateDialog, so
     * the two orders must change together.
     */
    public static final int FACEBOOK_SHARE = 0;
    public static final int TWITTER_SHARE = 1;
    public static final int LINKEDIN_SHARE = 2;
    public static final int EMAIL_SHARE = 3;
    public static final int COPYURL_SHARE = 4;
    public static final int POCKET_SHARE = 5;

    private onShareClickListener mListener;

    public interface onShareClickListener {
        void onClick(int type);
    }

    public static ShareDialog newInstance(onShareClickListener listener) {
        ShareDialog dialog = new ShareDialog();
        Bundle args = new Bundle();
        args.putBoolean("has_listener", true);
        dialog.setArguments(args);
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The sixth entry, share_more, has index 5 and therefore arrives as POCKET_SHARE.
        String[] options = {getString(R.string.facebook), getString(R.string.twitter), getString(R.string.share_linkedin),
                getString(R.string.share_email), getString(R.string.share_copy_link), getString(R.string.share_more)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.share_dialog_title)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int type) {
                        if (mListener != null) {
                            mListener.onClick(type);
                        } else if (getArguments() == null) {
                            shareApp(type);
                        }
                        dismiss();
                    }
                })
                .create();
    }

    private void shareApp(int type) {
        ShareAppLogic logic = new ShareAppLogic(getActivity());
        // Every choice is logged as shared from the side menu; an index that matches no constant
        // shares nothing.
        EventParameter from = EventParameter.from("Shared from", "Side menu");
        if (type == FACEBOOK_SHARE) {
            logic.shareItemWithFacebook(from, EventParameter.from("Social Network", "Facebook"));
        } else if (type == TWITTER_SHARE) {
            logic.shareWithTwitter(from, EventParameter.from("Social Network", "Twitter"));
        } else if (type == LINKEDIN_SHARE) {
            logic.shareWithLinkedin(from, EventParameter.from("Social Network", "Linkedin"));
        } else if (type == EMAIL_SHARE) {
            logic.shareByMail(from, EventParameter.from("Social Network", "By EMail"));
        } else if (type == COPYURL_SHARE) {
            logic.shareByClipboard(from, EventParameter.from("Social Network", "By Copy URL"));
        } else if (type == POCKET_SHARE) {
            logic.showShareItemList(from, EventParameter.from("Social Network", "By Share List"));
        }
    }
}
