/*
 * Posts a one-field form, "uuri" set to params[0], to an endpoint on the current locale's content
 * host to report an item event. Subclasses change only the path returned by getApiEndpoint. The
 * server response is discarded and doInBackground always returns null.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;

import java.util.Collections;

/**
 * A task to report a story was shared.
 */
public class ReportItemSharedTask extends AsyncTask<String, String, String> {

  private Context mContext;
  /**
   * The flag is volatile because onCancelled sets it on the main thread while doInBackground reads
   * it on the worker thread. It stops the post only if cancellation happens before the check.
   */
  private volatile boolean isTaskCancelled = false;

  public ReportItemSharedTask(Context context) {
    this.mContext = context;
  }

  @Override
  protected String doInBackground(String... params) {
    if (!isTaskCancelled) {
      // Get current locale
      SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();

      String webServiceUrl = locale.getContentHost() + getApiEndpoint();
      HTTPSConnection httpsConnection = new HTTPSConnection(mContext);

      httpsConnection.postDataToServer(webServiceUrl, null, Collections.singletonMap("uuri", params[0]));
    }
    return null;
  }

  @Override
  protected void onCancelled() {
    isTaskCancelled = true;
    super.onCancelled();
  }

  /**
   * The returned path is appended directly to the content host.
   */
  protected String getApiEndpoint(){
    return "api/item_shared.do";
  }
}
