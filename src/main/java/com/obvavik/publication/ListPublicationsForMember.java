/*
 * Lists one page of publications from every group in which the request's member has flags, as XML
 * or JSON, with ETag support. getETag loads the page and stores it in a servlet request attribute
 * for process, then hashes the publications' root-modified values. process reuses the stored list
 * or loads it again, and prints each publication in a publications collection. Viewing requires
 * rights on the member.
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
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.MD5;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Requires(database = true, member = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ListPublicationsForMember implements Generator, SingleCheck, Cacheable {

  private static final String PUBLICATIONS_LIST_ATTRIBUTE = "com.obvavik.publication.ListPublicationsForMember.publications";

  // This is the page size used when no pagesize parameter is given.
  private static final int DEFAULT_MAX_NB = 100;

  @Override
  public String getETag(GeneratorRequest req) throws DatabaseException {
    List<Publication> pubs = loadPublications(req);
    // A null list gives no ETag, so the response is not cached.
    if (pubs == null)
      return null;

    // Stored so that process does not repeat the member, group and publication queries within the
    // same HTTP request.
    req.getHttpServletRequest().setAttribute(PUBLICATIONS_LIST_ATTRIBUTE, pubs);
    StringBuilder etag = new StringBuilder();
    for (Publication pub : pubs) {
      // Only the root-modified values enter the hash, in list order, so an edit, a removal or a
      // reordering in the page changes the tag.
      etag.append(pub.getRootModified()).append('|');
    }
    return MD5.hash(etag.toString());
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Access depends on view rights for the request's member, not on the groups that are queried.
    return new ViewMemberCheck(req.getMember());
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
    out.startCollection("publications", OutputPrinter.CollectionOption.JSON_ONLY);
    // A null list still produces an empty collection inside the publications object.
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

    // The assertion relies on @Requires(member = true) supplying the member.
    Member member = req.getMember();
    assert member != null;

    UserDetailsManager userdetailsmgr = new UserDetailsManager();
    // The member's details are loaded by id, with false as the third argument.
    UserDetails userdetails = userdetailsmgr.get(req.getDatabase(), member.getId(), false);

    // The group names are the keys of the member's flags map, copied into a list; a member with no
    // flags yields an empty group list.
    List<String> groups = new ArrayList<>(userdetails.flags().keySet());
    int page = (int)req.getParameter(StandardParameters.page, 1L);
    // The page defaults to 1 and the page size to 100; both long values are narrowed to int.
    int pagesize = (int)req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);

    return DatabaseQuery.getPublicationsByGroups(req.getDatabase(), groups, page, pagesize);
  }

}
