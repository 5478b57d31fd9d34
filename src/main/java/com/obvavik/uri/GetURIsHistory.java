/*
 * Reports history events across the URIs of a group, filtered by event types, date range, author,
 * folder, document type, label and publication, as XML, JSON or CSV. With a folder, permission is
 * a view check on a URL built from the group's default scheme, host and port plus the folder;
 * otherwise a group view check applies. process validates the event types and author, then parses
 * the dates with a seven-day default start. It looks up the publication's xlink and builds a
 * History with these filters. It then adds the event types, computes one page and prints it.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.XLink;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Requires(database=true, group=true, parameters="events")
@Output(types={OutputType.XML, OutputType.JSON, OutputType.CSV})
public final class GetURIsHistory implements Generator, SingleCheck {

  // Page size used when the request has no pagesize parameter.
  private static final long DEFAULT_MAX_NB = 100;

  // Column order follows insertion order; besides the event's own fields, it adds URI columns (ID,
  // title, path, doc ID, document type), because events here span many URIs.
  private static final Map<String, String> CSV_COLUMNS = new LinkedHashMap<>();
  static {
    CSV_COLUMNS.put("id",     "ID");
    CSV_COLUMNS.put("type",   "Type");
    CSV_COLUMNS.put("datetime", "Datetime");
    CSV_COLUMNS.put("author.fullname", "Author (Full name)");
    CSV_COLUMNS.put("uri.id",  "URI ID");
    CSV_COLUMNS.put("uri.title",  "URI Title");
    CSV_COLUMNS.put("uri.path",  "Path");
    CSV_COLUMNS.put("uri.docid",  "Doc ID");
    CSV_COLUMNS.put("uri.documenttype",  "Document type");
    CSV_COLUMNS.put("title",  "Title");
    CSV_COLUMNS.put("fragment", "Fragment");
    CSV_COLUMNS.put("labels", "Labels");
  }

  public GetURIsHistory() {
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws GetCollectionException {
    String folder = req.getParameter(StandardParameters.folder, "");
    Group group = req.getGroup();
    // Allow anyone with permission on the group to get the history for all URIs
    if (!folder.isEmpty()) {
      // find the scheme, domain & port for the group
      GroupURI guri = GroupURIRule.getDefaultGroupURI(req.getGroup());
      // A group with no default group URI cannot be checked against a folder, so the request is
      // refused.
      if (guri == null)
        return new ForbiddenCheck();
      String uriString = guri.getScheme() + "://" + guri.getHost().getName() + ":" + guri.getPort() + folder;
      return new ViewURICheck(group, uriString);
    }
    return new ViewGroupCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group    group = req.getGroup();

    int page = (int) req.getParameter(StandardParameters.page,     1);
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    String types = req.getParameter(StandardParameters.events, "");
    String from  = req.getParameter(StandardParameters.from,   "");
    String to    = req.getParameter(StandardParameters.to,     "");
    String author  = req.getParameter(StandardParameters.author,     "");
    String folder  = req.getParameter(StandardParameters.folder,  "");
    String documenttype  = req.getParameter(StandardParameters.documenttype,  "");
    String label  = req.getParameter(StandardParameters.label,  "");
    String pubid    = req.getParameter(StandardParameters.publicationid, "");

    Collection<HistoryEvent.EventType> eventTypes = new ArrayList<>();
    // Tokens for which fromString returns null are dropped, so unknown event names are ignored
    // rather than rejected.
    for (String type : types.split(",")) {
      HistoryEvent.EventType et = HistoryEvent.EventType.fromString(type);
      if (et != null) eventTypes.add(et);
    }

    // Reached when no token maps to an event type; the request is rejected rather than returning
    // an unfiltered history.
    if (eventTypes.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid parameter 'events'");
      return;
    }

    Member theauthor = null;
    if (!author.isEmpty()) {
      // An author that MemberRule.getMember cannot resolve is an error, not an ignored filter.
      theauthor = MemberRule.getMember(req.getDatabase(), author);
      if (theauthor == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MATCHING_MEMBER);
        return;
      }
    }

    // Parse the date
    Date fromDate = null;
    // An unparsable from date is treated as absent and falls back to the default below.
    if (!from.isEmpty()) {
      try {
        fromDate = ISO8601.parseAuto(from);
      } catch (ParseException ex) {
        fromDate = null;
      }
    }

    if (fromDate == null) {
      // Default to the last 7 days
      Calendar cal = Calendar.getInstance();
      // Seven days before the current time, using the default calendar.
      cal.add(Calendar.DAY_OF_MONTH, -7);
      fromDate = cal.getTime();
    }

    Date toDate = null;
    // A missing or unparsable to date is left null and passed to History as such.
    if (!to.isEmpty()) {
      try {
        toDate = ISO8601.parseAuto(to);
      } catch (ParseException ex) {
        toDate = null;
      }
    }

    XLink pub_xlink = null;
    // A publication ID with no match in this group leaves pub_xlink null, and no error is
    // reported.
    if (!pubid.isEmpty()) {
      Publication pub = Publications.getPublicationByPublicationIDGroup(db, pubid, group);
      if (pub != null) {
        pub_xlink =  DatabaseQuery.getXLinkById(db, pub.getXLinkId());
      }
    }

    // Empty string parameters become null, so History receives null for each filter that was not
    // given.
    History history = new History(theauthor, fromDate, toDate,
        label.isEmpty() ? null : label,
        folder.isEmpty() ? null : folder,
        documenttype.isEmpty() ? null : documenttype, group, pub_xlink, db
    );

    for (HistoryEvent.EventType type : eventTypes)
      history.addEventType(type);

    // Events are computed for the requested page before the printer is configured and written to.
    history.computeEvents(page, pagesize);

    // set output
    UniversalPrinter out = res.getUniversalWriter();
    if (out.getType() == OutputType.CSV) {
      out.setCSVOutput("event", CSV_COLUMNS);
      out.setCSVDateTimeFields(List.of("datetime"));
    }

    history.print(out);

    out.flush();
  }
}
