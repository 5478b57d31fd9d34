package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.List;

/**
 * Retrieves a list of external/reference URIs "hosted" on a specified host.
 *
 * <p>URLs are returned in pages of up to 'pagesize' URIs (200 by default). The 'limitreached' element is used
 * to signal that there are more results to be had.
 *
 * <pre>
 * /ps/uri/get-external-uris
 *  ?host=example.org
 *  &amp;archived=true
 *  &amp;page=1
 *  &amp;pagesize=10
 *  &amp;username=admin
 *  &amp;password=password
 * </pre>
 *
 * The response is of the following form:
 *
 * <pre>
 * {@code
 * <uris>
 *  <limitreached />
 *  <uri id="123" authenticated="false">
 *     <url>http://www.example.org/</url>
 *     <last-modified date="2010-08-13 00:00:00" time="1280649600026" />
 *     <title>Example</title>
 *     <description>website</description>
 *   </uri>
 * </uris>
 * }
 * </pre>
 */
@Requires(database=true, parameters="host")
@Output(types = { OutputType.XML, OutputType.JSON })
public final class GetExternalURIsForHost implements Generator, SingleCheck {

  /**
   * Default page size
   */
  private static final int MAX_NB_RESULTS = 200;

  /**
   * Allow all logged in members, archived URIs require the right to edit all URLs.
   *
   * {@inheritDoc}
   */
  @Override
  @ContentPermission(AuthenticatedInternalCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Asking for archived URIs requires the right to edit all URLs; otherwise any authenticated
    // internal user may list them.
    boolean archivedOnly = req.getParameter(StandardParameters.archived, false);
    return archivedOnly ? new EditAllURLsCheck() : new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();
    String host = req.getParameter(StandardParameters.host);
    boolean archivedOnly = req.getParameter(StandardParameters.archived, false);
    // Pages start at 1 by default.
    int page = (int) req.getParameter(StandardParameters.page, 1L);
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, MAX_NB_RESULTS);
    // The query is expected to return more than pagesize rows when another page exists; the extra
    // row only signals that.
    List<URI> uris = DatabaseQuery.getExternalURIsByHost(db, host, archivedOnly, page, pagesize, true);

    // Output the results
    UniversalPrinter out = res.getUniversalWriter();
    out.startCollection("uris");
    // With pagesize 10 and 11 rows returned, limitreached is set and only the first 10 are
    // written.
    if (uris.size() > pagesize) {
      out.field("limitreached", true);
    }
    for (int i = 0; i < uris.size() && i < pagesize; i++) {
      out.writeExternalURI(uris.get(i));
    }
    out.endCollection();
    out.flush();
  }

}
