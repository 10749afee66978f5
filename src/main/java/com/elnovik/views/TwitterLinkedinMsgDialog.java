/*
 * Shows a dialog where the user edits a message before sharing it to Twitter or LinkedIn, with a
 * live remaining-character counter in the Twitter case. The caller builds it with a listener and
 * the isFromTwitter flag and calls setMessage before it is shown, since onCreate fills the input
 * from mMessage and, for Twitter, reads its length. onCreate inflates the layout, sizes it to the
 * screen and wires the submit and cancel buttons. checkTweetLength runs once at start and after
 * every edit to enable or disable submit. Submit dismisses the dialog and hands the text to
 * OnShareClickListener.onShareMesageEdited through redirectToApp.
 */
package com.elnovik.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovik.R;

public class TwitterLinkedinMsgDialog extends Dialog {

    private EditText mEditTextMeg;
    private String mMessage;
    private Context mContext;
    private TextView txtCharactersLimit;
    private Button twiLnkMsgSubmit;
    /**
     * Character budget used by checkTweetLength; the remaining count is maxChars minus the current
     * text length.
     */
    int maxChars = 140;

    private boolean isFromTwitter;

    private OnShareClickListener onShareClickListener;

    public TwitterLinkedinMsgDialog(Context context, OnShareClickListener clickListener, boolean isFromTwitter) {
        super(context);
        this.mContext = context;
        this.isFromTwitter = isFromTwitter;
        this.onShareClickListener = clickListener;
    }

    public void setMessage(String msg) {
        this.mMessage = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because a window feature can't be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.twit_link_msg_dialog_layout);

        // Runs right after setContentView because it looks up lnrLtTwitLinkShare in the inflated
        // layout.
        initializeView();

        View viewBack = getWindow().getDecorView();
        // Makes the window behind the content transparent, so only the layout's own background is
        // visible.
        viewBack.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));

        txtCharactersLimit = (TextView) findViewById(R.id.txtCharactersLimit);
        mEditTextMeg = (EditText) findViewById(R.id.text_input_twit_link);
        mEditTextMeg.setText(mMessage);

        twiLnkMsgSubmit = (Button) findViewById(R.id.TwiLnkMsgSubmit);

        twiLnkMsgSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                redirectToApp();
            }
        });

        if (isFromTwitter) {
            // Sets the counter color and the submit state for the initial message before any
            // typing happens.
            checkTweetLength(mMessage.toString());
            TextView title = ((TextView) findViewById(R.id.textTwitLinkShare));
            title.setText(mContext.getResources().getString(R.string.item_share_twitter));
            txtCharactersLimit.setVisibility(View.VISIBLE);
            txtCharactersLimit.setText((maxChars - mMessage.length()) + "");

            // Rechecks the length after each edit; the other two callbacks are required by
            // TextWatcher but do nothing.
            mEditTextMeg.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    checkTweetLength(s.toString());
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });

        } else {
            TextView title = ((TextView) findViewById(R.id.textTwitLinkShare));
            title.setText(mContext.getResources().getString(R.string.item_share_linkedin));
        }
        findViewById(R.id.TwiLnkMsgCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The back key then dismisses the dialog without calling the listener, just as the cancel
        // button does.
        setCancelable(true);
    }

    private void checkTweetLength(String tweetMessage) {
        int charactersRemaining = maxChars - tweetMessage.length();
        txtCharactersLimit.setText(charactersRemaining + "");
        // Zero counts as over the limit: with maxChars 140, a 140-character text leaves 0 and
        // disables submit, 139 characters leave 1 and enable it, and 150 characters show -10 in
        // red.
        if (charactersRemaining <= 0) {
            txtCharactersLimit.setTextColor(Color.parseColor("#FFFF0000"));
            twiLnkMsgSubmit.setAlpha(0.5f);
            twiLnkMsgSubmit.setEnabled(false);
            // Both enabled and clickable are cleared, and the button is dimmed to half alpha so
            // that its state is visible.
            twiLnkMsgSubmit.setClickable(false);
        } else {
            txtCharactersLimit.setTextColor(Color.parseColor("#FF000000"));
            twiLnkMsgSubmit.setAlpha(1f);
            twiLnkMsgSubmit.setEnabled(true);
            twiLnkMsgSubmit.setClickable(true);
        }
    }

    private void initializeView() {
        int[] dimensions;
        // Size the content to the screen minus a margin of 20dp in width and 60dp in height
        LinearLayout mContent = (LinearLayout) findViewById(R.id.lnrLtTwitLinkShare);
        mContent.setOrientation(LinearLayout.VERTICAL);

        Display display = getWindow().getWindowManager().getDefaultDisplay();

        float scale = getContext().getResources().getDisplayMetrics().density;
        dimensions = new int[]{display.getWidth(), display.getHeight()}; // dimensions[0] is the screen width and dimensions[1] the screen height
        // Example: a 1080 by 1920 pixel display at density 3 gives 1080 - 60 = 1020 pixels wide
        // and 1920 - 180 = 1740 pixels high; the int casts drop any fraction.
        mContent.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (dimensions[0] - (20 * scale)),
                (int) (dimensions[1] - (60 * scale))));
    }

    /**
     * Passes the edited message, or the original one if the input is empty, to the listener.
     */
    protected void redirectToApp() {
        String shareMsg = mEditTextMeg.getText().toString();
        if (shareMsg.isEmpty())
            shareMsg = mMessage;
        // The listener is not null-checked, so the constructor must receive a non-null
        // OnShareClickListener.
        onShareClickListener.onShareMesageEdited(shareMsg);
    }

    public interface OnShareClickListener {
        void onShareMesageEdited(String message);
    }

}
