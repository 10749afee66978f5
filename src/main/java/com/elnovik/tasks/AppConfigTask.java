/*
 * Fetches a configuration payload over HTTPS on a background thread and passes the raw response
 * string back through AppConfigResult once the task completes.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.LogUtils;

public class AppConfigTask extends AsyncTask<String, String, String> {

	public interface AppConfigResult {

		void onReceiveResult(String jsonData);

		void onReceiveError();
	}

	private AppConfigResult mResult;
	private Context mContext;

	public AppConfigTask(AppConfigResult mResult, Context context) {
		this.mResult = mResult;
		mContext = context;
	}

	@Override
	protected String doInBackground(String... mParams) {

		// Only the first argument is read, as the full request URL, so executing with no arguments
		// throws an index exception.
		String webService = mParams[0];
		LogUtils.LOGI("Api url :", mParams[0]);

		HTTPSConnection httpsConnection = new HTTPSConnection(mContext);
		String response = httpsConnection.getDataFromServer(webService);

		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		// Only a null response counts as an error; any non-null string, even an empty one, goes to
		// onReceiveResult.
		if (result != null) {
			mResult.onReceiveResult(result);
		} else {
			mResult.onReceiveError();
		}
		super.onPostExecute(result);
	}

}
