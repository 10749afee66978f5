/*
 * Runs an article search for one query in the current locale and delivers the parsed
 * SearchArticleModel, or an error, to GetSearchArticles. An application-wide progress indicator is
 * shown while it runs. doInBackground stores the model in a field and onPostExecute reads it.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.SearchArticleModel;
import com.elnovik.utilities.UrlEncoder;

public class GetSearchedArticleTask extends AsyncTask<String, Void, Void> {

	public interface GetSearchArticles {
		void onReceiveResult(SearchArticleModel mResultModel);

		void onReceiveError();
	}

	private Context mContext;
	private GetSearchArticles mResult;
	private boolean isTaskCancelled = false;
	private SearchArticleModel mResultModel;

	public GetSearchedArticleTask(Context mContext, GetSearchArticles mSearchArticles) {
		this.mContext = mContext;
		this.mResult = mSearchArticles;
	}

	@Override
	protected void onPreExecute() {
		ElnoVikApplication.getinstance().showProgress(mContext, "loading.gif");
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		if (!isTaskCancelled) {
			SourceLocale srcLocale = LocaleManager.getInstance().getCurrentLocale();

			// params[0] is the query, URL-encoded into the api3 search path for the locale's
			// subsystem.
			String webService = srcLocale.getStaticContentHost() + "api3/" + srcLocale.getSubsystem() + "/search/" + UrlEncoder.encode(params[0]) + ".json";

			HTTPSConnection httpsConnection = new HTTPSConnection(mContext);
			String response = httpsConnection.getDataFromServer(webService);

			try {
				// A parse failure leaves mResultModel null, which onPostExecute reports as
				// onReceiveError.
				mResultModel = new Gson().fromJson(response, SearchArticleModel.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		ElnoVikApplication.getinstance().dismissProgress();
		if (mResultModel != null) {
			mResult.onReceiveResult(mResultModel);
		} else {
			mResult.onReceiveError();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {

		// The progress indicator is dismissed here as well, because onPostExecute does not run
		// after cancellation.
		ElnoVikApplication.getinstance().dismissProgress();
		isTaskCancelled = true;
		super.onCancelled();
	}
}
