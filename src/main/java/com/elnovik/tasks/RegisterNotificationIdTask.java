/*
 * Registers the device with Google Cloud Messaging and saves the registration id together with the
 * current app version. It then posts the id as the form field "DT" to the subsystem's notification
 * endpoint on the configured content host. doInBackground returns the server response, or null
 * when registration throws an IOException or yields an empty id.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.io.IOException;
import java.util.Collections;

public class RegisterNotificationIdTask extends AsyncTask<String, String, String> {
  private Context     mContext;
  private GoogleCloudMessaging gcm;

  public RegisterNotificationIdTask(Context context) {
    mContext = context;
  }

  @Override
  protected String doInBackground(String... paramArgs) {
    String response = null;
    gcm = GoogleCloudMessaging.getInstance(mContext);
    try {
      String regid = gcm.register(ElnoVikApplication.getNotificationsProjectID());
      LogUtils.LOGI("GCM", "Registered regid =  " + regid);
        // The id is saved before the server call, so it stays stored even if the post fails or
        // returns nothing.
        storeRegistrationId(regid);
        if (!TextUtils.isEmpty(regid)) {
		  ElnovikConfig config = ElnoVikApplication.getinstance().config;
		  String webServiceUrl=config.contentHost + (String.format("api3/%s/notify_android_device_token.do",
                  config.subsystem));
		  LogUtils.LOGI("RegisterNotificationIdTask", webServiceUrl);
		  HTTPSConnection httpsConnection = new HTTPSConnection(mContext);
		  response = httpsConnection.postDataToServer(webServiceUrl, null, Collections.singletonMap("DT", regid));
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

  /**
   * Empty ids are not written, so any previously stored id and app version are left in place.
   */
  private void storeRegistrationId(String regId) {
    if (!TextUtils.isEmpty(regId)) {
      int appVersion = CommonUtilities.getAppVersion(mContext);
      LogUtils.LOGI("GCM", "Saving regId on app version " + appVersion);
      SharedPreference.writeString("gcm_reg_id", regId);
      SharedPreference.writeInteger("registered_app_ver", appVersion);
    }

  }

}
