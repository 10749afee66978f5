/*
 * Shows the comment being answered, with its body, avatar and the author's name in the title,
 * above a reply box with the user's own avatar. The parent comment is looked up in CommentsManager
 * by the cluster id and comment id passed to newInstance. The send arrow is enabled only while the
 * box has text. A click asks the manager to validate the text, and if it passes, posts the reply
 * to the parent under the same item and cluster and closes the dialog.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;

public class CommentReplyDialog extends DialogFragment {
	CommentsManager commentsMgr;	
	private EditText editComment;
	private ImageView sendComment;
	private Comment parent;
    private ItemViewActivity activity;

    /**
     * onCreateDialog reads all three ids back from the arguments, so this factory is how the
     * dialog should be created.
     */
    public static DialogFragment newInstance(long commentID, long clusterId, long itemId) {
        Bundle args = new Bundle();
        args.putLong("bundle_comment_id", commentID);
        args.putLong("bundle_comment_cluster_id", clusterId);
        args.putLong("bundle_comment_item_id", itemId);
        CommentReplyDialog dialog = new CommentReplyDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be an ItemViewActivity, or this cast throws when the fragment
        // attaches.
        this.activity = (ItemViewActivity) activity;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commentsMgr = CommentsManager.getInstance(getActivity());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_reply_comment, null);

		// We don't need the actions or metadata layouts so hide them
		v.findViewById(R.id.actions).setVisibility(View.GONE);
		v.findViewById(R.id.metadata).setVisibility(View.GONE);

		long commentID = getArguments().getLong("bundle_comment_id");
		final long clusterId = getArguments().getLong("bundle_comment_cluster_id");
        final long itemId = getArguments().getLong("bundle_comment_item_id");
		// Kept in a field because the send click handler passes this same comment to reply.
		parent = commentsMgr.getComment(clusterId, commentID);

		String title = getString(R.string.reply_to, parent.getDisplayName());

		// Update the comment we need to reply to
		TextView commentText = (TextView) v.findViewById(R.id.comment);
		ImageView commentAvatar = (ImageView) v.findViewById(R.id.avatar);
		commentText.setText(parent.getBody());		
		// Adds 8 dp, converted to pixels, of bottom padding only, to separate the quoted comment
		// from the rows below it.
		commentText.setPadding(0, 0, 0, CommonUtilities.getSizeInDp(getActivity(), 8));
		
		ImageLoader imgLoader = new ImageLoader(getActivity());
		imgLoader.loadAvatar(commentAvatar, parent);

		builder.setView(v).setTitle(title);

		editComment = (EditText) v.findViewById(R.id.enter_comment);
		sendComment = (ImageView) v.findViewById(R.id.send_comment);
		sendComment.setEnabled(false);

		editComment.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				// Empty text disables the arrow; it starts disabled because the box starts empty.
				sendComment.setEnabled(s.length() > 0);
			}
		});
		
		editComment.setHint(R.string.enter_reply);

		ImageView userAvatar = (ImageView) v.findViewById(R.id.enter_comment_avatar);		
		imgLoader.loadUserAvatar(getActivity(), userAvatar);
		
		// Handle clicks on the send arrow button
		sendComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String userInput = editComment.getText().toString();
                // When validation fails, nothing is sent and the dialog stays open, so the user
                // can edit the text.
                if(commentsMgr.isValidComment(userInput,itemId)){
				    commentsMgr.reply(userInput, parent, itemId, clusterId);
				    dismiss();
                }
			}
		});
		
		return builder.create();
	}
}
