/*
 * Backs a RecyclerView whose first row is an article header and whose other rows are the comments
 * of a cluster. The owner supplies data through setModels, setComments, setPreviewText,
 * setPreviewTextProgressVisibility and onTextSizeChanged, and every one except setPreviewText then
 * asks for a full rebind. Header binding combines the item and its cluster with blocked sources
 * from the database, the stored font size, comment totals and tag votes. Comment rows send votes,
 * deletes and reports to the shared CommentsManager and then refresh their own row. setModels must
 * run before the header can show the item, because it sets item and cluster together.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView.Adapter;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elnovik.ItemViewActionListener;
import com.elnovik.R;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.extras.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.font.TextViewPlus;
import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.NumberOfVideosInCluster;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.views.TagView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter positions are offset by HEADER_ITEMS_COUNT, so comment index 0 appears at adapter
 * position 1.
 */
public class ItemViewAdapter extends Adapter<ViewHolder> {
    /**
     * Number of rows before the first comment. getItemCount, bindComment and positionOfComment use
     * it to convert between adapter positions and comment indices.
     */
    public static final int HEADER_ITEMS_COUNT = 1;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_COMMENT = 1;

    private final ItemViewActionListener itemViewActionListener;
    /**
     * Vote tint colours are resolved once in the constructor and reused on every bind, including
     * for recycled holders.
     */
    private int colorDownVoteChecked;
    private int colorUpVoteChecked;
    private int colorVoteDefault;
    private Context mContext;
    private boolean isShowingCluster;
    private ImageLoader imgLoader;
    /**
     * May be null, and then the list shows the header row alone.
     */
    private ClusterComments comments;
    private CommentsManager commentsMgr;
    private Clusters cluster;
    private RelatedItems item;
    private String previewText;
    /**
     * Defaults to 0, which is View.VISIBLE, so the preview spinner shows until the owner passes
     * View.GONE.
     */
    private int previewTextVisibility;
    /**
     * updateTextSize reloads this from the "font_size_item" preference before each use, so the
     * stored preference sets the size that is applied.
     */
    private int fontIncrement;
    private TagsManager tagsMgr;

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, and every later position is a comment.
        return position == 0 ? TYPE_HEADER : TYPE_COMMENT;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewgroup, int type) {
        ViewHolder vh = null;
        if (type == TYPE_HEADER) {
            View itemView =
                    LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.header_itemview, viewgroup, false);
            vh = new HeaderViewHolder(itemView);
        } else {
            View itemView =
                    LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.list_item_comment, viewgroup, false);
            vh = new CommentViewHolder(itemView);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int pos) {
        int type = getItemViewType(pos);

        switch (type) {
            case TYPE_HEADER:
                bindHeader(holder, pos);
                break;
            case TYPE_COMMENT:
                bindComment(holder, pos);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // With three loaded comments the count is 4 (header plus three). With no comment list it
        // is 1.
        return comments == null ? HEADER_ITEMS_COUNT : comments.getAllComments().size() + HEADER_ITEMS_COUNT;
    }

    private void bindComment(final ViewHolder genericHolder, final int pos) {
        // Adapter position 1 maps to comment index 0.
        final int commentPosition = pos - HEADER_ITEMS_COUNT;
        final CommentViewHolder holder = (CommentViewHolder) genericHolder;
        final Comment comment = comments.getComment(commentPosition);
        // The local vote state is looked up only for a real comment, so metadata is null whenever
        // comment is.
        final CommentMetadata metadata = comment == null ? null : commentsMgr.getMetadata(comment.getId());

        if (comment != null) {
            holder.metadata.setText(CommonUtilities.getCommentMetadataText(comment));
            holder.comment.setText(comment.getBody());
            // A zero count shows empty text instead of "0", and the same applies to down votes
            // below.
            holder.upVote.setText(comment.getUpVotes() > 0 ? String.valueOf(comment.getUpVotes()) : "");
            holder.upVote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentsMgr.vote(comment, true);
                    // The position is read at click time, because the row may have moved since it
                    // was bound. The rebind then reads the updated metadata and retints the
                    // buttons.
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });

            holder.downVote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentsMgr.vote(comment, false);
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });

            // Holders are recycled, so every branch sets both buttons' checked state and tint. If
            // both flags were true, the up-vote branch would win.
            if (metadata != null && (metadata.isUpVoted() || metadata.isDownVoted())) {
                if (metadata.isUpVoted()) {
                    holder.downVote.setChecked(false);
                    UIUtils.tintDrawables(holder.downVote, colorVoteDefault);
                    holder.upVote.setChecked(metadata.isUpVoted());
                    UIUtils.tintDrawables(holder.upVote, colorUpVoteChecked);
                } else if (metadata.isDownVoted()) {
                    holder.upVote.setChecked(false);
                    UIUtils.tintDrawables(holder.upVote, colorVoteDefault);
                    // Inside this branch isUpVoted() is false, so the down vote is always checked
                    // here.
                    holder.downVote.setChecked(!metadata.isUpVoted());
                    UIUtils.tintDrawables(holder.downVote, colorDownVoteChecked);
                }
            } else {
                // With no recorded vote, both buttons return to unchecked and the default tint.
                holder.upVote.setChecked(false);
                holder.downVote.setChecked(false);
                UIUtils.tintDrawables(holder.upVote, colorVoteDefault);
                UIUtils.tintDrawables(holder.downVote, colorVoteDefault);
            }

            holder.downVote.setText(comment.getDownVotes() > 0 ? String.valueOf(comment.getDownVotes()) : "");
            holder.reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemViewActionListener.onCommentReplyPressed(comment);
                }
            });

            final boolean isCommentOwner = CommentsManager.isCommentOwner(comment);
            final boolean isOwnerOfAnyNetwork = CommentsManager.isCommentOwnerOfAnyNetwork(comment);
            // The action link is hidden only when the network check passes and the ownership check
            // fails. Votes and reply are disabled whenever the network check passes.
            boolean hideAction = isOwnerOfAnyNetwork && !isCommentOwner;

            holder.action.setText(isCommentOwner ? mContext.getString(R.string.delete) :
                    mContext.getString(R.string.report));
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isCommentOwner) {
                        // The position is taken at click time, so the dialog acts on the row's
                        // current place in the list.
                        showDeleteDialog(comment, holder.getAdapterPosition());
                    } else {
                        showReportDialog(comment, holder.getAdapterPosition());
                    }
                }
            });
            holder.action.setVisibility(hideAction ? View.GONE : View.VISIBLE);
            holder.upVote.setEnabled(!isOwnerOfAnyNetwork);
            holder.downVote.setEnabled(!isOwnerOfAnyNetwork);
            holder.reply.setEnabled(isOwnerOfAnyNetwork ? false : true);
            imgLoader.loadAvatar(holder.avatar, comment);

            // Replies are indented by a start margin of 42 and top-level comments are reset to 0,
            // because recycled holders keep their previous margin.
            if (comment.isReply()) {
                UIUtils.setStartMargin(mContext, holder.container, 42);
            } else {
                UIUtils.setStartMargin(mContext, holder.container, 0);
            }
        } else {
            // Only the body text is set in this case, and the other views keep whatever they held
            // before.
            holder.comment.setText("error loading comment");
        }
    }

    /**
     * Asks the user to confirm, then deletes through CommentsManager. Only when that returns true
     * does it report comment.count() rows removed, starting at position. For example, a count of 3
     * at position 5 covers rows 5 to 7. The header is then rebound so its comment total updates.
     */
    private void showDeleteDialog(final Comment comment, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(R.string.delete_title);
        builder.setMessage(R.string.delete_body);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (commentsMgr.delete(comment)) {
                    notifyItemRangeRemoved(position, comment.count());
                    // Row 0 is the header, and the comment total it shows changes after a removal.
                    notifyItemChanged(0);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Same flow as the delete dialog, except that CommentsManager.report decides whether the rows
     * are removed.
     */
    private void showReportDialog(final Comment comment, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(R.string.report_abuse_title);
        builder.setMessage(R.string.report_abuse_body);
        builder.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (commentsMgr.report(comment)) {
                    notifyItemRangeRemoved(position, comment.count());
                    notifyItemChanged(0);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * With no item set, only the preview text can be filled in, and its spinner is hidden.
     */
    private void bindHeader(final ViewHolder genericHolder, int position) {
        final HeaderViewHolder holder = (HeaderViewHolder) genericHolder;

        if (item != null) {
            //Update text size
            updateTextSize(holder);

            // Blocked source names are copied into a set, and the cluster is filtered with them on
            // every header bind before the item to show is chosen.
            Set<String> blockedSources =
                    new HashSet<>(SourceDBAdapter.getInstance(mContext).getAllSourcesNames());

            cluster.filterBlockedSources(blockedSources);
            cluster.setItemToShow(item.getItemID());

            boolean isLandscape = UIUtils.isLandscape(mContext);
            int srcColor = mContext.getResources().getColor(R.color.primary);
            int timeColor = mContext.getResources().getColor(R.color.primary);

            // In landscape, source and time text are drawn in white; otherwise both use the
            // primary colour.
            if (isLandscape) {
                srcColor = Color.WHITE;
                timeColor = Color.WHITE;
            }

            holder.metadata.setText(CommonUtilities.getMetadataText(mContext, isShowingCluster, item, srcColor,
                    timeColor, Constants.MODE_EXPANDED));

            // The photo type sets the cover's aspect ratio below and decides whether the cover
            // area is collapsed before loading.
            int imageType = item.getPhoto().getType();

            // Preview text is written only when non-empty, so an empty value leaves earlier text
            // in place.
            if (!TextUtils.isEmpty(previewText)) {
                holder.preview.setText(CommonUtilities.markAsRLM(previewText));
            }

            // Any value other than GONE, INVISIBLE included, shows the spinner.
            if (previewTextVisibility == View.GONE) {
                holder.previewTextProgress.hide();
            } else {
                holder.previewTextProgress.show();
            }

            ImageViewAspectRatioUtil.updateLayoutParams(mContext, imageType, holder.cover);

            // The cover is collapsed at once for these types, but the image load below still runs.
            if (imageType == Constants.NO_IMAGE || imageType == Constants.SMALL_IMAGE) {
                hideImage(holder);
            }

            // Returning false from onException lets Glide handle a failure normally.
            // onResourceReady returns true, so Glide does not set the image, and the listener
            // either hands it to the target itself or hides the cover.
            imgLoader.loadImage(item.getPhoto(), holder.cover, true, new RequestListener<Photo, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, Photo model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, Photo model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    int photoWidth = model.getWidth();
                    int photoHeight = model.getHeight();
                    int resourceWidth = resource.getIntrinsicWidth();
                    int resourceHeight = resource.getIntrinsicHeight();
                    // Example: a 1000x1000 photo delivered as 600x150 gives scaledX 0.6 and
                    // scaledY 0.15, so scaledBy is 0.6. The shown share is then 150 / (1000 × 0.6)
                    // = 0.25, which is at most 0.33, so the cover is hidden.
                    float scaledX = (float) resourceWidth / (float) photoWidth;
                    float scaledY = (float) resourceHeight / (float) photoHeight;
                    float scaledBy = Math.max(scaledX, scaledY);

                    // Hide the cover when no more than a third of the image would be visible
                    float imagePercentShown = resourceHeight / (float) (photoHeight * scaledBy);
                    if (imagePercentShown <= 0.33) {
                        hideImage(holder);
                    } else {
                        // The image is set directly with no animation, since null is passed
                        // instead of one.
                        target.onResourceReady(resource, null);
                    }

                    return true;
                }
            });
            holder.title.setText(CommonUtilities.markAsRLM(item.getTitle()));

            if (item.isReadLater()) {
                holder.readLaterIcon.setSelected(true);
            }

            // The read indicator wrapper is shown only when the item's source is marked read.
            holder.root.findViewById(R.id.imageViewReadItemWrapper)
                    .setVisibility(item.isSourceRead() ? View.VISIBLE : View.GONE);

            LatestComment latestComment = commentsMgr.getLatestComment(cluster.clusterID);

            // The latest comment's cluster maximum is the fallback total. A loaded list replaces
            // it with its own size, so 12 from the latest comment but 5 loaded shows "5 comments".
            if (CommentsManager.isEnabled()) {
                int totalComments = 0;
                if (latestComment != null) {
                    totalComments = latestComment.getMaxCommentsInCluster();
                }

                if (comments != null) {
                    totalComments = comments.getAllComments().size();
                }

                holder.commentCount.setText(String.valueOf(totalComments)
                        .concat(" ").concat(mContext.getString(R.string.comments)));
                holder.commentCount.setVisibility(View.VISIBLE);
            } else {
                holder.commentCount.setVisibility(View.GONE);
            }

            // The options bar is rebuilt on each bind from the filtered cluster.
            initOptionsBar(cluster, holder.root);
            if (TagsManager.canShowTags()) {
                List<Long> itemsIds = DataManager.getInstance().getAllItemIds(cluster);
                List<Tag> tags = tagsMgr.getItemsTags(itemsIds);
                // There are exactly five tag slots, mapped by index to view ids through TagView. A
                // slot's count is set only when its tag is in the returned list, and its checked
                // state comes from the current user's vote on this item.
                for (int i = 0; i < 5; i++) {
                    int resId = TagView.getResIdByPosition(i);
                    holder.tagsContainer.setVisibility(View.VISIBLE);
                    TagView tagView = (TagView) holder.tagsContainer.findViewById(resId);
                    tagView.setArticleId(itemsIds, cluster.clusterID, item.itemID, true);
                    tagView.setChecked(tagsMgr.isTagVoted(tagView.getItemTag(), item.itemID));
                    if (tags != null && tags.contains(tagView.getItemTag())) {
                        int count = TagsManager.countOfTag(tags, tagView.getItemTag());
                        tagView.setCount(count);
                    }
                }
            } else {
                holder.tagsContainer.setVisibility(View.GONE);
            }
        } else if (!TextUtils.isEmpty(previewText)) {
            holder.preview.setText(previewText);
            holder.previewTextProgress.hide();
        }
    }

    /**
     * item must not be null, because its clusters field is read straight away and becomes the
     * cluster used by the header.
     */
    public void setModels(RelatedItems item, boolean isShowingCluster) {
        this.item = item;
        this.cluster = item.clusters;
        this.isShowingCluster = isShowingCluster;
        notifyDataSetChanged();
    }

    /**
     * The call is ignored while comments are disabled, so the list set in the constructor stays in
     * use.
     */
    public void setComments(ClusterComments comments) {
        if (CommentsManager.isEnabled()) {
            this.comments = comments;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the shared managers and the three vote colours once. comments may be null.
     */
    public ItemViewAdapter(Context context, ClusterComments comments, ItemViewActionListener itemViewActionListener) {
        mContext = context;
        this.itemViewActionListener = itemViewActionListener;
        this.comments = comments;
        imgLoader = new ImageLoader(mContext);
        commentsMgr = CommentsManager.getInstance(mContext);
        tagsMgr = TagsManager.getInstance(mContext);
        colorDownVoteChecked = mContext.getResources().getColor(R.color.comment_downvoted);
        colorUpVoteChecked = mContext.getResources().getColor(R.color.comment_upvoted);
        colorVoteDefault = mContext.getResources().getColor(R.color.comment_actions_default);
    }

    /**
     * Starts with no comments, so the list shows only the header until setComments runs.
     */
    public ItemViewAdapter(Context context, ItemViewActionListener itemViewActionListener) {
        this(context, null, itemViewActionListener);
    }

    /**
     * No rebind is requested here, so the text appears on the next header bind.
     */
    public void setPreviewText(String previewText) {
        this.previewText = previewText;
    }

    /**
     * Always drops the options bar's top margin. In landscape, when the cover already has a
     * laid-out height, it also moves the title container out of its parent to just after the
     * options bar in frag_container. It then restyles the title for a plain background and
     * collapses the cover with the NO_IMAGE ratio. Before layout the cover height is 0, so only
     * the margin changes.
     */
    private void hideImage(HeaderViewHolder holder) {
        LinearLayout options = (LinearLayout) holder.root.findViewById(R.id.options);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) options.getLayoutParams();
        lp.topMargin = 0;

        if (UIUtils.isLandscape(mContext) && holder.cover.getHeight() != 0) {
            ViewGroup titleParent = (ViewGroup) holder.title.getParent();
            titleParent.setBackgroundColor(Color.TRANSPARENT);
            titleParent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            int padding = CommonUtilities.getSizeInDp(mContext, 16);
            titleParent.setPadding(0, padding, 0, 0);
            holder.title.setTextColor(Color.BLACK);
            ((ViewGroup) titleParent.getParent()).removeView(titleParent);
            LinearLayout fragContainer = (LinearLayout) holder.root.findViewById(R.id.frag_container);
            fragContainer.addView(titleParent, fragContainer.indexOfChild(options) + 1);

            ImageViewAspectRatioUtil.updateLayoutParams(mContext, Constants.NO_IMAGE, holder.cover);
        }
    }


    /**
     * One ArticleOptionsListener serves every icon and the read-on-site container.
     */
    private void initOptionsBar(Clusters cluster, View parent) {
        int sourcesCount = cluster.getMaxItemsCount();
        int videosCount = NumberOfVideosInCluster.getNumbersOfVideos(cluster.getRelatedItems());
        ImageView imageViewSourcesIcon = (ImageView) parent.findViewById(R.id.imageViewSourcesIcon);
        ImageView imageViewVideosIcon = (ImageView) parent.findViewById(R.id.imageViewVideosIcon);
        ImageView imageViewShareIcon = (ImageView) parent.findViewById(R.id.imageViewShareIcon);
        ImageView imageViewWebviewIcon = (ImageView) parent.findViewById(R.id.imageViewWebviewIcon);
        TextViewPlus textViewSourcesCount = (TextViewPlus) parent.findViewById(R.id.textViewSourcesCount);
        TextViewPlus textViewVideosCount = (TextViewPlus) parent.findViewById(R.id.textViewVideosCount);
        ImageView imageViewReadLaterIcon = (ImageView) parent.findViewById(R.id.imageViewReadLaterIcon);
        ViewGroup readOnSiteContainer = (ViewGroup) parent.findViewById(R.id.containerReadOnSite);
        ArticleOptionsListener.Builder optionBuilder = new ArticleOptionsListener.Builder();
        ArticleOptionsListener optionListener = optionBuilder.from(mContext)
                .cluster(cluster)
                .item(item)
                .readOnWebListener(itemViewActionListener)
                .shareTag(ItemViewFragment.TAG).build();

        // The sources icon gets a listener and a count only when the cluster has more than one
        // item. Otherwise it is disabled and the count is cleared.
        if (sourcesCount <= 1) {
            imageViewSourcesIcon.setEnabled(false);
            textViewSourcesCount.setText("");
        } else {
            imageViewSourcesIcon.setEnabled(true);
            textViewSourcesCount.setText("" + sourcesCount);
            imageViewSourcesIcon.setOnClickListener(optionListener);
        }

        imageViewWebviewIcon.setOnClickListener(optionListener);
        imageViewReadLaterIcon.setOnClickListener(optionListener);
        readOnSiteContainer.setOnClickListener(optionListener);
        imageViewShareIcon.setOnClickListener(optionListener);
        TextView readOnSiteText = (TextView) readOnSiteContainer.findViewById(R.id.textViewReadOnSite);
        readOnSiteText.setText(mContext.getString(R.string.read_on_site) + " " + item.getAssociatedSource());

        // The videos icon is enabled only when at least one video is counted.
        if (videosCount > 0) {
            imageViewVideosIcon.setEnabled(true);
            textViewVideosCount.setText("" + videosCount);
            imageViewVideosIcon.setOnClickListener(optionListener);
        } else {
            imageViewVideosIcon.setEnabled(false);
            textViewVideosCount.setText("");
        }

        // Outside cluster mode, both counts are hidden and both icons disabled, whatever was set
        // above.
        if (!isShowingCluster) {
            textViewSourcesCount.setVisibility(View.GONE);
            textViewVideosCount.setVisibility(View.GONE);
            imageViewSourcesIcon.setEnabled(false);
            imageViewVideosIcon.setEnabled(false);
        }
    }

    /**
     * Stores the new increment and rebinds all rows. updateTextSize reads the increment from the
     * stored preference when the header binds.
     */
    public void onTextSizeChanged(int newIncrease) {
        this.fontIncrement = newIncrease;
        notifyDataSetChanged();
    }

    /**
     * Each base dimension is converted from pixels to sp and then the increment is added. For
     * example, a medium size of 16sp with an increment of 2 gives 18sp for the preview. The title
     * uses the big size the same way.
     */
    private void updateTextSize(HeaderViewHolder holder) {
        fontIncrement = SharedPreference.readInteger("font_size_item", 0);

        float defSize = mContext.getResources().getDimensionPixelSize(R.dimen.text_size_medium);
        float sp = CommonUtilities.pixelsToSp(mContext, defSize);
        sp += fontIncrement;

        // The preview view is checked for null before sizing, but the title is not.
        if (holder.preview != null) {
            holder.preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }

        defSize = mContext.getResources().getDimensionPixelSize(R.dimen.text_size_big);
        sp = CommonUtilities.pixelsToSp(mContext, defSize);
        sp += fontIncrement;
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /**
     * Pass View.GONE to hide the preview spinner; any other value shows it on the next header
     * bind.
     */
    public void setPreviewTextProgressVisibility(int visibility) {
        this.previewTextVisibility = visibility;
        notifyDataSetChanged();
    }

    /**
     * Returns -1 when the id is not among the loaded comments. The comment list must already be
     * set.
     */
    public int positionOfComment(long commentID) {
        Comment cmt = comments.getComment(commentID);
        // A comment at list index 2 is at adapter position 3 because of the header row.
        return cmt == null ? -1 : comments.getAllComments().indexOf(cmt) + HEADER_ITEMS_COUNT;
    }

    /**
     * Looks up every header view once when the holder is created, so bindHeader can reuse the
     * references.
     */
    public static class HeaderViewHolder extends ViewHolder {
        private ContentLoadingProgressBar previewTextProgress;
        private ContentLoadingProgressBar progress;
        private TextView metadata;
        private TextView title;
        private ImageView cover;
        private ViewGroup root;
        private TextViewPlus preview;
        private ImageView readLaterIcon;
        private TextView commentCount;
        private ViewGroup tagsContainer;

        public HeaderViewHolder(View v) {
            super(v);
            root = (ViewGroup) v;
            progress = (ContentLoadingProgressBar) v.findViewById(R.id.progress);
            previewTextProgress = (ContentLoadingProgressBar) v.findViewById(R.id.preview_progress);
            cover = (ImageView) v.findViewById(R.id.cover);
            title = (TextViewPlus) v.findViewById(R.id.textViewArticleTitle);
            metadata = (TextView) v.findViewById(R.id.metadata);
            preview = (TextViewPlus) v.findViewById(R.id.textViewArticleDesc);
            readLaterIcon = (ImageView) v.findViewById(R.id.imageViewReadLaterIcon);
            commentCount = (TextView) v.findViewById(R.id.comments_count);
            tagsContainer = (ViewGroup) v.findViewById(R.id.tags);
        }
    }

    /**
     * Looks up the comment row views once. The vote buttons are CheckedTextViews so their checked
     * state can show the user's vote.
     */
    public static class CommentViewHolder extends ViewHolder {
        public ImageView avatar;
        public TextView metadata;
        public TextView comment;
        public CheckedTextView upVote;
        public CheckedTextView downVote;
        public TextView reply;
        public TextView action;
        public ViewGroup container;

        public CommentViewHolder(View v) {
            super(v);
            avatar = (ImageView) v.findViewById(R.id.avatar);
            metadata = (TextView) v.findViewById(R.id.metadata);
            comment = (TextView) v.findViewById(R.id.comment);
            upVote = (CheckedTextView) v.findViewById(R.id.upvote);
            downVote = (CheckedTextView) v.findViewById(R.id.down_vote);
            reply = (TextView) v.findViewById(R.id.reply);
            action = (TextView) v.findViewById(R.id.extra_action);
            container = (ViewGroup) v.findViewById(R.id.container);
        }
    }
}
