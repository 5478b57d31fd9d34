package com.obvavik.base.logback;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Generator returning the entries of one day of an XML daily log.
 *
 * <p>Parameter {@code date}: the day, as yyyy-MM-dd, or "today" (the default). With a group, only
 * the entries of that group are returned and viewing the group is enough; without, the whole log
 * needs a system administrator.
 *
 * <p>Output: {@code <daily-log name="process" date="2026-12-12">} with the {@code <entry>} elements.
 */
public abstract class GetDailyLog implements Generator, SingleCheck {

  /**
   * @return the log to read.
   */
  public abstract XLoggerAdaptor getLogger();

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    // The whole log needs an administrator. With a group, output is filtered to that group, so
    // viewing it is enough.
    return group == null ? new AdminSystemCheck() : new ViewGroupCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String date = req.getParameter(StandardParameters.date, "today");
    LocalDate day;
    try {
      // "today" uses the server's default time zone. Other values must be ISO, for example
      // "2026-12-12".
      day = "today".equals(date) ? LocalDate.now() : LocalDate.parse(date);
    } catch (DateTimeParseException ex) {
      // The method returns before any XML is written.
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '" + date + "': use yyyy-MM-dd");
      return;
    }
    XLoggerAdaptor logger = getLogger();
    Group group = req.getGroup();
    // The ID is compared as text with the escaped groupid attribute of each entry.
    String groupid = group == null ? null : group.getId().toString();
    List<String> lines = LogEntries.read(logger, day);
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("daily-log", true);
    xml.attribute("name", logger.getFileName());
    xml.attribute("date", day.toString());
    for (String line : lines) {
      // With a group, entries without a groupid are left out.
      if (groupid == null || groupid.equals(LogEntries.attribute(line, "groupid"))) {
        // The lines are already XML from the log and are copied as they are.
        xml.writeXML(line);
      }
    }
    xml.closeElement();
    xml.flush();
  }

}
