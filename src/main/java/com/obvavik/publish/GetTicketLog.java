/*
 * Returns the publish log entries for one ticket as XML, read through the shared PublishLogger.
 * With allgroups=true the log spans every group and needs a system administrator; otherwise it is
 * limited to the request's group and needs view rights on it. Request parameters set filters,
 * paging and the date on a TicketLog, which then writes itself to the response.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.TicketLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;
import java.text.ParseException;

import org.obvavik.xmlwriter.XMLWriter;

@Requires(parameters="ticket")
public final class GetTicketLog implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    String allgroupsParam = req.getParameter(StandardParameters.allgroups);
    // Check if we can access results across all groups
    if ("true".equals(allgroupsParam)) {
      return new AdminSystemCheck();
    } else {
      return new ViewGroupCheck(req.getGroup());
    }
  }

  @SuppressWarnings({ "null"})
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Params
    boolean allgroups = "true".equals(req.getParameter(StandardParameters.allgroups));
    String ticket = req.getParameter(StandardParameters.ticket);
    String date = req.getParameter(StandardParameters.date);
    long page = req.getParameter(StandardParameters.page, -1L);
    long pagesize = req.getParameter(StandardParameters.pagesize, -1L);
    boolean singleDay = req.getParameter(StandardParameters.single_day, true);
    boolean includeInfo = req.getParameter(StandardParameters.include_info, true);
    // An absent include_types gives "", which splits into one empty string that the loop below
    // skips.
    String[] includeTypes = req.getParameter(StandardParameters.include_types, "").split(",");

    PublishLogger logger = PublishLogger.getInstance();
    assert ticket != null;
    try {
      // Group ID and name are passed only when the log is not across all groups and a group is
      // present; otherwise both are null.
      TicketLog log = new TicketLog(logger, ticket, !allgroups && req.getGroup() != null? req.getGroup().getId(): null, !allgroups && req.getGroup() != null? req.getGroup().getName(): null);
      if (!includeInfo) {
        // include_info defaults to true; turning it off excludes INFO entries.
        log.addExcludeType("INFO");
      }
      for (String type : includeTypes)
        if (!type.isEmpty())
          log.addIncludeType(type);
      // single_day defaults to true, so several days are read only when it is false.
      log.setMultipleDays(!singleDay);
      if (page > 0 || pagesize > 0) {
        // Pagination is set when either value is positive; a value not given stays -1, and both
        // are cast to int.
        log.setPagination((int)page, (int)pagesize);
      }
      // With no date, or "today", the log keeps its own default date.
      if (date != null && !"today".equals(date)) {
        log.setDate(date);
      }

      XMLWriter xml = res.getXMLWriter();
      log.toXML(xml);
      xml.flush();
    } catch (ParseException ex) {
      req.getLogger(this).error("Could not parse date", ex);
      // A date the log cannot parse is logged and answered with a bad request naming that date.
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '" + date +"'");
    }
  }
}
