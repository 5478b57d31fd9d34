package com.obvavik.publish;

import com.obvavik.base.logback.GetDailyLog;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.base.util.PublicAPI;

/**
 * Service to get the daily publish log, using the publish logger.
 */
@PublicAPI
public final class GetDailyPublishLog extends GetDailyLog {

  /**
   * Supplies the publish logger, so the inherited daily-log service reads the publish log.
   */
  @Override
  public XLoggerAdaptor getLogger() {
    return PublishLogger.getInstance();
  }

}
