/*
 * Turns a list of news clusters into ListView rows and mixes in grow items at the feed positions
 * each grow item carries. positionToIndex maps a list position either to an index in mGrowItems or
 * to an index in mClusters, and getItemViewType picks one of six row types from the list mode and
 * from whether the shown item's photo counts as an image. getView binds article rows: text,
 * metadata, icons wired to ArticleOptionsListener, the cover image, tags through bindTags and
 * comment previews; grow rows build their own views. Taps open a video, the site or
 * ItemViewActivity, and a long press opens a dialog whose changes are sent out as local
 * broadcasts. addData replaces the clusters or appends to them, then rebuilds the grow items from
 * the new cluster count.
 */
package com.elnovik.viewadapters;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.DataManager;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.extras.TagsManager;
import com.elnovik.font.TextViewPlus;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestComment;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NumberOfVideosInCluster;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.views.LongTapOnSummaryItemDialog;
import com.elnovik.views.TagView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The adapter is also the click listener for article rows; onClick finds the tapped row through
 * the ViewHolder stored as the view's tag.
 */
public class NewsListAdapter extends BaseAdapter implements View.OnClickListener {

    protected static String TAG = "NewsListAdapter";
	/**
	 * View type ids 0 to 5. BaseAdapter requires every type that getItemViewType returns to lie
	 * below getViewTypeCount, which is 6, so a new type needs both changed.
	 */
	public static final int EXPANDED_WITH_IMG = 0;
	public static final int EXPANDED_NO_IMG = 1;
	public static final int EXPANDED_GROW_ITEM = 2;
	public static final int COLLAPSED_WITH_IMG = 3;
	public static final int COLLAPSED_NO_IMG = 4;
	public static final int COLLAPSED_GROW_ITEM = 5;
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected ImageLoader imgLoader;
	/**
	 * Cluster and item of the row being bound right now. getView sets them and bindTags reads
	 * cluster, so they only hold meaningful values during a getView call.
	 */
	protected RelatedItems item;
	protected Clusters cluster;
    CommentsManager commentsMgr;
	/**
	 * When true, the rows are the sources of one cluster: the source and video icons, comments and
	 * long press are off, and read state is kept per item instead of per cluster.
	 */
	protected boolean isSourcesList;
	/**
	 * 0 for the summary list, 1 for the collapsed list
	 * */
	protected int mListMode;
    private List<Clusters> mClusters;
    /**
     * Share tag handed to every row's ArticleOptionsListener.
     */
    private String SHARED_FROM = "Summary";
    private ArticleOptionsListener.OnReadLaterChangedListener readLaterChangedListener;
    private LongTapOnSummaryItemDialog mLongTapOnSummaryItemDialog;
    /**
     * Extra sp added to the base title and description sizes; it is read from a separate
     * preference for each mode.
     */
    private int fontIncrement;
    private GrowManager mGrowManager;
    /**
     * Each grow item sits at its own feed position among the clusters; addData replaces this list.
     */
    private List<GrowItem> mGrowItems;
    private ViewPreloadSizeProvider<Photo> preloadSizeProvider;
    private Resources mResources;
    private TagsManager mTagManager;


	/**
	 * Starts with an empty list and its own size provider. init must run after mContext is set,
	 * since everything it creates comes from the context.
	 */
	public NewsListAdapter(Context context) {
		this.mContext = context;
		mClusters = new ArrayList<>();
		preloadSizeProvider = new ViewPreloadSizeProvider<>();
		init();
	}

    public NewsListAdapter(Context context, ViewPreloadSizeProvider<Photo> preloadSizeProvider) {
        this.mContext = context;
        mClusters = new ArrayList<Clusters>();
        this.preloadSizeProvider = preloadSizeProvider;
		init();
    }

    /**
     * The caller's list becomes the backing list itself, so later addData and filter calls change
     * it.
     */
    public NewsListAdapter(Context context, List<Clusters> data, ViewPreloadSizeProvider<Photo> preloadSizeProvider) {
        this.mContext = context;
        mClusters = data;
        this.preloadSizeProvider = preloadSizeProvider;
        init();
    }

	protected void init() {
		// The mode is read first because getFontIncrement chooses its preference key by mode.
		mListMode = UIUtils.getListMode(mContext);
		fontIncrement = getFontIncrement();
		imgLoader = new ImageLoader(mContext, ElnoVikApplication.isCropToTop());
		mInflater = LayoutInflater.from(mContext);
		commentsMgr = CommentsManager.getInstance(mContext);
		mGrowManager = new GrowManager();
		mTagManager = TagsManager.getInstance(mContext);
		mGrowItems = new ArrayList<>();
		mResources = mContext.getResources();
	}

	@Override
	public int getCount() {
		// Rows are all clusters plus all grow items; for example, 10 clusters and 2 grow items
		// give 12 positions.
		return mClusters.size() + mGrowItems.size();
	}

	@Override
	public Object getItem(int position) {
		// realPos indexes mGrowItems or mClusters depending on the row's type, so both are decided
		// from the same position.
		int realPos = positionToIndex(position);
		if (getItemViewType(position) == COLLAPSED_GROW_ITEM || getItemViewType(position) == EXPANDED_GROW_ITEM) {
			return mGrowItems.get(realPos);
		}
		return mClusters.get(realPos);
	}

	@Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row slot and not the cluster.
        return position;
    }

	protected void setTextsSize(ViewHolder holder) {
		// Base sizes are dimensions in pixels and are turned back into sp before the increment is
		// added; for example, a 14sp base with an increment of 2 gives 16sp.
		float size = mContext.getResources().getDimensionPixelSize(R.dimen.text_size_small);
		float desiredSp = CommonUtilities.pixelsToSp(mContext, size) + fontIncrement;
		holder.desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, desiredSp);

		// Collapsed titles use the medium size and expanded titles the big one.
		if (mListMode == Constants.MODE_COLLAPSED) {
			size = mContext.getResources().getDimensionPixelSize(R.dimen.text_size_medium);
		} else {
			size = mContext.getResources().getDimensionPixelSize(R.dimen.text_size_big);
		}

		desiredSp = CommonUtilities.pixelsToSp(mContext, size) + fontIncrement;
		holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, desiredSp);
	}

	@Override
	public int getViewTypeCount() {
		return 6;
	}

	@Override
	public int getItemViewType(int position) {

		// Grow positions default to the expanded grow type and switch to the collapsed one in
		// collapsed mode.
		int viewType = EXPANDED_GROW_ITEM;
		if (!isGrowItemPosition(position)) {
			RelatedItems item = getItemByPosition(position);
			if (item == null) {
				// getView shows an empty row for it, which must not be recycled as an article row
				return IGNORE_ITEM_VIEW_TYPE;
			}
			// Photos of type no-image and small-image both use the text-only layouts.
			boolean noImage = item.getPhoto().getType() == Constants.NO_IMAGE ||
					item.getPhoto().getType() == Constants.SMALL_IMAGE;
			if (mListMode == Constants.MODE_COLLAPSED) {
				if (noImage) {
					viewType = COLLAPSED_NO_IMG;
				} else {
					viewType = COLLAPSED_WITH_IMG;
				}
			} else {
				if (noImage) {
					viewType = EXPANDED_NO_IMG;
				} else {
					viewType = EXPANDED_WITH_IMG;
				}
			}
		} else if (mListMode == Constants.MODE_COLLAPSED) {
			viewType = COLLAPSED_GROW_ITEM;
		}
		return viewType;
	}

	private boolean isGrowItemPosition(int position) {
		// Linear scan that compares each grow item's feed position with the position.
		for (GrowItem growItem : mGrowItems) {
			if (position == growItem.getFeedPosition()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The type chooses both the branch and the layout. ListView hands back a convertView of
		// the same type, which is why the holder cast below is valid.
		final int itemType = getItemViewType(position);
		View v;
		if (isArticleType(itemType)) {
			// These fields feed bindTags, which reads the cluster field.
			cluster = getClusterByPosition(position);
			item = getItemByPosition(position);

			if (item == null) {
				// Empty row when the cluster has no shown item.
				return new TextView(mContext);
			}

			final ViewHolder holder;

			if (convertView == null) {
				int layoutRes = getLayoutResourceByType(itemType);
				v = mInflater.inflate(layoutRes, null);
				// The new holder looks up the row's child views once; later binds reuse it through
				// the view tag.
				holder = new ViewHolder(v);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				v = convertView;
			}
			// Stored on every bind so that click listeners, which find the holder through view
			// tags, act on the row's current position and not the one it was created for.
			holder.position = position;

            // Hebrew builds mark titles with markAsRLM, while the preview text is marked in every
            // build.
            if (ElnoVikApplication.isHebrewApp())
                holder.title.setText(CommonUtilities.markAsRLM(item.getTitle()));
            else
			    holder.title.setText(item.getTitle());

			int srcTextColor = -1 /* dummy color */;
			int timeTextColor = -1;
			// Collapsed rows color both the source and the time with the primary color; in
			// expanded mode -1 is passed for both.
			if (mListMode == Constants.MODE_COLLAPSED) {
				srcTextColor = mContext.getResources().getColor(R.color.primary);
				timeTextColor = mContext.getResources().getColor(R.color.primary);
			}
			holder.metadata.setText(CommonUtilities.getMetadataText(mContext,
							isSourcesList, getItemByPosition(position), srcTextColor, timeTextColor, mListMode));

			// The mode rules further down can still change this visibility.
			if (!TextUtils.isEmpty(item.getPreviewText())) {
				holder.desc.setVisibility(View.VISIBLE);
                holder.desc.setText(CommonUtilities.markAsRLM(item.getPreviewText()));
			} else {
				holder.desc.setVisibility(View.GONE);
				holder.desc.setText("");
			}

			setTextsSize(holder);

            // A new options listener on each bind ties the icons to this row's cluster and item.
            // It replaces the listener a recycled view held for the icons it is set on.
            final ArticleOptionsListener.Builder optionBuilder = new ArticleOptionsListener.Builder();
            ArticleOptionsListener optionsListener = optionBuilder.from(mContext).cluster(cluster).item(item).shareTag(SHARED_FROM)
                    .readLaterListener(readLaterChangedListener).build();

            //show sources icon only if there more than one source and
			// its not a list of sources where all are the same
            int totalSources = cluster.getMaxItemsCount();
            // For example, a cluster with a max item count of 3 shows "3" and opens its sources on
            // tap; a count of 1 disables the icon and clears the text.
            if (totalSources > 1 && !isSourcesList) {
				holder.sourcesIcon.setEnabled(true);
                holder.sourcesCount.setText(totalSources + "");
                holder.sourcesIcon.setOnClickListener(optionsListener);
            } else {
				holder.sourcesIcon.setEnabled(false);
                holder.sourcesCount.setText("");
            }

            // The video count comes from the cluster's related items; zero disables the icon.
            int videosInCluster = NumberOfVideosInCluster.getNumbersOfVideos(cluster.getRelatedItems());
            if (videosInCluster != 0 && !isSourcesList) {
				holder.videosIcon.setEnabled(true);
                holder.videosCount.setText(String.format("%d", videosInCluster));
                holder.videosIcon.setOnClickListener(optionsListener);
            } else {
                holder.videosCount.setText("");
				holder.videosIcon.setEnabled(false);
            }

            holder.webIcon.setOnClickListener(optionsListener);
            holder.readLaterIcon.setOnClickListener(optionsListener);
			holder.readLaterIcon.setSelected(item.isReadLater());
            holder.shareIcon.setOnClickListener(optionsListener);

			if (holder.cover != null) {
				// Gives the Glide preload size provider a cover view to take image sizes from.
				preloadSizeProvider.setView(holder.cover);
			}

			Photo photo = item.getPhoto();
			String imgUrl = photo.getUrl();

			// Only the expanded image layout resizes its cover to the photo's aspect ratio and
			// hides the play icon, which may be shown again below.
			if (itemType == EXPANDED_WITH_IMG) {
				ImageViewAspectRatioUtil.updateLayoutParams(mContext, photo.getType(), holder.cover);
				v.findViewById(R.id.imageViewWrapper).setVisibility(View.VISIBLE);
				holder.cover.setVisibility(View.VISIBLE);
				holder.playIcon.setVisibility(View.GONE);
			}

			if (TagsManager.canShowTags()) {
				bindTags(itemType, holder, item);
			} else {
				hideTag(holder);
			}

			// The image loads only when the URL is non-empty and the layout has a cover; collapsed
			// rows use the square placeholder.
			if (!TextUtils.isEmpty(imgUrl) && holder.cover != null) {
                LogUtils.LOGD(TAG, "Loading image : " + imgUrl);

				int placeholderDrawable;
				if (mListMode == Constants.MODE_COLLAPSED) {
					placeholderDrawable = R.drawable.image_placeholder_square;
				} else {
					placeholderDrawable = R.drawable.list_image_placeholder;
				}

                imgLoader.loadImage(photo, placeholderDrawable, holder.cover);
			}

			// Video photos get the play overlay when the layout has one.
			if (photo.getType() == Constants.VIDEO && holder.playIcon != null) {
				holder.playIcon.setVisibility(View.VISIBLE);
			}

            ImageView iconReadItem = holder.readItemIcon;
            // The whole container of the read marker is shown or hidden, not just the icon.
            if (isArticleRead(item)) {
                ((ViewGroup) iconReadItem.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((ViewGroup) iconReadItem.getParent()).setVisibility(View.GONE);
            }
			// In collapsed mode, an increment of 1 or more hides the description so the title gets
			// three lines; otherwise the description shows even when its text is empty. Expanded
			// rows only change when a preview exists.
			if (mListMode == Constants.MODE_COLLAPSED) {
				if (fontIncrement >= 1) {
					holder.desc.setVisibility(View.GONE);
					holder.title.setMaxLines(3);
				} else {
					holder.desc.setVisibility(View.VISIBLE);
					holder.title.setMaxLines(2);
				}
			} else {
				if (!TextUtils.isEmpty(item.getPreviewText())) {
					holder.title.setMaxLines(2);
					holder.desc.setVisibility(View.VISIBLE);
				}
			}

			// Comment data is looked up by the shown item's cluster id; sources lists never show
			// comments.
			if (CommentsManager.isEnabled() && !isSourcesList) {
				final LatestComment latestComment = commentsMgr.getLatestComment(item.clusters.clusterID);
				boolean shouldHide = shouldHideCommentCount(latestComment);
				if (shouldHide) {
					hideCommentsCount(v, holder);
				} else {
					// Expanded rows show the divider, the latest comment with its avatar, and the
					// count; tapping the comment opens the article at that comment.
					if (mListMode == Constants.MODE_EXPANDED) {
						v.findViewById(R.id.divider).setVisibility(View.VISIBLE);
						holder.latestComment.setVisibility(View.VISIBLE);
						holder.commentsCount.setVisibility(View.VISIBLE);
						holder.latestComment.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								startItemViewActivity(holder, latestComment.getLastComment().getId());
							}
						});
						holder.commentsCount.setText(CommonUtilities.getCommentsCountText(mContext, latestComment));
						holder.nickname.setText(latestComment.getLastComment().getDisplayName());
						holder.commentBody.setText(latestComment.getLastComment().getBody());
						imgLoader.loadAvatar(holder.avatar, latestComment.getLastComment());
					} else {
						// Collapsed rows show only the count, on a badge tinted with the primary
						// color.
						int commentsCount = latestComment.getMaxCommentsInCluster();
						holder.commentsCount.setText(String.valueOf(commentsCount));
						UIUtils.tintNinePatch(holder.commentsCount, mContext.getResources().getColor(R.color.primary));
						holder.commentsCount.setVisibility(View.VISIBLE);
					}
				}
			} else {
				hideCommentsCount(v, holder);
			}

			// set tags for click listeners
			holder.webIcon.setTag(holder);
			holder.sourcesIcon.setTag(holder);
			holder.videosIcon.setTag(holder);
			holder.shareIcon.setTag(holder);
			holder.readLaterIcon.setTag(holder);
			// The row root carries the holder too; onClick and the long-press listener read
			// holder.position from it.
			holder.parent.setTag(holder);

			holder.parent.setOnClickListener(this);
			// Long press is only wired for cluster lists.
			if (!isSourcesList) {
				holder.parent.setOnLongClickListener(longClickListener);
			}

		} else {
			// With no grow items there are no grow rows to build, so a placeholder view is
			// returned.
			if (mGrowItems.isEmpty()) {
				return new TextView(mContext);
			}
			// For a grow position, positionToIndex returns the grow item's index, and that item
			// builds or recycles its own view.
			int pos = positionToIndex(position);
			v = mGrowItems.get(pos).getView(parent, convertView, mContext);
		}
		return v;
	}

	/**
	 * Reads the cluster field set by getView, so it only runs from there. Tag counts cover every
	 * item id in the cluster, while the most voted tag and the vote state are for the shown item's
	 * id.
	 */
	private void bindTags(int itemType, final ViewHolder holder, RelatedItems item) {
		List<Long> itemsIds = DataManager.getInstance().getAllItemIds(cluster);
		List<Tag> itemTags = mTagManager.getItemsTags(itemsIds);
		Tag mostVoted = mTagManager.getMostVotedTag(itemTags, item.itemID);

		if (mostVoted != null) {
			// tag exist
			if (holder.coverGradient != null) {
				holder.coverGradient.setVisibility(View.VISIBLE);
			}

			holder.tagsMetadataParent.setVisibility(View.VISIBLE);
			holder.mostVotedTag.setVisibility(View.VISIBLE);
			holder.mostVotedTagCount.setVisibility(View.VISIBLE);
			holder.mostVotedTag.setText(mostVoted.getName());
			holder.mostVotedTagCount.setText(String.valueOf(mostVoted.getCount()));
			holder.chooseTag.setVisibility(View.INVISIBLE); // hide tags container

			// tint tag
			GradientDrawable sd = (GradientDrawable) holder.mostVotedTag.getBackground().mutate();
			int bgColor = mostVoted.getColor();
			// The mutate above keeps this tint from changing the background shared with other
			// rows. A tag without the user's vote is filled with its color, has white text and no
			// stroke.
			sd.setColor(bgColor);
			holder.mostVotedTag.setTextColor(Color.WHITE);
			sd.setStroke(CommonUtilities.getSizeInDp(mContext, 0), 0);

			// If the user voted for this tag the style flips: white fill, text in the tag color
			// and a 1dp stroke in the tag color.
			if (mTagManager.isTagVoted(mostVoted, item.itemID)) {
				holder.mostVotedTag.setTextColor(bgColor);
				sd.setStroke(CommonUtilities.getSizeInDp(mContext, 1), bgColor);
				sd.setColor(Color.WHITE);
			}

		} else {
			// No votes exist
			hideTag(holder);

			// Without votes, the expanded image layout still shows the tag bar and the gradient
			// over the cover.
			if (itemType == EXPANDED_WITH_IMG) {
				holder.tagsMetadataParent.setVisibility(View.VISIBLE);
				if (holder.coverGradient != null) {
					holder.coverGradient.setVisibility(View.VISIBLE);
				}
			}
		}

		/* Bind all tags */
		for (int i = 0; i < 5; i++) {
			// The chooser has five fixed tag views found by position. Each gets the cluster's item
			// ids, its checked state from the user's vote and its count, or 0 when there is no tag
			// list.
			int resId = TagView.getResIdByPosition(i);
			TagView tagView = (TagView) holder.chooseTag.findViewById(resId);
			tagView.setArticleId(itemsIds, cluster.clusterID, item.itemID, false);
			tagView.setChecked(mTagManager.isTagVoted(tagView.getItemTag(), item.itemID));
			if (itemTags != null) {
				int count = TagsManager.countOfTag(itemTags, tagView.getItemTag());
				tagView.setCount(count);
			} else {
				tagView.setCount(0);
			}
		}

		holder.tagsMetadataParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// On Lollipop and later the chooser opens as a circle growing from its top-left
				// corner to twice its larger side; for example, a 300 by 200 panel grows to radius
				// 600, past its diagonal of about 360, so the whole panel is covered.
				if (UIUtils.isLollipopAndAbove()) {
					Animator animator = ViewAnimationUtils.createCircularReveal(holder.chooseTag, 0, 0, 0,
							Math.max(holder.chooseTag.getWidth() * 2, holder.chooseTag.getHeight() * 2));
					animator.start();
				}

				holder.chooseTag.setVisibility(View.VISIBLE);
				// The empty listener takes taps on the open chooser so they don't reach the row
				// beneath.
				holder.chooseTag.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// catch this click event entirely
					}
				});
			}
		});


		holder.closeMoreTags.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closing hides the panel and drops the listener that took its taps.
				holder.chooseTag.setVisibility(View.INVISIBLE);
				holder.chooseTag.setOnClickListener(null);
			}
		});

		/*  Tag colors & positions according to view type */
		holder.parent.removeOnLayoutChangeListener(holder.chooseTagSizer);
		// The old sizer was removed just above, so a recycled row never keeps more than one. The
		// image layout sizes the gradient and chooser like the cover, uses a white more-tags icon
		// and hides the divider.
		if (itemType == EXPANDED_WITH_IMG) {
			int photoType = item.getPhoto().getType();
			ImageViewAspectRatioUtil.updateLayoutParams(mContext, photoType, holder.coverGradient);
			ImageViewAspectRatioUtil.updateLayoutParams(mContext, photoType, holder.chooseTag);

			UIUtils.tintImageView(holder.moreTags, Color.WHITE);
			View v = holder.tagsMetadataParent.findViewById(R.id.tag_divider);
			v.setVisibility(View.GONE);
		} else if (itemType == EXPANDED_NO_IMG) {
			// On each layout pass the sizer sets the chooser's height to the row's measured
			// height, so the open panel spans the row.
			holder.chooseTagSizer = new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					ViewGroup.LayoutParams params = holder.chooseTag.getLayoutParams();
					params.height = holder.parent.getMeasuredHeight();
				}
			};
			holder.parent.addOnLayoutChangeListener(holder.chooseTagSizer);
			View divider = holder.tagsMetadataParent.findViewById(R.id.tag_divider);
			divider.setVisibility(View.VISIBLE);

			// Text-only expanded rows show the divider and use a gray icon.
			UIUtils.tintImageView(holder.moreTags, mResources.getColor(R.color.action_gray));

		} else if (itemType == COLLAPSED_NO_IMG) {
			holder.chooseTagSizer = new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					ViewGroup.LayoutParams params = holder.chooseTag.getLayoutParams();
					params.height = holder.parent.getMeasuredHeight();
				}
			};
			holder.parent.addOnLayoutChangeListener(holder.chooseTagSizer);
			// Collapsed text rows draw the count badge in a darker shade of the tag color.
			if (mostVoted != null) {
				GradientDrawable sd = (GradientDrawable) holder.mostVotedTagCount.getBackground().mutate();
				int bgColor = UIUtils.getDarkerColor(mostVoted.getColor());
				sd.setColor(bgColor);
			}
		} else if (itemType == COLLAPSED_WITH_IMG) {
			holder.chooseTagSizer = new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					ViewGroup.LayoutParams params = holder.chooseTag.getLayoutParams();
					params.height = holder.parent.getMeasuredHeight();
				}
			};
			holder.parent.addOnLayoutChangeListener(holder.chooseTagSizer);

		}
	}

	/**
	 * Hides the tag bar, gradient, chooser and most-voted views together; callers show parts of
	 * them again as needed.
	 */
	private void hideTag(ViewHolder holder) {
		holder.tagsMetadataParent.setVisibility(View.GONE);
		if (holder.coverGradient != null)
			holder.coverGradient.setVisibility(View.GONE);
		holder.chooseTag.setVisibility(View.GONE);
		holder.mostVotedTag.setVisibility(View.GONE);
		holder.mostVotedTagCount.setVisibility(View.GONE);
	}

	/**
	 * Maps an article view type to its layout; any other type falls back to the collapsed layout.
	 */
	private int getLayoutResourceByType(int itemType) {
		int layoutRes;
		switch (itemType) {
			case EXPANDED_WITH_IMG:
				layoutRes = R.layout.list_item_image;
				break;
			case EXPANDED_NO_IMG:
				layoutRes = R.layout.list_item_no_image;
				break;
			case COLLAPSED_WITH_IMG:
				layoutRes = R.layout.list_item_collapsed;
				break;
			case COLLAPSED_NO_IMG:
				layoutRes = R.layout.list_item_no_image_collapsed;
				break;
			default:
				layoutRes = R.layout.list_item_collapsed;
		}
		return layoutRes;
	}

	/**
	 * Any type that is not a grow type counts as an article, IGNORE_ITEM_VIEW_TYPE included;
	 * getView then returns an empty row for it.
	 */
	private boolean isArticleType(int itemType) {
		return !(itemType == COLLAPSED_GROW_ITEM
				|| itemType == EXPANDED_GROW_ITEM);
	}

	/**
	 * Hidden when there is no data or no comments; expanded rows also need a last comment to
	 * preview.
	 */
	private boolean shouldHideCommentCount(LatestComment latestComment) {
		return latestComment == null || latestComment.getMaxCommentsInCluster() <= 0 ||
				(mListMode == Constants.MODE_EXPANDED && latestComment.getLastComment() == null);
	}

	private void hideCommentsCount(View v, ViewHolder holder) {
		// The latest comment container and the divider only exist in the expanded layouts.
		if (mListMode == Constants.MODE_EXPANDED) {
			holder.latestComment.setVisibility(View.GONE);
			v.findViewById(R.id.divider).setVisibility(View.GONE);
		}
		holder.commentsCount.setVisibility(View.GONE);
	}


	protected boolean isArticleRead(RelatedItems item) {
		// Sources lists keep read state per item, cluster lists per cluster.
		return isSourcesList ? item.isSourceRead : item.clusters.isClusterRead;
	}

	public RelatedItems getItemByPosition(int position) {
		// getView treats a null result as an empty row.
		return getClusterByPosition(position).getShowedItem();
	}

	protected Clusters getClusterByPosition(int position) {
		// The caller must pass a cluster position: for a grow position, positionToIndex returns an
		// mGrowItems index instead.
		int realPos = positionToIndex(position);
		return mClusters.get(realPos);
	}

	public List<Clusters> getData() {
		// Returns the backing list itself, not a copy.
		return mClusters;
	}

	public int getFontIncrement() {
		int fontIncrement;
		// Collapsed and expanded modes keep separate increments, both defaulting to 0.
		if (mListMode == Constants.MODE_COLLAPSED)
			fontIncrement = SharedPreference.readInteger("font_size_collapsed", 0);
		else
			fontIncrement = SharedPreference.readInteger("font_size", 0);

		return fontIncrement;
	}

	public void setOnReadLaterChangedListener(ArticleOptionsListener.OnReadLaterChangedListener listener) {
		this.readLaterChangedListener = listener;
	}

	public void removeGrowItem(int type) {
		// Removes every grow item of the given type and reports each removed class to GrowManager;
		// the remaining grow items keep their feed positions.
		for (Iterator<GrowItem> iterator = mGrowItems.iterator(); iterator.hasNext(); ) {
			GrowItem gi = iterator.next();
			if (gi.getType() == type) {
				iterator.remove();
				GrowManager.itemRemoved(gi.getClass());
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		ViewHolder holder = (ViewHolder) v.getTag();
		getClusterByPosition(holder.position);
		RelatedItems item = getItemByPosition(holder.position);

		// Videos are marked read and played. Other articles open the site when skipToSiteEnabled
		// is set, and otherwise open the in-app viewer with -1, meaning no comment to jump to.
		if (item.getPhoto().getType() == Constants.VIDEO) {
			String uri = item.getUri();
			CommonUtilities.markArticleAsRead(mContext, item);
			CommonUtilities.playVideo(mContext, uri);
		} else {
			boolean openInBrowser = SharedPreference.readBoolean("skipToSiteEnabled", false);
			if (openInBrowser) {
				CommonUtilities.redirectToSite(item, mContext);
			} else {
				startItemViewActivity(holder, -1);
			}
		}
	}

	private void startItemViewActivity(ViewHolder holder, long commentId) {
		// mContext must be an Activity; it gets the result under ITEMVIEW_REQ_CODE.
		Intent intent = new Intent(mContext, ItemViewActivity.class);
		// The viewer gets the ids of all openable items in list order, the tapped item's index
		// among them from CommonUtilities.getIndex, and that item's id.
		long[] ids = getItemViewsIds();
		if (commentId != -1)
			intent.putExtra("bundle_comment_id", commentId);
		intent.putExtra("bundle_key_id", ids);
		intent.putExtra("bundle_index", CommonUtilities.getIndex(getItemByPosition(holder.position).getItemID(), ids));
		intent.putExtra("bundle_rel_item_id", getItemByPosition(holder.position).getItemID());
		intent.putExtra("bundle_showing_cluster", !isSourcesList);
		((Activity) mContext).startActivityForResult(intent, Constants.ITEMVIEW_REQ_CODE);
	}

	public void remove(long id) {
		// The id is the shown item's id, not the cluster id; nothing changes when no cluster shows
		// it.
		int pos = getPositionByItemId(id);
		LogUtils.LOGI(TAG, "Removing item in position " + pos);
		if (pos != -1) {
			mClusters.remove(pos);
			notifyDataSetChanged();
		}
	}

	private int getPositionById(long id) {
		// Index of the cluster whose getId matches, or -1.
		for (int i = 0; i < mClusters.size(); i++) {
			if (mClusters.get(i).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	private int getPositionByItemId(long id) {
		// Returns an index in mClusters, not a list position, since grow rows are not counted.
		for (int i = 0; i < mClusters.size(); i++) {
			if (mClusters.get(i).getShowedItem().getItemID() == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replaces the list, or on load-more appends the data after removing existing clusters
	 * with the same cluster id.
	 */
	public void addData(List<Clusters> data, boolean isLoadMore) {

		// The lock on the list object covers the list edit. On load-more, for example, clusters 1
		// and 2 plus new data 2 and 3 leave 1, then the new 2 and 3, so a cluster fetched again
		// moves to the end with the fresh data.
		synchronized (mClusters) {
			if (!isLoadMore) {
				LogUtils.LOGI(TAG, "Refreshing list");
				mClusters.clear();
				mClusters.addAll(data);
			} else {
				for (Clusters clusters : data) {
					Iterator<Clusters> it = mClusters.iterator();
					while (it.hasNext()) {
						Clusters tmp = it.next();
						if (tmp.getClusterID() == clusters.getClusterID()) {
							it.remove();
							LogUtils.LOGI(TAG, "Duplicate found!");
						}
					}
				}
				LogUtils.LOGI(TAG, "Added " + data.size() + " items ");
				mClusters.addAll(data);
			}
		}
		// Grow items are rebuilt from the new cluster count and initialized before the list
		// redraws.
		mGrowItems = mGrowManager.getGrowItems(mClusters.size());
		initGrowItems();
		notifyDataSetChanged();
	}

	protected long[] getItemViewsIds() {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < mClusters.size(); i++) {
			// Clusters with no related items, or with a video as the shown item, are left out;
			// onClick plays videos instead of opening the viewer.
			if (mClusters.get(i).getRelatedItems().size() == 0 || mClusters.get(i).getShowedItem().isVideo())
				continue;
			ids.add(mClusters.get(i).getShowedItem().getItemID());
		}
		long[] ret = new long[ids.size()];
		Iterator<Long> iterator = ids.iterator();
		for (int i = 0; i < ret.length; i++)
			ret[i] = iterator.next().longValue();

        // Hebrew builds reverse the order.
        if (ElnoVikApplication.isHebrewApp())
            CommonUtilities.reverse(ret);

		return ret;
	}

	public void changeListMode() {
		// Mode and font increment are read again together, and a fresh size provider is made since
		// row layouts differ by mode.
		mListMode = UIUtils.getListMode(mContext);
		fontIncrement = getFontIncrement();

		preloadSizeProvider = new ViewPreloadSizeProvider<>();

		notifyDataSetChanged();
	}

	public void filterBlockedTopics() {
		// Removes clusters that ClusterDBAdapter reports as blocked by the stored blocked topic
		// names; the set makes the lookups fast.
		List<String> blockedTopics = TopicDBAdapter.getInstance(mContext).getBlockedTopicName();
		Set<String> blockedSet = new HashSet<>(blockedTopics);
		for (Iterator<Clusters> iterator = mClusters.iterator(); iterator.hasNext(); ) {
			Clusters clusters = iterator.next();
			if (ClusterDBAdapter.isClusterBlocked(clusters, blockedSet)) {
				iterator.remove();
			}
		}
		notifyDataSetChanged();
	}

	public void filterBlockedSources() {
		// Each cluster drops its own items from the named sources, and a cluster left with no
		// items is removed.
		List<String> blockedSources = SourceDBAdapter.getInstance(mContext).getAllSourcesNames();
		Set<String> blockedSet = new HashSet<>(blockedSources);
		for (Iterator<Clusters> iterator = mClusters.iterator(); iterator.hasNext(); ) {
			Clusters clusters = iterator.next();
			clusters.filterBlockedSources(blockedSet);
			if (clusters.getRelatedItems().size() == 0) {
				iterator.remove();
			}
		}
		notifyDataSetChanged();
	}

	public void onSourceStatusChanged() {
		// Forwards the change only while the long-press dialog is showing.
		if (mLongTapOnSummaryItemDialog != null && mLongTapOnSummaryItemDialog.getDialog() != null
				&& mLongTapOnSummaryItemDialog.getDialog().isShowing()) {
			mLongTapOnSummaryItemDialog.sourceChanged();
		}
	}

	/**
	 * Applies the loaded read clusters map and read-later item ids
	 * to the clusters currently in the list.
	 */
	public void updateReadItems(List<Long> readLaterIds, HashMap<Long, boolean[]> readClustersMap) {
		if (mClusters != null && !(mClusters.isEmpty())) {
			for (Clusters clusters : mClusters) {
				//update read now clusters
				if (readClustersMap.containsKey(clusters.getClusterID())) {
					clusters.setClusterRead(readClustersMap.get(clusters.getClusterID())[0]);
				}

				if (clusters.getShowedItem() != null) {
					// Read-later is set both ways, so an item missing from the ids loses a flag it
					// had before.
					if (readLaterIds.contains(clusters.getShowedItem().getItemID())) {
						clusters.getShowedItem().setReadLater(true);
					} else {
						clusters.getShowedItem().setReadLater(false);
					}
				}
			}
			// Redraws only when there was something to update.
			notifyDataSetChanged();
		}
	}

	public void updateFontSize() {
		fontIncrement = getFontIncrement();
		notifyDataSetChanged();
	}

	/**
	 * Maps a list position to an index: for a grow item position, its index in mGrowItems;
	 * otherwise the index in mClusters, i.e. the position minus the grow items at or before it.
	 */
	private int positionToIndex(int position) {
		// For example, with grow items at feed positions 3 and 7, position 7 returns 1, its index
		// in mGrowItems, and position 5 returns 5 minus the 1 grow item at or before it, which is
		// cluster 4.
		int idx = 0;
		for (GrowItem growItem : mGrowItems) {
			int growItemPosition = growItem.getFeedPosition();
			if (growItemPosition == position) {
				return idx;
			}
			idx++;
		}
		return position - growItemsTillPosition(position);
	}

	/**
	 * see the comment of positionToIndex()
	 * @param position
	 * @return Returns how many grow items there are at or before position in the list
	 */
	private int growItemsTillPosition(int position) {
		int count = 0;
		for (GrowItem growItem : mGrowItems) {
			if (growItem.getFeedPosition() <= position) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Initializes the current grow items.
	 */
	public void initGrowItems() {
		// addData calls this after the grow items are rebuilt; each item gets the adapter's
		// context.
		if (mGrowItems == null || mGrowItems.isEmpty()) {
			return;
		} else {
			for (GrowItem gi : mGrowItems) {
				gi.init(mContext);
			}
		}
	}

	/**
	 * Child views of one article row. Not every layout has every view, so cover, playIcon and
	 * coverGradient are null-checked where they are used.
	 */
	protected static class ViewHolder {
		TextView title;
		TextView metadata;
		TextView desc;
		TextView videosCount, sourcesCount;

		ImageView readItemIcon;
		ImageView sourcesIcon;
		ImageView videosIcon;
		ImageView shareIcon;
		ImageView webIcon;
		ImageView cover;
		ImageView readLaterIcon;
		ImageView playIcon; // when video

		ViewGroup parent;
		ViewGroup coverWrapper;
		ViewGroup latestComment;
		TextView nickname;
		TextView commentsCount;
		TextView commentBody;
		ImageView avatar;
		/**
		 * The list position last bound to this row.
		 */
		int position;

		ImageView moreTags;
		ViewGroup chooseTag;
		ViewGroup tagsMetadataParent;
		ImageView closeMoreTags;
		TextView mostVotedTag;
		TextView mostVotedTagCount;
		View coverGradient;
		/**
		 * The layout listener attached to parent right now, kept so the next bind can remove it.
		 */
		View.OnLayoutChangeListener chooseTagSizer;

		public ViewHolder(View v) {
			title = (TextViewPlus) v.findViewById(R.id.textViewArticleTitle);
			metadata = (TextView) v.findViewById(R.id.metadata);
			desc = (TextViewPlus) v.findViewById(R.id.textViewArticleDescPreview);
			videosCount = (TextViewPlus) v.findViewById(R.id.textViewVideosCount);
			sourcesCount = (TextViewPlus) v.findViewById(R.id.textViewSourcesCount);
			commentsCount = (TextView) v.findViewById(R.id.comments_count);

			readItemIcon = (ImageView) v.findViewById(R.id.imageViewReadItem);
			sourcesIcon = (ImageView) v.findViewById(R.id.imageViewSourcesIcon);
			videosIcon = (ImageView) v.findViewById(R.id.imageViewVideosIcon);
			shareIcon = (ImageView) v.findViewById(R.id.imageViewShareIcon);
			webIcon = (ImageView) v.findViewById(R.id.imageViewWebviewIcon);
			cover = (ImageView) v.findViewById(R.id.imageView);
			readLaterIcon = (ImageView)v.findViewById(R.id.imageViewReadLaterIcon);
			playIcon = (ImageView) v.findViewById(R.id.imageViewPlayIcon);

			parent = (ViewGroup) v.findViewById(R.id.listParent);
			coverWrapper = (ViewGroup) v.findViewById(R.id.imageViewWrapper);


			latestComment = (ViewGroup) v.findViewById(R.id.latest_comment_container);
			nickname = (TextView) v.findViewById(R.id.nickname);
			commentsCount = (TextView) v.findViewById(R.id.comments_count);
			commentBody = (TextView) v.findViewById(R.id.comment);
			avatar = (ImageView) v.findViewById(R.id.avatar);

			/* TAGS */
			moreTags = (ImageView) v.findViewById(R.id.more_tags);
			chooseTag = (ViewGroup) v.findViewById(R.id.choose_tag);
			tagsMetadataParent = (ViewGroup) v.findViewById(R.id.tags_metadata_parent);
			closeMoreTags = (ImageView) v.findViewById(R.id.tags_close);
			mostVotedTag = (TextView) v.findViewById(R.id.most_voted_tag_name);
			mostVotedTagCount = (TextView) v.findViewById(R.id.most_voted_tag_count);
			coverGradient = v.findViewById(R.id.cover_gradient);
		}
	}

	/**
	 * Opens the long-press dialog for the row's cluster. On dismiss it sends topic or source
	 * changes as local broadcasts and asks the host activity to refresh its spinner and drawer.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			final Clusters cluster = getClusterByPosition(holder.position);

			mLongTapOnSummaryItemDialog = LongTapOnSummaryItemDialog.newInstance(cluster);
			// the dialog is only shown for clusters with a filedUnder value
			if (cluster.filedUnder != null) {
				mLongTapOnSummaryItemDialog.show(((ActionBarFragmentActivity) mContext).getSupportFragmentManager(), "dialog");
			}

			// The dismiss listener is set even when the dialog was not shown.
			mLongTapOnSummaryItemDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					try {
						// Only changes made in the dialog are broadcast, each with a flag telling
						// whether something was blocked.
						if (mLongTapOnSummaryItemDialog.hasChangedTopics()) {
							Intent intent = new Intent("event_topics_changed");
							intent.putExtra("topic_block", mLongTapOnSummaryItemDialog.hasBlockedTopics());
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
						}
						if (mLongTapOnSummaryItemDialog.hasChangedSource()) {
							Intent intent = new Intent("event_sources_changed");
							intent.putExtra("blocked_source", mLongTapOnSummaryItemDialog.hasBlockedSource());
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
						}

                        ((ActionBarFragmentActivity)mContext).updateNavSpinner();
                        ((ActionBarFragmentActivity)mContext).setDrawerToEditTopicView();
					} catch (ClassCastException e) {
						// A host that is not an ActionBarFragmentActivity only logs the error and
						// skips the refresh.
						e.printStackTrace();
					}
				}
			});

			AnalyticsManager.log("Long-top menu opened for item");
			// The long press counts as handled only when the dialog was shown.
			return cluster.filedUnder != null;
		}
	};

}
