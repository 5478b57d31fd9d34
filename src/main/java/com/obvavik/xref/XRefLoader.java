package com.obvavik.xref;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Loads the XRefs for a single URI or version.
 */
@Requires(uri=true, group=true, database=true)
@PublicAPI
public final class XRefLoader implements Generator, SingleCheck {

  /**
   * The maximum nb of permitted results
   */
  private static final int MAX_NB_RESULTS = 1000;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Permission is checked against the request group, before the edit group is looked up.
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException  {

    Database db = req.getDatabase();
    URI uri = req.getURI();
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
    String includeTypes = req.getParameter(StandardParameters.includetypes);

    // Revision
    String release = req.getParameter(StandardParameters.version);
    long releaseidparam = req.getParameter(StandardParameters.versionid, -1L);
    // -1 marks the version id parameter as absent.
    Long releaseID = releaseidparam == -1 ? null : Long.valueOf(releaseidparam);

    // Publication (optional)
    String publicationid = req.getParameter(StandardParameters.publicationid);

    int page = (int)req.getParameter(StandardParameters.page, 1L);
    int pagesize = (int)req.getParameter(StandardParameters.pagesize, MAX_NB_RESULTS);

    boolean forward = req.getParameter(StandardParameters.forward, true);
    boolean reverse = req.getParameter(StandardParameters.reverse, true);
    // Refuses requests that turn off both directions, as the result would be empty.
    if (!forward && !reverse) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Nothing to load");
      return;
    }

    if (page < 1) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Parameter page must be larger than 0");
      return;
    }
    if (pagesize < 1) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Parameter pagesize must be larger than 0");
      return;
    }
    if (pagesize > MAX_NB_RESULTS) {
      pagesize = MAX_NB_RESULTS;
    }

    Publication pub = null;
    if (!Strings.isEmpty(publicationid)) {
      pub = DatabaseQuery.getPublicationByPublicationIDHost(db, publicationid, uri.getHost());
    }

    Long versionID = XLinkRule.getValidRelease(db, uri, releaseID, release, pub);
    // getValidRelease returns -1 for a version that does not match; null means the current state.
    if (versionID != null && versionID == -1) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid version ID "+releaseID);
      return;
    }

    // Types are split on commas; without the parameter, all types are kept.
    List<String> types = includeTypes == null? null : Arrays.asList(Strings.split(includeTypes, ','));

    // Output is buffered so an error in loading writes nothing partial to the response.
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    loadURI(xml, uri, group, versionID, forward, reverse, db, types, page, pagesize);

    XMLWriter out = res.getXMLWriter();

    out.writeXML(xml.toString());

  }

// Private helpers
// ----------------------------------------------------------------------------------------

  /**
   * Load an URI's details and XRefs to the provided XMLWriter object
   *
   * @param xmlwriter   XMLWriter object to write to
   * @param uri         The URI object to load
   * @param group       Current user group for permission
   * @param versionID   ID of the revision
   * @param forward     If output forward XRefs
   * @param reverse     If output reverse XRefs
   * @param db          Current database
   * @param types       The XRef types to include (optional)
   *
   * @throws DatabaseException
   */
  private void loadURI(XMLWriter xmlwriter, URI uri, Group group, Long versionID, boolean forward, boolean reverse, Database db, List<String>types, int page, int pagesize) throws DatabaseException, IOException {

    Collection<XLink> xls = loadXRefs(uri, group, versionID, forward, reverse, db, page, pagesize);

    // split the xrefs into forward and reverse xrefs
    List<XRef> reverseXrefs = new ArrayList<>();
    List<XRef> xrefs = new ArrayList<>();
    for (XLink xl : xls) {
      XRef xr = new XRef(xl);
      // The type filter is applied after paging, so a page may hold fewer than pagesize XRefs.
      if (types != null && !types.contains(xr.getType()))
        continue;
      // An XRef from the URI to itself can be added to both lists.
      if (xr.getTargetURI() != null && uri.getId().equals(xr.getTargetURI().getId()) && reverse)
        reverseXrefs.add(xr);
      if (xr.getSourceURI() != null && uri.getId().equals(xr.getSourceURI().getId()) && forward)
        xrefs.add(xr);
    }

    // output the results to an xml
    outputURItoXML(xmlwriter, uri, xrefs, reverseXrefs, group, db);
  }

  /**
   * Write a single URI object to the provided XML Writer object in PSML format.
   *
   * @param xml           the XMLWriter object to write to
   * @param uri           the URI object to write from
   * @param xrefs       XRefs object for the URI
   * @param reverse       Reverse XRefs object for the URI
   * @param group         Current user group for permission
   * @param db            Current database
   *
   * @throws IOException if there was a problem writing to the XMLWriter object
   */
  private static void outputURItoXML(XMLWriter xml, URI uri, List<XRef>xrefs, List<XRef>reverse, Group group, Database db) throws IOException {
    try (UniversalPrinter p = new UniversalPrinter(new XMLOutputPrinter(xml))) {
      if (URIs.isExternal(uri))
        p.writeExternalURI(uri, false, null);
      else
        p.writeURI(uri, false);

      if (xrefs != null && !xrefs.isEmpty()) {
        xml.openElement("xrefs");
        for (XRef xr : xrefs) {
          xr.xRefToPSML(xml, db, true);
        }
        xml.closeElement();
      }
      if (reverse != null && !reverse.isEmpty()) {
        xml.openElement("reversexrefs");
        for (XRef xr : reverse) {
          xr.reverseXRefToPSML(xml, true);
        }
        xml.closeElement();
      }
      // Closes the element opened by the URI printer, which leaves it open for the XRef children.
      xml.closeElement();
    }
  }

  /**
   * Get the XRefs and Reverse XRefs for this URI as at a point in time
   *
   * @param uri         the URI
   * @param group       the current user group for permission
   * @param versionID         the version you want to get details from
   * @param forward     whether to include forward XRefs
   * @param reverse     whether to include reverse XRefs
   * @param db          the current database
   * @return collection of XLink objects
   *
   * @throws DatabaseException
   */
  private static Collection<XLink> loadXRefs(URI uri, Group group, Long versionID, boolean forward, boolean reverse, Database db, int page, int pagesize) throws DatabaseException {

    Date limitDate = null;

    // A positive id reads the date of that version; 0 means the URI as created; null gives no date
    // limit.
    if (versionID != null && versionID > 0) {
      XLink version = DatabaseQuery.getXLinkById(db, versionID);
      if (version != null)
        limitDate = version.getDate();
    } else if (versionID != null && versionID == 0) {
      limitDate = uri.getDateCreated();
    }

    // The same date bounds both creation and status change, giving the XRefs as they stood at that
    // time.
    return DatabaseQuery.getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter(db, uri, group, limitDate, limitDate, forward, reverse, page, pagesize);
  }

}
