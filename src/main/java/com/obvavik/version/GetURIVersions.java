/*
 * Lists a URI's versions one page at a time for anyone who can view that URI in the group. process
 * reads pagesize (default 1000) and page (default 1) and asks URIRule.getReleasesForURI for that
 * page. It passes in a LimitReached object that the call fills in, then writes each version XLink
 * with writeVersion inside a "versions" object.
 */
package com.obvavik.version;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.List;

/**
 * Get version information by URI.
 *
 */
@Requires(
      database = true, uri = true, group = true
)
@Output(types = {
      OutputType.XML, OutputType.JSON}
)
public final class GetURIVersions implements Generator, SingleCheck {

  /**
   * Members who can view the URI in the group can access the generator.
   *
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    URI uri = req.getURI();
    // Both the group and the URI are guaranteed by @Requires, so no null case is handled.
    assert (group != null && uri != null);
    return new ViewURICheck(group, uri);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Both parameters are read as longs and narrowed to int.
    int pagesize = (int)req.getParameter(StandardParameters.pagesize, 1000L);
    int page = (int)req.getParameter(StandardParameters.page, 1L);
    // A pagesize of 0 or below is refused, e.g. pagesize=0 gets BAD_REQUEST; page has no range
    // check here.
    if (pagesize < 1) {
      res.setError(GeneratorStatus.BAD_REQUEST, "pagesize must be larger than 0");
      return;
    }

    Database db = req.getDatabase();
    URI uri = req.getURI();
    assert (uri != null);

    // The flag starts unset, and getReleasesForURI sets reached when a limit is hit.
    URIRule.LimitReached limit = new URIRule.LimitReached();
    List<XLink> versions = URIRule.getReleasesForURI(db, uri, null, page, pagesize, limit);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("versions");
    // The limitreached field is written only when it is true; when it is false the field is left
    // out.
    if (limit.reached)
      out.field("limitreached", true);

    // The versions collection is opened with the JSON_ONLY option, and each element is written by
    // writeVersion.
    out.startCollection("versions", OutputPrinter.CollectionOption.JSON_ONLY);
    for (XLink version : versions) {
      out.writeVersion(version);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }
}
