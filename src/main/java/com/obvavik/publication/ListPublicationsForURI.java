package com.obvavik.publication;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.List;

/**
 * Returns the publications for a specific URI and its ancestors
 */
@Requires(database = true, uri = true, group = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ListPublicationsForURI implements Generator, SingleCheck, Cacheable {

  /**
   * Attribute to store the publications for later processing.
   */
  private static final String PUBLICATION_ATTRIBUTE = "com.obvavik.publication.ListPublicationsForURI.publications";

  // Computes the ETag from the root-modified value of each publication, so any change to a root,
  // or to the set or order of publications, changes the tag. The list is also stored as a request
  // attribute so process() can reuse it without a second query.
  @Override
  public String getETag(GeneratorRequest req) throws DatabaseException {
    List<Publication> pubs = loadPublications(req);
    // store results for later
    req.getHttpServletRequest().setAttribute(PUBLICATION_ATTRIBUTE, pubs);
    // Now assemble etag
    StringBuilder etag = new StringBuilder();
    // With no publications the hash is taken over an empty string, so every empty result shares
    // one tag.
    for (Publication pub : pubs) {
      etag.append(pub.getRootModified()).append('|');
    }
    return MD5.hash(etag.toString());
  }

  // A member's view check wraps the URI check; anonymous requests get the URI check alone.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    URI uri = req.getURI();
    assert group != null && uri != null;
    if (req.getMember() != null) {
      return new ViewMemberCheck(req.getMember(), new ViewURICheck(group, uri));
    } else {
      return new ViewURICheck(group, uri);
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // Prefers the list cached by getETag on this HTTP request, loading only when no servlet
    // request exists or nothing was stored.
    List<Publication> pubs = null;

    // See if we have access cached results
    if (req.getHttpServletRequest() != null) {
      pubs = (List<Publication>) req.getHttpServletRequest().getAttribute(PUBLICATION_ATTRIBUTE);
    }

    // Load if we don't have access to cached data
    if (pubs == null) {
      pubs = loadPublications(req);
    }

    // Write out JSON
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("publications");
    // The collection is flagged JSON only, so XML output shows publications directly under the
    // "publications" object.
    out.startCollection("publications", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Publication pub : pubs) {
      Publications.print(pub, out);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  /**
   * Load the publications for the request.
   *
   * @param req The generator request
   *
   * @return the publications for the request
   *
   * @throws DatabaseException if the database could not be used
   */
  private List<Publication> loadPublications(GeneratorRequest req) throws DatabaseException {
    // With rootonly set, returns at most one publication, the one rooted at this URI, or an empty
    // list. Otherwise returns the publications of the URI and its ancestors as seen by the member,
    // or by the default user details when no member is present.
    Database db = req.getDatabase();
    Member member = req.getMember();
    Group group = req.getGroup();
    URI uri = req.getURI();
    assert group != null && uri != null;
    // Need only the publication for this URI?
    if (req.getParameter(StandardParameters.rootonly, false)) {
      Publication pub = DatabaseQuery.getPublicationByRootURI(db, uri);
      return pub == null ? List.of() : List.of(pub);
    } else {
      // Otherwise load ancestor publications
      UserDetails userdetails = member == null ? SecurityUtils.getDefaultUserDetails()
          : new UserDetailsManager().get(db, member.getId(), false);
      return Publications.getAncestorPublications(db, uri, userdetails);
    }
  }
}
