/*
 * Shows a fixed list of search results (RelatedItems) using the parent adapter's row layouts.
 * getView binds each row through a ViewHolder and hides the counters and icons those layouts
 * carry. It shows or hides the image area by photo type. It attaches a click handler that opens
 * the item's URI in an external browser or WebViewActivity, depending on a stored preference, or
 * shows a toast when offline.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elnovik.R;
import com.elnovik.WebViewActivity;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;

import java.util.List;

/*
 * Displays search results in Article List view.
 *
 */
public class SearchArticleListAdapter extends NewsListAdapter {

    /**
     * Backing list used as given; positions index into it directly.
     */
    private List<RelatedItems> mResults;

    public SearchArticleListAdapter(Context mContext, List<RelatedItems> results) {
        super(mContext);
        this.mResults = results;
        // The inflater is built from mContext after super has set it, and before init() runs.
        mInflater = LayoutInflater.from(this.mContext);
        init();
    }

    @Override
    public RelatedItems getItemByPosition(int position) {
        return mResults.get(position);
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public Object getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's itemID, not its position.
        return mResults.get(position).itemID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RelatedItems mRelatedItems = mResults.get(position);
        final ViewHolder holder;
        View toRet = convertView;
        // The layout is chosen from mListMode only when a new view is inflated; recycled views
        // keep the layout they were created with.
        if (convertView == null) {
            if (mListMode == Constants.MODE_EXPANDED) {
                toRet = mInflater.inflate(R.layout.list_item_image,
                        null);
            } else {
                toRet = mInflater.inflate(R.layout.list_item_collapsed,
                        null);
            }

            // The holder is stored in the view's tag, so recycled rows skip the child lookups.
            holder = new ViewHolder(toRet);
            toRet.setTag(holder);
        } else {
            holder = (ViewHolder) toRet.getTag();
        }

        holder.title.setText(mRelatedItems.getTitle());
        holder.metadata.setText(mRelatedItems.getAssociatedSource());
        holder.metadata.setTextColor(Color.WHITE);
        // desc is null-checked because a layout may lack it; without preview text it is hidden, so
        // a recycled row does not keep old text.
        if (holder.desc != null && mRelatedItems.getPreviewText() != null) {
            holder.desc.setVisibility(View.VISIBLE);
            holder.desc.setText((mRelatedItems.getPreviewText()));
        } else if (holder.desc != null) {
            holder.desc.setVisibility(View.GONE);
        }

        // We don't need these right now.
        ((ViewGroup) holder.readItemIcon.getParent())
                .setVisibility(View.GONE);
        holder.sourcesIcon.setVisibility(View.GONE);
        holder.videosIcon.setVisibility(View.GONE);
        holder.sourcesCount.setVisibility(View.GONE);
        holder.videosCount.setVisibility(View.GONE);
        holder.readLaterIcon.setVisibility(View.GONE);

        Photo photo = mRelatedItems.getPhoto();
        String imageUrl = photo.getUrl();
        if (photo.getType() == Constants.NO_IMAGE || photo.getType() == Constants.SMALL_IMAGE) {
            // Photo types 1 and 2 get no image area.
            toRet.findViewById(R.id.imageViewWrapper).setVisibility(
                    View.GONE);
            holder.cover.setVisibility(View.GONE);
            holder.desc.setPadding(0, 0, 0, 0);
        } else {
            // Both visibilities are set explicitly because a recycled row may have been hidden by
            // the branch above.
            toRet.findViewById(R.id.imageViewWrapper).setVisibility(View.VISIBLE);
            holder.cover.setVisibility(View.VISIBLE);
            // With an empty URL the cover stays visible and no load is started.
            if (!TextUtils.isEmpty(photo.getUrl())) {
                LogUtils.LOGD(TAG, "Loading image : " + imageUrl);

                // Square placeholder in collapsed mode, wide placeholder in expanded mode.
                int placeHolder = (mListMode == Constants.MODE_COLLAPSED ? R.drawable.image_placeholder_square
                        : R.drawable.list_image_placeholder);
                imgLoader.loadImage(photo,
                        placeHolder,
                        holder.cover);
            }
            // We might have a video.
            if (photo.getType() == Constants.VIDEO) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }
        }
        // Only the expanded layout has the latest-comment view and divider hidden here.
        if (mListMode == Constants.MODE_EXPANDED) {
            // We don't use these right now.
            holder.latestComment.setVisibility(View.GONE);
            toRet.findViewById(R.id.divider)
                    .setVisibility(View.GONE);
        }
        // Hide this.
        holder.commentsCount.setVisibility(View.GONE);
        ((ViewGroup) holder.webIcon.getParent()).setVisibility(View.GONE);

        // The listener is replaced on every bind and captures this position's item, so a recycled
        // row opens the item it now shows.
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil
                        .isNetworkAvailable(mContext)) {
                    AnalyticsManager
                            .log("User open item in the search article view");
                    Intent intent;
                    // The preference is read at click time, so a change takes effect without
                    // rebinding.
                    final boolean openLinkInExternalBrowser = SharedPreference
                            .readBoolean("externalBrowserEnabled", false);
                    if (openLinkInExternalBrowser) {
                        // ACTION_VIEW on the parsed URI lets the system pick an app to open the
                        // link.
                        intent = new Intent(
                                android.content.Intent.ACTION_VIEW, Uri
                                .parse(mRelatedItems
                                        .getUri()));
                    } else {
                        // The in-app viewer gets title, uri and associatedSource as extras.
                        intent = new Intent(mContext,
                                WebViewActivity.class);
                        intent.putExtra("title",
                                mRelatedItems.getTitle());
                        intent.putExtra("uri",
                                mRelatedItems.getUri());
                        intent.putExtra("associatedSource",
                                mRelatedItems
                                        .getAssociatedSource());
                    }
                    mContext.startActivity(intent);
                } else {
                    // When offline nothing is opened; a long toast is shown and an analytics event
                    // is logged.
                    Toast.makeText(
                            mContext,
                            mContext.getResources()
                                    .getString(
                                            R.string.check_internet_connection_),
                            Toast.LENGTH_LONG).show();
                    AnalyticsManager
                            .log("Network error reported");
                }
            }
        });
        return toRet;
    }
}
