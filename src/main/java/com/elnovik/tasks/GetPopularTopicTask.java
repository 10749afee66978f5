/*
 * Loads either the popular topic sections or autocomplete suggestions for a search string,
 * depending on isFromSearch, and hands the raw response to DrawerSearchTopicView. An optional
 * ProgressBar, set before execution, is shown in onPreExecute and hidden on completion or
 * cancellation. The number of search results is also logged to analytics.
 */
package com.elnovik.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.menu.DrawerSearchTopicView;
import com.elnovik.utilities.UrlEncoder;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("HandlerLeak")
public class GetPopularTopicTask extends AsyncTask<String, String, String> {

	private DrawerSearchTopicView mDrawerSearchTopicView;
	private ElnoVikApplication mApplication;
	private ProgressBar searchProgress = null;
	private HashMap<String, String> params;
	private String searchString;
	private Context context;

	private boolean isTaskCancelled = false;
	private boolean bIsFromSearch;

	public GetPopularTopicTask(Context mContext, DrawerSearchTopicView mDrawerSearchTopicView, boolean isFromSearch) {
		this.mDrawerSearchTopicView = mDrawerSearchTopicView;
		this.bIsFromSearch = isFromSearch;
		this.mApplication = ElnoVikApplication.getinstance();
		this.context = mContext;
	}

	public void setSearchProgress(ProgressBar searchProgress) {
		this.searchProgress = searchProgress;
	}

	@Override
	protected void onPreExecute() {
		if (searchProgress != null)
			searchProgress.setVisibility(View.VISIBLE);
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		// The flag is set only in onCancelled; once it is set, no request is made and the result
		// is null.
		if (isTaskCancelled) {
			return null;
		}

		SourceLocale src = LocaleManager.getInstance().getCurrentLocale();

		String webService = src.getStaticContentHost() + src.configDir() + "/sections.json";

		// Without search, the sections file under the locale's config directory is requested. With
		// search, params[0] is URL-encoded into the autocomplete path, so params is read only in
		// search mode.
		if (bIsFromSearch) {
			searchString = params[0];
			webService = src.getStaticContentHost() + "api4/" + src.getSubsystem() + "/autocomplete/" + UrlEncoder.encode(params[0]) + ".json";
		}

		HTTPSConnection httpsConnection = new HTTPSConnection(context);
		String response = httpsConnection.getDataFromServer(webService);

		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		if (searchProgress != null) {
			searchProgress.setVisibility(View.GONE);
		}
		if (bIsFromSearch) {

			// The raw response, which may be null, is handed to the view before the view shows the
			// search data.
			mDrawerSearchTopicView.setSearchResult(result);

			mDrawerSearchTopicView.showSearchData();

			// Stays 0 when the response does not parse as a JSON array; the view has already
			// received the raw result either way.
			int numberResult = 0;
			try {
				JSONArray jsonArray = new JSONArray(result);
				numberResult = jsonArray.length();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			AnalyticsManager.log("User searched for topics", EventParameter.from("Number of search results", numberResult), EventParameter.from("Search string", searchString));
		} else {
			mDrawerSearchTopicView.setPopularResult(result);

			mDrawerSearchTopicView.showPopularTopic();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		if (searchProgress != null) {
			searchProgress.setVisibility(View.GONE);
		}
		isTaskCancelled = true;
		super.onCancelled();
	}

}
