/*
 * Lists hosts in alphabetical order for administrators, one page at a time, passing the external
 * flag to the query. Page defaults to 1 and page size to MAX_NB_RESULTS. The code allows the query
 * to return more than pagesize hosts; when it does, a limitreached field is added and only the
 * first pagesize hosts are written. A failed query is logged and reported as SERVER_ERROR with the
 * exception message.
 */
package com.obvavik.host;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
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
import java.util.List;

import org.slf4j.Logger;

/**
 * List all of the hosts in this database.
 */
@Output(types= { OutputType.JSON ,OutputType.XML })
public class GetAllHosts implements Generator, SingleCheck {

  /**
   * Maximum number of results allowed.
   */
  private static final int MAX_NB_RESULTS = 1000;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Unlike the other generators here, this permission check is built from the servlet request.
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Logger logger = req.getLogger(this);

    boolean external  = req.getParameter(StandardParameters.external, false);

    int page = (int) req.getParameter(StandardParameters.page, 1L);
    // The long parameter is narrowed with an int cast, which keeps only its low 32 bits.
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, MAX_NB_RESULTS);

    List<Host> hosts;
    try {
      hosts = DatabaseQuery.getAllHostsAlpha(req.getDatabase(), external, page, pagesize, true);
    } catch (QueryFailedException ex) {
      logger.error("Failed to load all hosts", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load hosts from DB: "+ex.getMessage());
      return;
    }
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("hosts");

    // If more hosts than the max we set the limitreached to true
    if (hosts.size() > pagesize) out.field("limitreached", true);

    out.startCollection("hosts", OutputPrinter.CollectionOption.JSON_ONLY);
    // Both bounds are needed: the list can be shorter than pagesize or, as tested above, longer.
    for (int i = 0; i < hosts.size() && i < pagesize; i++) {
      out.writeHost(hosts.get(i));
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
