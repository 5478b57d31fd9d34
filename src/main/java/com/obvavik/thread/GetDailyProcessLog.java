/*
 * Serves the daily log through GetDailyLog, supplying the logger held by ProcessManager as the
 * source.
 */
package com.obvavik.thread;

import com.obvavik.base.logback.GetDailyLog;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;

/**
 * Generator used to retrieve the daily logs.
 *
 */
@PublicAPI
public final class GetDailyProcessLog extends GetDailyLog {

  @Override
  public XLoggerAdaptor getLogger() {
    return ProcessManager.getInstance().getLogger();
  }

}
