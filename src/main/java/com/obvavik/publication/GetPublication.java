/*
 * Serves a single publication, found by publicationid under the host of the group's default URI,
 * as XML or JSON with ETag support. getETag, getPermissionCheck and process each need the same
 * publication. Whichever runs first loads it and stores it in a servlet request attribute, and the
 * later ones read it from there. The ETag is the publication's root-modified value, viewing
 * requires access to its root URI, and process prints the publication.
 */
package com.obvavik.publication;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Publication;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

@Requires(database = true, group = true, parameters = "publicationid")
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetPublication implements Generator, SingleCheck, Cacheable {

  // This key names a servlet request attribute, so the cached publication lives only for one HTTP
  // request.
  private static final String PUBLICATION_ATTRIBUTE = "com.obvavik.publication.GetPublication.publication";

  @Override
  public @Nullable String getETag(GeneratorRequest req) throws DatabaseException {
    // The attribute is read first so the database lookup is not repeated if another callback has
    // already loaded the publication.
    Publication pub = (Publication)req.getHttpServletRequest().getAttribute(PUBLICATION_ATTRIBUTE);
    if (pub == null)
      pub = loadPublication(req);

    // An unknown publication gets no ETag, so it is not cached, and process later reports
    // NOT_FOUND.
    if (pub == null)
      return null;

    req.getHttpServletRequest().setAttribute(PUBLICATION_ATTRIBUTE, pub);
    // The tag is the string form of the root-modified value, so it changes only when that value
    // changes.
    return String.valueOf(pub.getRootModified());
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Publication pub = (Publication)req.getHttpServletRequest().getAttribute(PUBLICATION_ATTRIBUTE);
    if (pub == null)
      pub = loadPublication(req);

    // When there is no publication, NoCheck lets the request through, so the caller gets NOT_FOUND
    // from process instead of a permission failure.
    if (pub == null)
      return new NoCheck();

    req.getHttpServletRequest().setAttribute(PUBLICATION_ATTRIBUTE, pub);
    // View rights are checked against the publication's root URI, which is looked up by its id.
    return new ViewURICheck(DatabaseQuery.getURIById(req.getDatabase(), pub.getRootURIId()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Publication pub = (Publication)req.getHttpServletRequest().getAttribute(PUBLICATION_ATTRIBUTE);
    if (pub == null)
      pub = loadPublication(req);

    if (pub == null)
      res.setError(GeneratorStatus.NOT_FOUND, "Invalid publicationid");
    else {

      UniversalPrinter out = res.getUniversalWriter();
      // The publication is printed without an enclosing object.
      Publications.print(pub, out);
      out.flush();
    }

  }

  // Unlike the lookup used for deletion, there is no fallback that ignores the host. A
  // publicationid stored under another host is reported as not found.
  private @Nullable Publication loadPublication(GeneratorRequest req) throws DatabaseException {
    Group group = req.getGroup();
    String publicationid = req.getParameter(StandardParameters.publicationid);

    assert group != null && publicationid != null;

    Host host = GroupURIRule.getDefaultGroupURI(group).getHost();

    return DatabaseQuery.getPublicationByPublicationIDHost(req.getDatabase(), publicationid, host);
  }

}
