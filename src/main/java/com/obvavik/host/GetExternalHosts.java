/*
 * Lists external hosts in alphabetical order for administrators, one page at a time. Page defaults
 * to 1 and page size to MAX_NB_RESULTS. Unlike GetAllHosts, it always asks the query for external
 * hosts with a last argument of false. It writes every host returned, with no limitreached marker,
 * and a database is required by annotation. A failed query is logged and reported as SERVER_ERROR.
 */
package com.obvavik.host;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;

import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;

@Requires(database = true)
@Output(types = {OutputType.XML, OutputType.JSON })
public final class GetExternalHosts implements Generator, SingleCheck {

  /**
   * Maximum number of results allowed.
   */
  private static final int MAX_NB_RESULTS = 200;

  // The same AdminSystemCheck class is declared in the annotation and returned by the method.
  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Logger logger = req.getLogger(this);

    int page = (int) req.getParameter(StandardParameters.page, 1L);
    // The default page size is 200 here, against 1000 in GetAllHosts.
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, MAX_NB_RESULTS);

    Collection<Host> hosts;
    try {
      hosts = DatabaseQuery.getAllHostsAlpha(req.getDatabase(), true, page, pagesize, false);
    } catch (QueryFailedException ex) {
      logger.error("Failed to load all hosts", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load external hosts from DB: "+ex.getMessage());
      return;
    }
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("hosts");
    out.startCollection("hosts", OutputPrinter.CollectionOption.JSON_ONLY);
    // Every host returned is written with no cap of its own, so the output size follows what the
    // query returns for the given pagesize.
    for (Host host: hosts) {
      out.writeHost(host);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
