/*
 * Builds the XML list of cross-references that point at the requested URI, limited to the groups
 * the requesting member belongs to. The permission check must pass for both the member and the
 * URI. process checks the paging parameters and gets the member's group names and administrator
 * status from their user details. It queries one page of reverse links and writes each one inside
 * a reversexrefs element, with a total count and a flag that shows when rows beyond the page size
 * were returned.
 */
package com.obvavik.xref;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Lists the reverse XRefs of an URI.
 */
@Requires(uri=true, member=true, database=true)
@PublicAPI
public final class ListURIReverseXRefs implements Generator, SingleCheck {

  /**
   * The maximum nb of permitted results
   */
  private static final int MAX_NB_RESULTS = 1000;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();
    URI uri = req.getURI();
    Member member = req.getMember();
    // The page defaults to 1 and the page size defaults to the maximum; both long parameters are
    // cast to int before they are checked.
    int page = (int)req.getParameter(StandardParameters.page, 1L);
    int pagesize = (int)req.getParameter(StandardParameters.pagesize, MAX_NB_RESULTS);

    if (page < 1) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Parameter page must be larger than 0");
      return;
    }
    if (pagesize < 1) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Parameter pagesize must be larger than 0");
      return;
    }
    // Oversized pages are capped, not rejected: a pagesize of 5000 becomes 1000.
    if (pagesize > MAX_NB_RESULTS) {
      pagesize = MAX_NB_RESULTS;
    }

    UserDetails userdetails = new UserDetailsManager().get(db, member.getId(), false);
    boolean admin = MemberRule.isAdministrator(userdetails.flags());
    // The keys of the flags map are used as group names for the query.
    Collection<String> grps = new ArrayList<>(userdetails.flags().keySet());
    Collection<Group> groups = GroupRule.getGroupsByNames(db, grps);

    List<XLink> reversexrefs = DatabaseQuery.getReverseXRefsByURIGroups(db, uri.getId(), groups, page, pagesize, true);

    XMLWriter xml = res.getXMLWriter();
    xml.openElement("reversexrefs");
    // An administrator on page 1 whose results fit in one page already holds the full set, so its
    // size is the total; for example, 12 rows with pagesize 50 gives 12 with no second query.
    // Every other case runs a separate count query.
    int countAll = (admin && reversexrefs.size() <= pagesize && page == 1) ? reversexrefs.size() : DatabaseQuery.getReverseXRefCountByURI(db, uri);
    xml.attribute("count-all-groups", countAll);
    if (reversexrefs.size() > pagesize)
      xml.attribute("limitreached", "true");

    // Stops at pagesize, so any extra row that triggered limitreached is not written.
    for (int i = 0; i < reversexrefs.size() && i < pagesize; i++) {
      XLink xl = reversexrefs.get(i);
      XRef xref = new XRef(xl);
      xref.reverseXRefToPSML(xml, true);
    }
    xml.closeElement();
  }
}
