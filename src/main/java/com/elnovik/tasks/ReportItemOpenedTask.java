package com.elnovik.tasks;

import android.content.Context;

/**
 * A task to report a story was opened. 
 */
public class ReportItemOpenedTask extends ReportItemSharedTask {

  public ReportItemOpenedTask(Context context) {
    super(context);
  }

  /**
   * Reuses the shared-report request and changes only the path it posts to.
   */
  @Override
  protected String getApiEndpoint() {
    return "api/item_opened.do";
  }
}
