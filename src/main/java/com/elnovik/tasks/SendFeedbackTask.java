/*
 * Shows a progress indicator, posts params[0] as the request body to the current locale's feedback
 * endpoint, then dismisses the indicator and reports the outcome to the callback. The response is
 * kept in a field rather than returned, so onPostExecute reads that field and ignores its own
 * argument.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;

public class SendFeedbackTask extends AsyncTask<String, String, String>{

	private Context mContext;
	private SendFeedbackResult mResult;
	private boolean isTaskCancelled = false;
	private String response;
	private ElnoVikApplication mApplication;

	public SendFeedbackTask(Context context, SendFeedbackResult result) {
		this.mContext = context;
		this.mResult = result;
		mApplication = ElnoVikApplication.getinstance();
	}
	@Override
	protected  void onPreExecute() {
		mApplication.showProgress(mContext, "loading.gif");
		super.onPreExecute();
	}
	@Override
	protected String doInBackground(String... params) {
		if(!isTaskCancelled){
			// Get current locale
			SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();

			String webServiceUrl = locale.getContentHost() + "api/user_feedback.do";
			HTTPSConnection httpsConnection = new HTTPSConnection(mContext);
			response = httpsConnection.postDataToServer(webServiceUrl, params[0], null);
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		mApplication.dismissProgress();
		// Only a null response is treated as an error; an empty string still goes to
		// onReceiveResult.
		if(response != null){
			mResult.onReceiveResult(response);
		}else{
			mResult.onReceiveError();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		// The indicator must be dismissed here because onPostExecute does not run for a cancelled
		// task. The callback then receives neither a result nor an error.
		mApplication.dismissProgress();
		this.isTaskCancelled = true;
		super.onCancelled();
	}

	public interface SendFeedbackResult{
		public void onReceiveResult(String result);
		public void onReceiveError();
	}
}
