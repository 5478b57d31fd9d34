/*
 * Lists one page of the request group's publications as XML or JSON, with ETag support. getETag
 * loads the page and stores it in a servlet request attribute for process, then hashes the
 * publications' root-modified values. process reuses the stored list or loads it again, and prints
 * each publication in a publications collection. Viewing requires rights on the group.
 */
package com.obvavik.publication;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.MD5;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;

import java.io.IOException;
import java.util.List;

@Requires(database = true, group = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ListPublicationsForGroup implements Generator, SingleCheck, Cacheable {

  private static final String PUBLICATIONS_LIST_ATTRIBUTE = "com.obvavik.publication.ListPublicationsForGroup.publications";

  // This is the page size used when no pagesize parameter is given.
  private static final int DEFAULT_MAX_NB = 100;

  @Override
  public String getETag(GeneratorRequest req) throws DatabaseException {
    List<Publication> pubs = loadPublications(req);
    // A null list gives no ETag, so the response is not cached.
    if (pubs == null)
      return null;

    // Stored so that process does not query the page a second time within the same HTTP request.
    req.getHttpServletRequest().setAttribute(PUBLICATIONS_LIST_ATTRIBUTE, pubs);
    StringBuilder etag = new StringBuilder();
    for (Publication pub : pubs) {
      // Only the root-modified values enter the hash, in list order. Example: two publications
      // give "a|b|", so an edit, a removal or a reordering changes the tag.
      etag.append(pub.getRootModified()).append('|');
    }
    return MD5.hash(etag.toString());
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Access depends only on view rights for the request's group.
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  @SuppressWarnings("unchecked")
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // load publications
    List<Publication> pubs = (List<Publication>)req.getHttpServletRequest().getAttribute(PUBLICATIONS_LIST_ATTRIBUTE);
    if (pubs == null)
      pubs = loadPublications(req);

    // now output all details
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("publications");
    // The collection sits inside the publications object and is opened with the JSON_ONLY option.
    out.startCollection("publications", OutputPrinter.CollectionOption.JSON_ONLY);
    // A null list still produces an empty collection.
    if (pubs != null) {
      for (Publication pub : pubs) {
        Publications.print(pub, out);
      }
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  private List<Publication> loadPublications(GeneratorRequest req) throws DatabaseException {

    Group group = req.getGroup();
    assert group != null;

    // The page defaults to 1 and the page size to 100; both long values are narrowed to int.
    int page = (int)req.getParameter(StandardParameters.page, 1L);
    int pagesize = (int)req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);

    // The group query is given a one-element list holding only this group's name.
    return DatabaseQuery.getPublicationsByGroups(req.getDatabase(), List.of(group.getName()), page, pagesize);
  }

}
