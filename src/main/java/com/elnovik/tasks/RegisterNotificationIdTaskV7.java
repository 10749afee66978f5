/*
 * Performs the same Google Cloud Messaging registration, then posts a JSON body to the api7
 * notification endpoint built from the current locale's host and subsystem. The steps run in
 * order: register, save the id and app version, build the body, post it, then read "deviceHash"
 * from the response and save it. The raw response string is returned, or null when the id is empty
 * or registration throws an IOException.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.io.IOException;

public class RegisterNotificationIdTaskV7 extends AsyncTask<String, String, String> {
  private Context     mContext;
  private GoogleCloudMessaging gcm;

  public RegisterNotificationIdTaskV7(Context context) {
    mContext = context;
  }

  @Override
  protected String doInBackground(String... paramArgs) {
    String response = null;
    gcm = GoogleCloudMessaging.getInstance(mContext);
    try {
      String regid = gcm.register(ElnoVikApplication.getNotificationsProjectID());
      LogUtils.LOGI("GCM", "Registered regid =  " + regid);
      storeRegistrationId(regid);
      // An empty id skips the server call entirely, and no device hash is requested or stored.
      if (TextUtils.isEmpty(regid)) {
        return null;
      }

      // Get current locale
	  SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
      String webServiceUrl = locale.getContentHost()
          + (String.format("api7/%s/notify_android_device_token.do", locale.getSubsystem()));
      LogUtils.LOGI("GCM", webServiceUrl);

      Gson gson = new Gson();
      // The body carries the token with empty topic arrays and zero threshold and
      // notification-mode values.
      JsonObject jo = new JsonObject();
      jo.add("deviceToken", new JsonPrimitive(regid));
      jo.add("favoriteTopics", new JsonArray());
      jo.add("trahedTopics", new JsonArray());
      jo.add("userThreshold", new JsonPrimitive(0));
      jo.add("userNotificationsMode", new JsonPrimitive(0));

      String entity = gson.toJson(jo);

      HTTPSConnection httpsConnection = new HTTPSConnection(mContext);
      response = httpsConnection.postDataToServer(webServiceUrl, entity, null);
      // A response without a numeric "deviceHash" is only logged. The raw response is still
      // returned, so callers cannot see that the hash was not saved.
      if (!TextUtils.isEmpty(response)) {
        try {
          long deviceHash = new JsonParser().parse(response).getAsJsonObject().get("deviceHash").getAsLong();
          storeDeviceHash(deviceHash);
        } catch (Exception e) {
          Log.e("GCM", "could not store hash");
        }
      }
    } catch (IOException e) {
      LogUtils.LOGI("GCM", "Error while registering to GCM");
    }

    return response;
  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);
  }

  private void storeRegistrationId(String regId) {
    if (!TextUtils.isEmpty(regId)) {
      int appVersion = CommonUtilities.getAppVersion(mContext);
      LogUtils.LOGI("GCM", "Saving regId on app version " + appVersion);
      SharedPreference.writeString("gcm_reg_id", regId);
      SharedPreference.writeInteger("registered_app_ver", appVersion);
    }
  }

  /**
   * The hash is stored as a long under "dev_hash" and replaces any earlier value.
   */
  private void storeDeviceHash(long deviceHash) {
    LogUtils.LOGI("GCM", "Saving device hash " + deviceHash);
    SharedPreference.writeLong("dev_hash", deviceHash);
  }
}
