/*
 * Fetches one item by id from the current locale's static content host and returns its preview
 * text to a listener. Null stands for any failure.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.LogUtils;

public class GetPreviewTextTask extends AsyncTask<Long, Void, String> {
	public interface GetPreviewTextTaskListener {
		void onSuccess(String previewText);

		void onError();
	}

	private final GetPreviewTextTaskListener listener;
	private Context mContext;

	public GetPreviewTextTask(final GetPreviewTextTaskListener listener, Context context) {
		this.listener = listener;
		this.mContext = context;
	}

	@Override
	protected String doInBackground(Long... params) {
		try {
			// params[0] is the item id, formatted as a decimal number into the get_item path after
			// the host.
			String apiUrl = String.format("%1$sapi2/get_item/%2$d.json", LocaleManager.getInstance().getCurrentLocale().getStaticContentHost(), params[0]);

			HTTPSConnection con = new HTTPSConnection(mContext);
			LogUtils.LOGD("Task", "Preview text fetching : " + apiUrl);

			String data = con.getDataFromServer(apiUrl);
			// A null or empty response falls through to return null, as does any exception thrown
			// while building the URL or parsing.
			if(data != null && data.length() > 0){
				RelatedItems item = new Gson().fromJson(data, RelatedItems.class);
				return item.getPreviewText();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(listener != null) {
			// An item that parsed but has a null preview text is also reported through onError.
			if (result == null) {
				listener.onError();
			} else {
				listener.onSuccess(result);
			}
		}
	}
}
