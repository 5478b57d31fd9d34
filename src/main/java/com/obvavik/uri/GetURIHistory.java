/*
 * Serves the event history of one URI within a group as XML, JSON or CSV. The permission check
 * uses an edit-all-URLs check when the URI is external, and a view check on the group and URI
 * otherwise. process reads paging and a comma-separated list of event types, then adds each parsed
 * type to a History built for the URI, group and database. It computes one page of events and sets
 * up CSV columns when CSV is requested, then prints and flushes.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Requires(database=true, uri=true, group=true)
@Output(types={OutputType.XML, OutputType.JSON, OutputType.CSV})
public final class GetURIHistory implements Generator, SingleCheck {

  // Page size used when the request has no pagesize parameter.
  private static final long DEFAULT_MAX_NB = 100;

  // Maps event field paths to CSV header labels; the LinkedHashMap keeps insertion order, which
  // fixes the column order of the CSV output.
  private static final Map<String, String> CSV_COLUMNS = new LinkedHashMap<>();
  static {
    CSV_COLUMNS.put("id",     "ID");
    CSV_COLUMNS.put("type",   "Type");
    CSV_COLUMNS.put("datetime", "Datetime");
    CSV_COLUMNS.put("author.fullname", "Author (Full name)");
    CSV_COLUMNS.put("title",  "Title");
    CSV_COLUMNS.put("fragment", "Fragment");
    CSV_COLUMNS.put("labels", "Labels");
  }

  public GetURIHistory() {
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    assert group != null;
    return URIs.isExternal(req.getURI()) ? new EditAllURLsCheck() : new ViewURICheck(group, req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    URI uri = req.getURI();
    Group group = req.getGroup();
    assert uri != null && group != null;
    // The parameter values are read as longs and narrowed to int by the cast; page defaults to 1.
    int page = (int) req.getParameter(StandardParameters.page, 1);
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    String types = req.getParameter(StandardParameters.events, "");

    History h = new History(uri, group, req.getDatabase());

    // When the parameter is absent, splitting the default empty string yields one empty token, so
    // fromString is still called once with "".
    for (String t : types.split(",")) {
      h.addEventType(HistoryEvent.EventType.fromString(t));
    }

    // Events are computed for the requested page before any output is written, so the printer
    // setup below only affects formatting.
    h.computeEvents(page, pagesize);

    // set output
    UniversalPrinter out = res.getUniversalWriter();
    // CSV needs an explicit row name, a column map and the list of datetime fields; XML and JSON
    // output skip this step.
    if (out.getType() == OutputType.CSV) {
      out.setCSVOutput("event", CSV_COLUMNS);
      out.setCSVDateTimeFields(List.of("datetime"));
    }

    h.print(out);

    out.flush();
  }
}
