package com.elnovik.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovik.R;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Long-tap menu for a cluster's shown item: read later, block source, share, and one row per
 * filed-under topic. After dismissal the has* methods report what changed since the menu opened.
 */
public class LongTapOnSummaryItemDialog extends DialogFragment implements View.OnClickListener,
        FavouriteTopicDialog.OnFavDialogClickListener {

    private Clusters cluster;
    private RelatedItems item;
    private DialogInterface.OnDismissListener onDismissListener;
    private CheckedTextView readLaterView;
    private CheckedTextView blockSourceView;
    private boolean sourceBlockedAtStart;
    private final List<String> topicNames = new ArrayList<>();
    private final List<Integer> topicTypesAtStart = new ArrayList<>();

    public static LongTapOnSummaryItemDialog newInstance(Clusters cluster) {
        LongTapOnSummaryItemDialog dialog = new LongTapOnSummaryItemDialog();
        // The cluster is set on a field, not in the arguments, so it does not survive re-creation.
        dialog.cluster = cluster;
        return dialog;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the cluster is not kept over a re-creation
        if (cluster == null) {
            // With showsDialog off, onCreateDialog, which needs the cluster, is not called.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        item = cluster.getShowedItem();
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_long_tap_summary_item, null);

        readLaterView = (CheckedTextView) v.findViewById(R.id.long_tap_read_later);
        readLaterView.setChecked(item.isReadLater());
        readLaterView.setOnClickListener(this);

        blockSourceView = (CheckedTextView) v.findViewById(R.id.long_tap_block_source);
        blockSourceView.setText(getString(R.string.block_source, item.getAssociatedSource()));
        // This is the baseline for hasChangedSource.
        sourceBlockedAtStart = isSourceBlocked();
        blockSourceView.setChecked(sourceBlockedAtStart);
        blockSourceView.setOnClickListener(this);

        v.findViewById(R.id.long_tap_share).setOnClickListener(this);

        LinearLayout topicsContainer = (LinearLayout) v.findViewById(R.id.long_tap_topics);
        for (Clusters.FileUnder fileUnder : cluster.getFiledUnder()) {
            TextView row = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_long_tap_topic, topicsContainer, false);
            row.setText(fileUnder.get_1());
            row.setOnClickListener(this);
            topicsContainer.addView(row);
            // topicNames and topicTypesAtStart are filled together, so index i refers to the same
            // topic in both.
            topicNames.add(fileUnder.get_1());
            topicTypesAtStart.add(topicType(fileUnder.get_1()));
        }

        return new AlertDialog.Builder(getActivity()).setTitle(item.getTitle()).setView(v).create();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.long_tap_read_later) {
            boolean wasReadLater = item.isReadLater();
            // saveReadLater gets the old state, and the flag is read back from the item afterwards
            // instead of being negated here.
            CommonUtilities.saveReadLater(getActivity(), wasReadLater, item);
            readLaterView.setChecked(item.isReadLater());
            showToast(wasReadLater ? R.string.article_removed_from_read_later : R.string.article_marked_as_read_later);
            if (!wasReadLater) {
                AnalyticsManager.log("User saved an item");
            }
        } else if (viewId == R.id.long_tap_block_source) {
            SourceDBAdapter sourceDBAdapter = SourceDBAdapter.getInstance(getActivity());
            // The check mark, not the database, decides whether this click blocks or unblocks.
            if (blockSourceView.isChecked()) {
                sourceDBAdapter.removeBlockedSource(item.getAssociatedSource());
                showToast(R.string.source_unblocked);
            } else {
                sourceDBAdapter.addBlockedSource(item.getAssociatedSource());
                showToast(R.string.source_blocked);
            }
            // The check mark is flipped after the database write; hasChangedSource and
            // hasBlockedSource read it.
            blockSourceView.setChecked(!blockSourceView.isChecked());
        } else if (viewId == R.id.long_tap_share) {
            CommonUtilities.shareArticle(getActivity(), getFragmentManager(), item, "Long-tap menu");
            dismiss();
        } else {
            // a topic row: favourite, block or read later through the topic's dialog
            String topicName = ((TextView) v).getText().toString();
            FavouriteTopicDialog topicDialog = new FavouriteTopicDialog(getActivity(), this);
            topicDialog.setTopicName(topicName);
            topicDialog.setType(topicType(topicName));
            topicDialog.setCluster(cluster);
            topicDialog.setmClusterId(cluster.clusterID);
            topicDialog.setmItemId(item.getItemID());
            topicDialog.setIsClusterReadLater(item.isReadLater());
            topicDialog.show();
        }
    }

    @Override
    public void onFavDialogClick() {
        // The topic dialog may have changed the read-later state, so it is re-read from the
        // database.
        item.setReadLater(ItemMetaDataDbAdapter.getInstance(getActivity()).getReadLaterItemsIds().contains(item.getItemID()));
        readLaterView.setChecked(item.isReadLater());
    }

    private int topicType(String topicName) {
        Topic topic = TopicDBAdapter.getInstance(getActivity()).getTopicsByName(topicName);
        // A topic not found in the database has type -1.
        return topic == null ? -1 : topic.getTopicType();
    }

    public void sourceChanged() {
        blockSourceView.setChecked(isSourceBlocked());
    }

    private boolean isSourceBlocked() {
        return SourceDBAdapter.getInstance(getActivity()).getAllSourcesNames().contains(item.getAssociatedSource());
    }

    public boolean hasChangedTopics() {
        for (int i = 0; i < topicNames.size(); i++) {
            // The stored Integer is unboxed, so this compares values, not references.
            if (topicType(topicNames.get(i)) != topicTypesAtStart.get(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when a topic went from non-blocking to BLOCK or BLOCK_AND_READ_LATER. Unblocking
     * does not count.
     */
    public boolean hasBlockedTopics() {
        for (int i = 0; i < topicNames.size(); i++) {
            int type = topicType(topicNames.get(i));
            if ((type == Constants.BLOCK || type == Constants.BLOCK_AND_READ_LATER) && topicTypesAtStart.get(i) != Constants.BLOCK
                    && topicTypesAtStart.get(i) != Constants.BLOCK_AND_READ_LATER) {
                return true;
            }
        }
        return false;
    }

    public boolean hasChangedSource() {
        // Blocking and then unblocking within one opening gives false.
        return blockSourceView.isChecked() != sourceBlockedAtStart;
    }

    public boolean hasBlockedSource() {
        return blockSourceView.isChecked();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    private void showToast(int stringId) {
        Toast.makeText(getActivity(), getString(stringId), Toast.LENGTH_SHORT).show();
    }
}
