/*
 * Static helpers shared by the app's screens: unit conversion, styled metadata and source
 * captions, opening, sharing and playing items, recording read and read-later state, and small
 * array and list routines. Caption builders wrap text in Unicode right-to-left marks when
 * ElnoVikApplication.isHebrewApp reports the Hebrew app. Read and read-later changes update the
 * in-memory model first, then write it through the database adapters, then send the local
 * broadcast EVENT_READ_ITEM_CHANGED so listeners can refresh. The open-item helpers choose between
 * a plain VIEW intent and WebViewActivity according to the externalBrowserEnabled preference.
 */
package com.elnovik.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.widget.Toast;

import com.elnovik.CoverageVideoFeedActivity;
import com.elnovik.R;
import com.elnovik.WebViewActivity;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.share.ShareItemLogic;
import com.elnovik.tasks.ReportItemOpenedTask;
import com.elnovik.tasks.ReportItemSharedTask;
import com.elnovik.video.VideoPlayerActivity;
import com.elnovik.views.ShareDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Common utilities used throughout the app
 */

public final class CommonUtilities {

    /**
     * Log tag used by the read-marking and read-later helpers below.
     */
    public static String TAG = "CommonUtils";

    /* Make notification to the server about a user sending an item */
    public static void notifyShareToServer(Context ctx, String mUrl) {
        new ReportItemSharedTask(ctx).execute(mUrl);
    }

    /* Make notification to the server about a user reading the item */
    public static void notifyItemWasReadToServer(Context ctx, String mUrl) {
        new ReportItemOpenedTask(ctx).execute(mUrl);
    }

    /* Get size in pixel from dp value */
    public static int getSizeInDp(Context mContext, int iValue) {
        // Scales by screen density and rounds to the nearest pixel: 16 dp on a 2.0-density screen
        // gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iValue, mContext
                .getResources().getDisplayMetrics()));
    }

    /* Get size in pixel from sp value */
    public static int getSizeInSp(Context mContext, int iValue) {
        // Uses scaledDensity, so the user's font-size setting also affects the pixel result.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, iValue, mContext
                .getResources().getDisplayMetrics()));
    }

    /* Generate Random Int between a range */
    public static int randInt(int min, int max) {
        Random rand = new Random();
        // Both bounds are inclusive: nextInt(max - min + 1) yields 0..max-min, then min shifts it,
        // so randInt(3, 5) returns 3, 4 or 5. Requires max >= min, and a new Random is built on
        // every call.
        return rand.nextInt((max - min) + 1) + min;
    }

    public static Spannable getCommentsCountText(final Context context, final LatestComment latest) {
        final String count = String.valueOf(latest.getMaxCommentsInCluster());
        final String comments = context.getString(R.string.comments);
        final String total = count + "\n" + comments;
        final Spannable metaSpan = new SpannableString(total);
        // The count sits on the first line and the label on the second, and only the count's
        // characters are drawn at double size: in "12\ncomments" the span covers the first two
        // characters.
        metaSpan.setSpan(new RelativeSizeSpan(2f), 0, count.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return metaSpan;
    }

    /* Get sources string for Home & Summary screens */
    public static String getSourcesString(final Context context, final Clusters clusters, final int mode){
        String ans;
        // Collapsed mode delegates to the short "source + N" form, and any other mode builds the
        // worded caption below.
        if (mode == Constants.MODE_COLLAPSED){
            ans = getSourcesStringCollapsed(clusters);
        } else{
            final boolean isRTL = ElnoVikApplication.isHebrewApp();
            final StringBuilder articleSources = new StringBuilder();


            // A leading U+200F right-to-left mark makes the caption lay out right to left.
            if (isRTL)
                articleSources.append('\u200F');
            // Always first source (a percent sign in its name is no format specifier)
            articleSources.append(clusters.getShowedItem().getAssociatedSource().replace("%", "%%"));

            // 'and' once, 'other/others' twice
            if (clusters.getMaxItemsCount() > 1) {
                final String and = context.getString(R.string.and);

                // Exactly two items means one other source, so the singular word is used: in LTR
                // the %d later becomes 1, as in "Source and 1 other", while the RTL text spells
                // "one" and has no placeholder.
                if (clusters.getMaxItemsCount() == 2) {
                    final String other = context.getString(R.string.other);
                    final String one = context.getString(R.string.one);

                    articleSources.append(isRTL ? '\u200F' + " " + and + " " + other + " " + one + '\u202C' : " " + and + " %d "
                            + other);
                } else {

                    // Three or more items: %d later becomes the item count minus one, so five
                    // items read "Source and 4 others". In RTL, U+202C is appended before the
                    // "others" word.
                    articleSources.append(isRTL ? '\u200F' + " " + and
                            + " %d" + '\u202C' : " " + and + " %d");
                    articleSources.append(" ").append(context.getString(R.string.others));
                }
            }
            // The format argument is always supplied, and a pattern without %d, as with a single
            // item, simply ignores it. Any % in the source name was doubled earlier, so it
            // survives formatting.
            ans = String.format(articleSources.toString(), clusters.getMaxItemsCount() - 1);
        }
        return ans;

    }

    /**
     * Short caption for collapsed mode: four items give "Source + 3", and one item gives just the
     * source. Unlike getSourcesString, RTL wrapping is applied after formatting.
     */
    public static String getSourcesStringCollapsed(Clusters clusters){
        StringBuilder articleSources = new StringBuilder();

        //always first source (a percent sign in its name is no format specifier)
        articleSources.append(clusters.getShowedItem().getAssociatedSource().replace("%", "%%"));

        // + sign once
        if (clusters.getMaxItemsCount() > 1) {
            articleSources.append(" + %d");
        }

        String ans =  String.format(articleSources.toString(), clusters.getMaxItemsCount() - 1);
        if (isRTL())
            ans = toRTL(ans);
        return ans;

    }

    public static String markAsRLM(String string) {
        // Prefixes Constants.RLM_STRING only in the Hebrew app and otherwise returns the string
        // unchanged.
        return isRTL() ? Constants.RLM_STRING.concat(string) : string;
    }

    /* Get text and style for metadata text of an item */
    public static Spannable getMetadataText(final Context context, boolean isSourcesList, final RelatedItems item, final int sourceColor, final int timeColor, final int mode) {
        final boolean isRTL = ElnoVikApplication.isHebrewApp();

        // The time part is a bullet separator padded with two spaces on each side, followed by the
        // formatted publication date.
        String time = "" + "  \u2022  " + DateTimeUtil.getFormatedTime(item.getPublicationDate());
        String associatedSource;
        // Rows in a sources list show only the item's own source, and other rows show the cluster
        // caption built by getSourcesString in the given mode.
        if (isSourcesList) {
            associatedSource = item.getAssociatedSource();
        } else {
            associatedSource = getSourcesString(context, item.clusters, mode);
        }

        // Each part is wrapped on its own, so the span offsets below match the wrapped lengths.
        if (isRTL) {
            time = '\u200F' + time + '\u202C';
            associatedSource = '\u200F' + associatedSource + '\u202C';
        }

        // create spannable text for source part
        final Spannable metaSpan = new SpannableString(associatedSource + time);
        // Spans use the final, possibly wrapped, lengths: the source colour covers [0,
        // sourceLength) and the time colour covers the rest up to the end.
        metaSpan.setSpan(new ForegroundColorSpan(sourceColor), 0, associatedSource.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // create time part
        metaSpan.setSpan(new ForegroundColorSpan(timeColor), associatedSource.length(),
                associatedSource.length() + time.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return metaSpan;
    }

    public static Spannable getCommentMetadataText(final Comment comment){
        String time = "" + "  \u2022  " + DateTimeUtil.getFormatedTime(comment.getTime());
        String displayName = comment.getDisplayName();
        final String to = " > ";
        // Replies read "Author > Parent author", and getParent is read only when isReply is true.
        if (comment.isReply()){
            displayName = displayName.concat(to).concat(comment.getParent().getDisplayName());
        }
        if (isRTL()) {
            time = '\u200F' + time + '\u202C';
            displayName = '\u200F' + displayName + '\u202C';
        }

        // create spannable text for source part
        final Spannable metaSpan = new SpannableString(displayName + time);
        // Fixed colours are used: blue for the name and grey for the time.
        final int displayNameColor = Color.parseColor("#0096ff");
        final int timeColor = Color.parseColor("#757575");

        // create name part
        metaSpan.setSpan(new ForegroundColorSpan(displayNameColor),  0,displayName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The name is both coloured and bold over the same range, and the time is coloured only.
        metaSpan.setSpan(new StyleSpan(Typeface.BOLD),  0, displayName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // create time part
        metaSpan.setSpan(new ForegroundColorSpan(timeColor), displayName.length(),
                displayName.length() + time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return metaSpan;
    }

    public static boolean isValidFlurryTopic(String topic, Context context) {

        // True only for four topics (notifications, all news, my news and read later), compared by
        // exact match against the localized strings. topic must not be null, since equals is
        // called on it.
        return (topic.equals(context.getString(R.string.notifications))
                || topic.equals(context.getString(R.string.topicAllNews))
                ||topic.equals(context.getString(R.string.topicMyNews)) || topic.equals(context.getString(R.string.topicReadLater)));
    }

    /**
     * This method converts pixels to scale-independent pixels.
     *
     * @param context
     *           context of the activity
     * @param px
     *               A value in px (pixels) unit. Which we need to convert into sp
     * @return A float value to represent sp equivalent to px value
     */
    public static float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // Dividing by scaledDensity also removes the user font scale: 42 px at a scaledDensity of
        // 3.0 gives 14 sp.
        return px/scaledDensity;
    }

    public static void reverse(int[] data) {
        // Two indices move toward the middle and swap, reversing in place. An odd-length array
        // keeps its middle element, and arrays of length 0 or 1 are left as they are.
        for (int left = 0, right = data.length - 1; left < right; left++, right--) {
            // swap the values at the left and right indices
            int temp = data[left];
            data[left]  = data[right];
            data[right] = temp;
        }
    }

    public static void reverse(long[] data) {
        // Same in-place swap as the int version, for long arrays.
        for (int left = 0, right = data.length - 1; left < right; left++, right--) {
            // swap the values at the left and right indices
            long temp = data[left];
            data[left]  = data[right];
            data[right] = temp;
        }
    }

    /*
     * Redirect user to original article in external browser or web view
     */
    public static void redirectToSite(RelatedItems item, Context context) {
        // Without a network nothing is started: a long toast is shown and the error is logged
        // instead.
        if (NetworkUtil.isNetworkAvailable(context)) {
            final Intent intent;
            // The externalBrowserEnabled preference picks the target: a VIEW intent on the item
            // URI, or WebViewActivity with title, uri and associatedSource extras.
            if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {

                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUri()));
            } else {
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("uri", item.getUri());
                intent.putExtra("associatedSource", item.getAssociatedSource());
            }
            // The analytics event is logged only when an activity is about to start.
            AnalyticsManager.log("Item opened from summary view directly redirect to site", EventParameter.from("Source", item.associatedSource));
            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getString(R.string.check_internet_connection_), Toast.LENGTH_LONG)
                    .show();
            AnalyticsManager.log("Network error reported");
        }
    }

    /* Show share dialog */
    public static void shareArticle(final Context context,
            FragmentManager mFragmentManager, RelatedItems item, final String sharedFrom) {

        // Captured for the listener below in the order title, uri, source, while the
        // ShareItemLogic constructor receives them as uri, title, source.
        final String[] shareParams = { item.getTitle(), item.getUri(), item.getAssociatedSource() };

        AnalyticsManager.log("User tapped the 'share' button in the summary view");
        String itemType;
        // Only a photo type equal to Constants.VIDEO counts as Video, and every other type is
        // reported as Article.
        if (item.getPhoto().getType() == Constants.VIDEO) {
            itemType = "Video";

        } else {
            itemType = "Article";
        }
        final EventParameter p1 = EventParameter.from("Item type", itemType);
        final EventParameter p2 = EventParameter.from("Shared from", sharedFrom);

        // The listener runs later, when the user picks a target in the dialog, and builds a new
        // ShareItemLogic on every tap. Each branch adds a social-network tag to the two analytics
        // parameters, and a type matching none of the six constants does nothing.
        ShareDialog.onShareClickListener mShareClickListener = new ShareDialog.onShareClickListener() {

            @Override
            public void onClick(int type) {
                // Get share logic and share
                ShareItemLogic mShareItemLogic = new ShareItemLogic(context, shareParams[1],
                        shareParams[0], shareParams[2]);

                if (type == ShareDialog.FACEBOOK_SHARE) {
                    EventParameter p3 = EventParameter.from("Social Network", "Facebook");

                    mShareItemLogic.shareItemWithFacebook(p1, p2, p3);
                } else if (type == ShareDialog.TWITTER_SHARE) {
                    EventParameter p3 = EventParameter.from("Social Network", "Twitter");

                    mShareItemLogic.shareWithTwitter(p1, p2, p3);
                } else if (type == ShareDialog.POCKET_SHARE) {
                    EventParameter p3 = EventParameter.from("Social Network", "By Share List(Uncertain)");

                    mShareItemLogic.showShareItemList(p1, p2, p3);
                } else if (type == ShareDialog.LINKEDIN_SHARE) {
                    EventParameter p3 = EventParameter.from("Social Network", "Linkedin");


                    mShareItemLogic.shareWithLinkedin(p1, p2, p3);
                } else if (type == ShareDialog.COPYURL_SHARE) {
                    EventParameter p3 = EventParameter.from("Social Network", "By Copy URL(Uncertain)");

                    mShareItemLogic.shareByClipboard(p1, p2, p3);
                } else if (type == ShareDialog.EMAIL_SHARE) {
                    EventParameter p3 = EventParameter.from("Social Network", "By EMail(Uncertain)");

                    mShareItemLogic.shareByMail(p1, p2, p3);
                }
            }
        };

        // The dialog is shown through the given fragment manager under the tag "sharedialog".
        ShareDialog.newInstance(mShareClickListener).show(mFragmentManager,
                "sharedialog");
    }

    /*
     * Perform analytics, open item in web view or browser
     */
    public static Intent readArticle(Context mContext, RelatedItems item) {
        final Intent intent;
        // Unlike redirectToSite, this neither checks the network nor starts the activity, so the
        // caller must start the returned intent. The web-view analytics event is logged only in
        // the in-app branch.
        if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUri()));
        } else {
            intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("title", item.getTitle());
            intent.putExtra("uri", item.getUri());
            intent.putExtra("associatedSource", item.getAssociatedSource());
            AnalyticsManager.log("Item opened in web view");
        }
        return intent;
    }

    /*
     * Perform analytics, and go to more coverage/videos feed
     */
    public static Intent goToMoreCoverage(Context mContext, boolean isVideo, Clusters cluster) {
        // The target activity receives the cluster id and the video flag as extras, and the flag
        // also chooses which analytics event is logged.
        final Intent intent = new Intent(mContext, CoverageVideoFeedActivity.class);
        intent.putExtra("bundle_cluster_id", cluster.getId());
        if (isVideo){
            AnalyticsManager.log("User tapped on the videos button");
        } else {
            AnalyticsManager.log("User tapped on more coverage");
        }
        intent.putExtra("bundle_key_is_video", isVideo);
        return intent;
    }


    /* Start play video */
    public static void playVideo(Context mContext, String strVideo) {
        Intent intentVideoPlay = new Intent(mContext, VideoPlayerActivity.class);
        AnalyticsManager.log("Video item opened");
        // With a null URL only the analytics event is logged and no player starts.
        if (strVideo != null) {
            intentVideoPlay
                    .putExtra(
                            "VIDEO_URL",
                            strVideo);
            mContext.startActivity(intentVideoPlay);
        }
    }

    /* Mark article as read  */
    public static void markArticleAsRead(Context mContext, RelatedItems item) {
        // item.clusters must be set. The cluster is marked read, in memory and in the database,
        // only when it is not already read.
        Clusters cluster = item.clusters;

        // mark cluster as read
        if (!cluster.isClusterRead()) {
            cluster.setClusterRead(true);
            ClusterDBAdapter.getInstance(mContext).markClusterRead(cluster.getClusterID());
        }
        // mark related item as read
        updateRelatedItem(mContext, cluster.getClusterID(), item);

        LogUtils.LOGI(TAG, "Marking item " + item.getItemID() + " as read");

        // refresh
        Intent intent = new Intent("EVENT_READ_ITEM_CHANGED");
        // Sent on every call, even when nothing changed, so listeners always refresh.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

    private static void updateRelatedItem(Context mContext, long clusterId, RelatedItems relatedItem) {
        // The source-read flag guards the work, so repeated calls neither rewrite the row nor
        // report to the server again. Otherwise the item is saved, the server is notified, and a
        // metadata row marked read, with read-later cleared, is added for the current locale's
        // language.
        if (!relatedItem.isSourceRead()) {
            relatedItem.setSourceRead(true);
            RelatedItemDBAdapter.getInstance(mContext).updateRelatedItem(relatedItem);
            // Notify server about the article that was clicked on
            notifyItemWasReadToServer(mContext, relatedItem.getUri());
            ItemMetadata itemMetadata = new ItemMetadata();
            itemMetadata.setClusterID(clusterId);
            itemMetadata.setItemId(relatedItem.getItemID());
            itemMetadata.setRead(true);
            itemMetadata.setReadLater(false);
            itemMetadata.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
            ItemMetaDataDbAdapter.getInstance(mContext).addReadItem(itemMetadata, false);
        }
    }

    /* Save read later */
    public static void saveReadLater(Context mContext, boolean isSelected,
            RelatedItems item) {

        // When isSelected is true the item leaves read later, and otherwise it joins. Either way
        // the metadata row is marked unread and tagged with the current locale's language.
        ItemMetadata itemMetadata = new ItemMetadata();
        Clusters cluster = item.clusters;
        itemMetadata.setClusterID(cluster.clusterID);
        itemMetadata.setItemId(item.getItemID());
        itemMetadata.setRead(false);
        itemMetadata.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());

        // Update item's details
        if (isSelected) {

            itemMetadata.setReadLater(false);
            item.setReadLater(false);
            LogUtils.LOGI(TAG, "Number of read later items " + cluster.readLaterCount());
            // The cluster flag is cleared only when readLaterCount, checked after this item's flag
            // was reset, is zero.
            if (cluster.readLaterCount() == 0){
                cluster.setReadLater(false);
            }
        } else {
            item.setReadLater(true);
            itemMetadata.setReadLater(true);
            // Adding any one item marks the whole cluster as read later.
            cluster.setReadLater(true);
        }
        // update db
        RelatedItemDBAdapter.getInstance(mContext).updateRelatedItem(item);
        ClusterDBAdapter.getInstance(mContext).updateCluster(item.clusters);
        ItemMetaDataDbAdapter.getInstance(mContext).addReadItem(itemMetadata, true);

        // refresh
        Intent intent = new Intent("EVENT_READ_ITEM_CHANGED");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }


    /**
     * Gets the version code of the installed application.
     *
     * @return the application's version code.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Not finding the app's own package is turned into an unchecked RuntimeException
            // rather than a return value.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static int getIndex(int id, int[] ids){
        // The last match wins, and an absent id also gives 0, the same as a match at the first
        // slot: id 7 in [7, 3, 7] gives 2.
        int ans = 0;
        for (int i = 0; i < ids.length; i++) {
            if (id == ids[i])
                ans = i;
        }
        return ans;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    public static String getRegistrationId(Context context) {
        final String registrationId = SharedPreference.readString("gcm_reg_id", "");
        if (registrationId.isEmpty()) {
            LogUtils.LOGI("GCM", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = SharedPreference.readInteger("registered_app_ver", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            LogUtils.LOGI("GCM", "App version changed.");
            return "";
        }
        return registrationId;
    }

    public static int getIndex(long id, long[] ids){
        // Same rule as the int version: the last match wins, and an absent id gives 0.
        int ans = 0;
        for (int i = 0; i < ids.length; i++) {
            if (id ==  (ids[i]))
                ans = i;
        }
        return ans;
    }

    public static String getMyTopicUrl(List<Topic> mTopicList) {
        String strUrl = "";
        List<String> mStringList = new ArrayList<String>();
        for (Topic mTopic : mTopicList) {
            mStringList.add(mTopic.getTopicName());
        }

        // Names are ordered case-insensitively, so sport, Tech and art become art, sport, Tech
        // before encoding.
        Collections.sort(mStringList, new Comparator<String>() {
            public int compare(String obj1, String obj2) {
                // ## Ascending order
               return obj1.compareToIgnoreCase(obj2);
            }
        });

        int iSize = mStringList.size();
        for (int i = 0; i < iSize; i++) {
            // Each name is URL-encoded and joined with "/", with no separator after the last one.
            // An empty topic list gives an empty string.
            strUrl = strUrl + UrlEncoder.encode(mStringList.get(i));
            if (i < iSize - 1)
                strUrl = strUrl + "/";
        }
        return strUrl;
    }

    public static String toRTL(String s) {
        // Wraps unconditionally, with U+200F before and U+202C after, so callers decide whether
        // RTL applies.
        return '\u200F' + s + '\u202C';
    }

    public static boolean isRTL() {
        return ElnoVikApplication.isHebrewApp();
    }

    public static boolean isActivityDestroyed(final Activity activity) {
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so on older releases the activity
        // is reported as not destroyed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? activity.isDestroyed() : false;
    }

    public static List<Long> generateItemsIds(final Clusters cluster) {
        final List<Long> ans;
        // A null cluster or a null item list yields an immutable empty list, so callers must not
        // add to the result. Otherwise the ids keep the item order.
        if (cluster != null && cluster.getRelatedItems() != null) {
            final  List<RelatedItems> items = cluster.getRelatedItems();
            ans = new ArrayList<>(items.size());
            for (int i = 0; i < items.size(); i++) {
                ans.add(items.get(i).itemID);
            }
        } else {
            ans = Collections.emptyList();
        }
        return ans;
    }

    public static long[] concatArrays(long[] arr1, long[] arr2) {
        // The result holds all of arr1 followed by all of arr2, so [1, 2] and [3] give [1, 2, 3].
        // Neither array may be null.
        int totalSize = arr1.length + arr2.length;
        long[] concat = new long[totalSize];
        System.arraycopy(arr1, 0, concat, 0, arr1.length);
        System.arraycopy(arr2, 0, concat, arr1.length, arr2.length);
        return concat;
    }

    public static String getAndroidUniqueID(Context context){
        // Reads the device's ANDROID_ID from secure settings through the context's content
        // resolver.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
