package com.obvavik.content;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.RecentLogFilter;
import com.obvavik.base.logback.RecentLogs;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Outputs the recent log as XML.
 *
 * <p>The recent log is provided by {@link RecentLogs}; if the <code>clear</code> parameter is set,
 * the recent entries are cleared first using {@link RecentLogFilter}.
 */
public final class GetRecentLog implements Generator, SingleCheck {

  /**
   * Only system administrators may read or clear the recent log.
   */
  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Clearing happens before output, so a clear request returns the log as it is after clearing.
    if (req.getParameter(StandardParameters.clear, false)) {
      RecentLogFilter.clearRecent();
    }
    XMLWriter xml = res.getXMLWriter();
    // A new RecentLogs instance is created per request, reading whatever entries remain at this
    // point.
    RecentLogs.newInstance().toXML(xml);
  }

}
