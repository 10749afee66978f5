/*
 * Removes this device's push token from the server on a background thread, using the device hash
 * and registration id stored in SharedPreference. The outcome is only logged and the task always
 * returns an empty string. A successful delete clears the stored hash so later runs skip the
 * request.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.squareup.okhttp.Response;

public class DeleteRegistrationTaskV7 extends AsyncTask<String, String, String> {

	private HTTPSConnection client;

	public DeleteRegistrationTaskV7(Context mContext) {
		client = new HTTPSConnection(mContext);
	}

	@Override
	protected String doInBackground(String... params) {
		// -1 and the empty string mean "not registered"; both values must be set before any
		// request is sent.
		long hash = SharedPreference.readLong("dev_hash", -1);
		String regId = SharedPreference.readString("gcm_reg_id", "");

		if (!TextUtils.isEmpty(regId) && hash != -1) {
			if (params != null && params.length == 2) {
				// Requires exactly two arguments, the host prefix and the subsystem. The formatted
				// path is appended directly, so the host prefix must already end with the path
				// separator.
				String url = params[0] + String.format("api7/%s/delete_android_device_token.do", params[1]);
					Gson gson = new Gson();
					JsonObject jo = new JsonObject();
					jo.add("deviceHash", new JsonPrimitive(hash));
					jo.add("deviceToken", new JsonPrimitive(regId));
					String body = gson.toJson(jo);

					// A null response means the request itself failed. Only HTTP 200 resets
					// dev_hash to -1; 404 and other codes leave it set, so the next run with a
					// valid registration id sends the delete again.
					Response response = client.delete(url, body);

					if (response == null) {
						LogUtils.LOGI("GCM DelTask", "Error occurred");
					} else {
						int responseCode = response.code();

					switch (responseCode) {
					case 200:
						LogUtils.LOGI("GCM DelTask", "Deleted successfully");
						SharedPreference.writeLong("dev_hash", -1);
						break;

					case 404:
						LogUtils.LOGI("GCM DelTask", "Already deleted...");
						break;

					default:
						LogUtils.LOGI("GCM DelTask", "boom something else went wrong");
						break;
					}
					}
			} else {
				LogUtils.LOGE("GCM DelTask", "wrong usage\n param#0 = contentHost , param#1 = subsystem");
			}

		} else {
			LogUtils.LOGI("GCM DelTask", "regId and hash must be valid, deletion wont be executed");
		}
		return "";
	}
}
