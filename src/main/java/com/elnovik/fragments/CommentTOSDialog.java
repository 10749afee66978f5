/*
 * Shows the commenting terms in an alert dialog. Accept starts CommentsManager.acceptTOS, which
 * stores acceptance only after the server's accept_tos.do call succeeds, so the flag is not set at
 * the moment of the tap; decline just closes the dialog and leaves the stored flag as it was.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.elnovik.R;
import com.elnovik.social.CommentsManager;

/**
 * Shows the commenting terms; accepting them is recorded through CommentsManager.
 */
public class CommentTOSDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.comment_tos_title)
                .setMessage(R.string.comment_tos_text)
                .setPositiveButton(R.string.comment_tos_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommentsManager.getInstance(getActivity()).acceptTOS();
                    }
                })
                .setNegativeButton(R.string.comment_tos_decline, null)
                .create();
    }
}
