/*
 * Fetches the comments of one cluster from the current locale's content host on a background
 * thread. It drops comments flagged in the local comment database, stores each item's tags in the
 * tags manager and passes the result to a listener on the main thread. No network, an empty
 * response or any exception during parsing gives a null result, which is reported as an error. A
 * cancelled task or a null listener gets no callback at all.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.extras.TagsManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.Tag;
import com.elnovik.utilities.NetworkUtil;

import java.lang.reflect.Type;
import java.util.List;

public class GetSingleCommentTask extends AsyncTask<Long, Void, ClusterComments> {

  private Context               mContext;
  private GetSingleCommentTaskListener mListener;
  
  public GetSingleCommentTask(Context mContext, GetSingleCommentTaskListener mListener) {
    this.mContext = mContext;
    this.mListener = mListener;
  }
  
  @Override
  protected ClusterComments doInBackground(Long... params) {
    TagsManager tagsManager = TagsManager.getInstance(mContext);
    if (!NetworkUtil.isNetworkAvailable(mContext)) {
      return null;
    }
    // params[0] is the cluster id; the path is appended straight after the content host with no
    // separator added.
    String url = String.format("%1$sapi3/get_cluster_comments/%2$d.json", LocaleManager.getInstance().getCurrentLocale().getContentHost(), params[0]);

    HTTPSConnection con = new HTTPSConnection(mContext);
    String data = con.getDataFromServer(url);
    try {
      if (!TextUtils.isEmpty(data)) {
        Gson gson = new Gson();
        ClusterComments comments = gson.fromJson(data, ClusterComments.class);
        LongSparseArray<CommentMetadata> metadata = CommentDBAdapter.getInstance(mContext).getAll();
        // Comments are filtered against every metadata entry held in the local comment database,
        // so all the stored metadata is loaded on each fetch.
        comments.removeReportedComments(metadata);
        
        //handle tags
        long clusterID = comments.getClusterID();
        // The raw JSON is parsed a second time because the tags are read from each entry of
        // "items" rather than from the mapped object. When tags are shown, a missing "items"
        // array, "tags" array or "itemID" throws, and the catch turns the whole result into null.
        JsonElement element = new JsonParser().parse(data);
        JsonArray jsonArray = element.getAsJsonObject().getAsJsonArray("items");
        if (TagsManager.canShowTags()) {
        	for (JsonElement jsonElement : jsonArray) {
        		JsonArray jsonArrayTags = jsonElement.getAsJsonObject().getAsJsonArray("tags");
        		Type tagsListType = new TypeToken<List<Tag>>(){}.getType();
        		List<Tag> tags = gson.fromJson(jsonArrayTags, tagsListType);
        		long itemId = jsonElement.getAsJsonObject().get("itemID").getAsLong();
        		tagsManager.setTags(clusterID, itemId, tags);
        	}
        }
        return comments;
      }
    } catch (Exception e) {
      return null;
    }
    return null;
  }
  
  @Override
  protected void onPostExecute(ClusterComments result) {
    // A null result maps to onError. Cancellation suppresses both callbacks, so the listener is
    // never told about a cancelled fetch.
    if (mListener != null && !isCancelled()) {
      if (result == null)
        mListener.onError();
      else  
        mListener.onSuccess(result);
    }
  }
  
  public interface GetSingleCommentTaskListener {
    public void onSuccess(ClusterComments result);
    public void onError();
  }
}
