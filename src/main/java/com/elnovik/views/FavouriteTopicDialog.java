/*
 * Long-tap menu for one topic with three icons, favourite, block and read later, whose selected
 * state mirrors the topic's stored type. The caller sets the topic name, type, cluster, cluster
 * id, item id and read-later flag before showing it. onCreate reads the name and type to build the
 * Topic and set the first selection, and the click handlers use the cluster. An icon click usually
 * deletes the stored topic row by name and writes a new one whose type combines the chosen states.
 * It also updates the cluster's read-later flag, and in the read-later branch the item metadata
 * too, then shows a toast and notifies the listener. Any click closes the dialog 300 ms later from
 * a background thread.
 */
package com.elnovik.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovik.R;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.Topic;
import com.elnovik.utilities.Constants;

public class FavouriteTopicDialog extends Dialog implements View.OnClickListener {

    private Context mContext;

    private ImageView imgDialogFavourite;
    private ImageView imgDialogBlock;
    private ImageView imgDialogReadLater;

    private String topicName;

    private int type;
    private TopicDBAdapter dbAdapter;
    private Topic mTopic;
    private Clusters cluster;
    private long mItemId;
    private long mClusterId;
    private boolean isClusterReadLater;

    private OnFavDialogClickListener mOnFavDialogClickListener;

    private Animation extra_zoom_in_animation;

    public interface OnFavDialogClickListener {

        void onFavDialogClick();
    }

    public FavouriteTopicDialog(Context context, OnFavDialogClickListener onFavDialogClickListener) {
        super(context);
        mContext = context;
        dbAdapter = TopicDBAdapter.getInstance(context);
        mOnFavDialogClickListener = onFavDialogClickListener;
        // Loaded once and replayed on whichever view is clicked.
        extra_zoom_in_animation = AnimationUtils.loadAnimation(mContext, R.anim.extra_zoom_in_animation);
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getmClusterId() {
        return mClusterId;
    }

    public void setmClusterId(long mClusterId) {
        this.mClusterId = mClusterId;
    }

    public long getmItemId() {
        return mItemId;
    }

    public void setmItemId(long mItemId) {
        this.mItemId = mItemId;
    }

    public Clusters getCluster() {
        return cluster;
    }

    public void setCluster(Clusters mCluster) {
        this.cluster = mCluster;
    }

    public void setIsClusterReadLater(boolean isReadLater) {
        this.isClusterReadLater = isReadLater;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.favourite_topic_dialog);
        View viewBack = getWindow().getDecorView();
        viewBack.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));

        TextView txtDialogTopicName = (TextView) findViewById(R.id.txtDialogTopicName);
        txtDialogTopicName.setText(topicName);
        txtDialogTopicName.setOnClickListener(this);

        imgDialogFavourite = (ImageView) findViewById(R.id.imgDialogFavourite);
        imgDialogBlock = (ImageView) findViewById(R.id.imgDialogBlock);
        imgDialogReadLater = (ImageView) findViewById(R.id.imgDialogReadLater);

        findViewById(R.id.imgDialogFavourite).setOnClickListener(this);
        findViewById(R.id.imgDialogBlock).setOnClickListener(this);
        findViewById(R.id.imgDialogReadLater).setOnClickListener(this);

        // Must follow the findViewById calls above, because setTypeSelection writes to the three
        // icon fields.
        setDefaultSelection(type);

        // A fresh Topic carrying only the name and current locale; each click sets its type before
        // it is written.
        mTopic = new Topic();
        mTopic.setTopicName(topicName);
        mTopic.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
        setCancelable(true);
    }

    @Override
    public void onClick(final View v) {
        v.startAnimation(extra_zoom_in_animation);
        int viewId = v.getId();
        // Captured before any branch changes the selections, so the checks below see the state as
        // it was when the dialog opened or after the last click.
        final boolean isReadLaterSelected = imgDialogReadLater.isSelected();
        if (viewId == R.id.imgDialogFavourite) {
            // The stored row for this name is removed first; the branch below either writes one
            // back with the new type or leaves none.
            dbAdapter.deleteByTopicName(topicName);

            if (!imgDialogFavourite.isSelected()) {
                // Read later counts as active if its icon is selected or the caller flagged the
                // cluster as read later. For example, starring with read later active stores
                // FAVOURITE_AND_READ_LATER and saves the cluster with readLater true, so
                // setCluster must have been called.
                if (isReadLaterSelected || isClusterReadLater) {
                    setTypeSelection(true, false, true);
                    mTopic.setTopicType(Constants.FAVOURITE_AND_READ_LATER);
                    cluster.setReadLater(true);
                    ClusterDBAdapter.getInstance(mContext).updateCluster(cluster);
                } else {
                    setTypeSelection(true, false, false);
                    mTopic.setTopicType(Constants.FAVOURITE);
                    AnalyticsManager.log("Topic starred",
                            EventParameter.from("Topic name", mTopic.getTopicName()),
                            EventParameter.from("From", "Long-tap menu"));
                }
                dbAdapter.addTopic(mTopic);
                showToast(R.string.item_added_to_favourite);
            } else {
                if (isReadLaterSelected || isClusterReadLater) {
                    mTopic.setTopicType(Constants.READ_LATER);
                    dbAdapter.addTopic(mTopic);
                }
                showToast(R.string.item_removed_from_favourite);
            }
            setCallbackToList();

        } else if (viewId == R.id.imgDialogBlock) {
            // Mirrors the favourite branch with BLOCK and BLOCK_AND_READ_LATER.
            dbAdapter.deleteByTopicName(topicName);
            if (!imgDialogBlock.isSelected()) {
                if (isReadLaterSelected || isClusterReadLater) {
                    setTypeSelection(false, true, true);
                    mTopic.setTopicType(Constants.BLOCK_AND_READ_LATER);
                    cluster.setReadLater(true);
                    ClusterDBAdapter.getInstance(mContext).updateCluster(cluster);
                } else {
                    setTypeSelection(false, true, false);
                    mTopic.setTopicType(Constants.BLOCK);
                    AnalyticsManager.log("Topic blocked",
                            EventParameter.from("Topic name", mTopic.getTopicName()),
                            EventParameter.from("From", "Long-tap menu"));
                }
                dbAdapter.addTopic(mTopic);
                showToast(R.string.item_blocked);
            } else {
                if (isReadLaterSelected || isClusterReadLater) {
                    mTopic.setTopicType(Constants.READ_LATER);
                    dbAdapter.addTopic(mTopic);
                }
                showToast(R.string.item_unblocked);
            }
            setCallbackToList();

        } else if (viewId == R.id.imgDialogReadLater) {
            // Turning read later on keeps whichever of favourite or block is already selected. For
            // example, favourite selected gives FAVOURITE_AND_READ_LATER, and nothing selected
            // gives READ_LATER.
            if (!imgDialogReadLater.isSelected()) {
                if (imgDialogFavourite.isSelected()) {
                    setTypeSelection(true, false, true);
                    mTopic.setTopicType(Constants.FAVOURITE_AND_READ_LATER);
                } else if (imgDialogBlock.isSelected()) {
                    setTypeSelection(false, true, true);
                    mTopic.setTopicType(Constants.BLOCK_AND_READ_LATER);
                } else {
                    setTypeSelection(false, false, true);
                    mTopic.setTopicType(Constants.READ_LATER);
                }
                dbAdapter.deleteByTopicName(topicName);
                dbAdapter.addTopic(mTopic);
                // false marks both the cluster and the item as read later.
                saveOrUpdateLateNews(false);
                showToast(R.string.article_marked_as_read_later);
                //Log the event
                AnalyticsManager.log("User saved an item");
            } else {
                // Turning read later off restores plain FAVOURITE or BLOCK, or leaves no stored
                // row when neither is selected.
                if (imgDialogFavourite.isSelected()) {
                    mTopic.setTopicType(Constants.FAVOURITE);
                    dbAdapter.deleteByTopicName(topicName);
                    dbAdapter.addTopic(mTopic);
                } else if (imgDialogBlock.isSelected()) {
                    mTopic.setTopicType(Constants.BLOCK);
                    dbAdapter.deleteByTopicName(topicName);
                    dbAdapter.addTopic(mTopic);
                } else {
                    dbAdapter.deleteByTopicName(topicName);
                }
                // true clears the read-later flag on both the cluster and the item.
                saveOrUpdateLateNews(true);
                showToast(R.string.article_removed_from_read_later);
            }
            setCallbackToList();

        } else if (viewId == R.id.txtDialogTopicName) {
            // Nothing to do; the click only dismisses the dialog.
        }

        // dismiss the dialog
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The pause lets the zoom animation on the tapped view play before the dialog
                    // closes. An interruption only prints the trace, and dismiss then runs at
                    // once.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                FavouriteTopicDialog.this.dismiss();
            }
        }).start();
    }

    private void setCallbackToList() {
        // The listener is optional; a null one is skipped.
        if (mOnFavDialogClickListener != null) {
            mOnFavDialogClickListener.onFavDialogClick();
        }
    }

    /**
     * Builds unread ItemMetadata from the stored cluster id, item id and current locale. The
     * argument picks the direction: true clears read later on both item and cluster, false sets
     * it. The cluster update and addReadItem then persist both.
     */
    private void saveOrUpdateLateNews(boolean bIsFromUpdate) {
        // saving item
        ItemMetadata itemMetadata = new ItemMetadata();
        itemMetadata.setClusterID(this.getmClusterId());
        itemMetadata.setItemId(this.getmItemId());
        itemMetadata.setRead(false);
        itemMetadata.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
        if (bIsFromUpdate) {
            itemMetadata.setReadLater(false);
            cluster.setReadLater(false);
        } else {
            cluster.setReadLater(true);
            itemMetadata.setReadLater(true);
        }
        ClusterDBAdapter.getInstance(mContext).updateCluster(cluster);
        ItemMetaDataDbAdapter.getInstance(mContext).addReadItem(itemMetadata, true);
    }

    /**
     * Maps a stored topic type onto the three icons; -1 and any unknown value leave all three
     * unselected.
     */
    private void setDefaultSelection(int type) {
        switch (type) {
            case Constants.FAVOURITE:
                setTypeSelection(true, false, false);
                break;
            case Constants.BLOCK:
                setTypeSelection(false, true, false);
                break;
            case Constants.READ_LATER:
                setTypeSelection(false, false, true);
                break;
            case Constants.FAVOURITE_AND_READ_LATER:
                setTypeSelection(true, false, true);
                break;
            case Constants.BLOCK_AND_READ_LATER:
                setTypeSelection(false, true, true);
                break;
            case -1:
                setTypeSelection(false, false, false);
                break;
            default:
                setTypeSelection(false, false, false);
                break;
        }
    }

    private void setTypeSelection(boolean favSelected, boolean blockSelected, boolean readLaterSelected) {
        imgDialogFavourite.setSelected(favSelected);
        imgDialogBlock.setSelected(blockSelected);
        imgDialogReadLater.setSelected(readLaterSelected);
    }

    private void showToast(int stringId) {
        Toast.makeText(mContext, mContext.getResources().getString(stringId), Toast.LENGTH_SHORT).show();
    }
}
