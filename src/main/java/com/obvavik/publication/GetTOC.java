/*
 * Builds the XML table of contents for the request's URI from the publications that are its
 * ancestors, as seen by the current member or by the default user details. getETag loads those
 * publications and stores them in a request attribute, which process reuses. It hashes the request
 * parameters together with the modification times of the URI and the publications and the last
 * update of the selected TOC. process writes a toc element that holds each publication's details
 * and, for the selected one, its numbered TOC. When no publication applies, it writes a standalone
 * TOC parsed from the document with the default config. The selected publication is the one whose
 * id equals publicationid, or the first one when no id is given.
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
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.publication.NumberedTOC;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.MD5;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.psml.toc.XRefLoopException;
import org.obvavik.xmlwriter.XMLWriter;

@Requires(database=true, uri=true, group=true)
@Output(types=OutputType.XML)
public final class GetTOC implements Generator, SingleCheck, Cacheable {

  private static final String PUBLICATIONS_LIST_ATTRIBUTE = "com.obvavik.publication.GetTOC.publications";

  public GetTOC() {
    super();
  }

  @Override
  public String getETag(GeneratorRequest req) throws DatabaseException {

    // The list is loaded here even if the attribute is already set, so the attribute always holds
    // the list read for this tag.
    List<Publication> publications = loadPublications(req);
    if (publications == null)
      return null;

    // If the standard parameter reader returns null, the raw servlet parameter is tried.
    String publicationid = req.getParameter(StandardParameters.publicationid);
    if (publicationid == null)
      publicationid = req.getHttpServletRequest().getParameter("publicationid"); // fall back to the raw request parameter

    boolean documenttoc = req.getParameter(StandardParameters.documenttoc, false);
    // The position defaults to 1, and the long value is narrowed to int.
    int position = (int)req.getParameter(StandardParameters.position, 1L);

    boolean reloadtoc = req.getParameter(StandardParameters.reload, false);
    boolean loadall = req.getParameter(StandardParameters.loadall, false);
    String version = req.getParameter(StandardParameters.version);

    // Set the a list of publications
    req.getHttpServletRequest().setAttribute(PUBLICATIONS_LIST_ATTRIBUTE, publications);

    StringBuilder etag = new StringBuilder();
    etag.append("pubid:").append(publicationid).append('|');
    etag.append("dtoc:").append(documenttoc).append('|');
    etag.append("pos:").append(position).append('|');
    etag.append("load:").append(reloadtoc).append('|');
    etag.append("all:").append(loadall).append('|');

    // For a named version other than "current", the hash covers only these parameters, so changes
    // to the URI or publication modification times do not alter it.
    if (version != null && !version.isEmpty() && !"current".equals(version))
      return MD5.hash(etag.toString());

    // For the current version, the URI's last-modified time in milliseconds is added.
    etag.append("urimod:").append(req.getURI().getLastModified().getTime()).append('|');

    boolean first = true;
    for (Publication pub : publications) {
      // Each publication's root-modified time is appended in list order, so a change in order or
      // membership changes the tag.
      etag.append("mod:").append(pub.getRootModified().getTime()).append('|');

      // This uses the same selection rule as process: an id match, or the first publication when
      // publicationid is null.
      if ((publicationid!= null && publicationid.equals(pub.getId())) || (publicationid == null && first)) {
        // A reload request adds a fixed toc:0 token instead of reading the TOC.
        if (reloadtoc) {
          etag.append("toc:").append('0').append('|');
        } else {
          // check last updated time
          try {
            NumberedTOC toc = PublicationManager.singleton().getNumberedTOC(req.getDatabase(), pub, true);
            // A null TOC adds 0.
            etag.append("toc:").append(toc == null ? 0 : toc.getLastUpdated().getTime()).append('|');
          } catch (XRefLoopException ex) {
            // no etag
          }
        }
      }

      first = false;
    }
    // Example: no publicationid, one publication, no reload. The input is
    // pubid:null|dtoc:false|pos:1|load:false|all:false|urimod:<ms>|mod:<ms>|toc:<ms>| and its MD5
    // is the tag.
    return MD5.hash(etag.toString());
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Access depends only on the group and the URI, not on which publications are found.
    Group group = req.getGroup();
    URI uri = req.getURI();
    assert group != null && uri != null;
    return new ViewURICheck(group, uri);
  }

  @Override
  @SuppressWarnings("null")
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // This parses the same parameters as getETag, plus loadparas.
    String publicationid = req.getParameter(StandardParameters.publicationid);
    if (publicationid == null)
      publicationid = req.getHttpServletRequest().getParameter("publicationid"); // fall back to the raw request parameter
    boolean documenttoc = req.getParameter(StandardParameters.documenttoc, false);
    int position = (int)req.getParameter(StandardParameters.position, 1L);
    boolean reloadtoc = req.getParameter(StandardParameters.reload, false);
    boolean loadall = req.getParameter(StandardParameters.loadall, false);
    boolean loadparas = req.getParameter(StandardParameters.loadparas, false);
    String version = req.getParameter(StandardParameters.version);

    URI uri = req.getURI();
    Group group = req.getGroup();
    Database db = req.getDatabase();
    assert group != null && uri != null;

    // The list stored by getETag is reused when present; otherwise it is loaded now.
    @SuppressWarnings("unchecked")
    List<Publication> publications = (List<Publication>)req.getHttpServletRequest().getAttribute(PUBLICATIONS_LIST_ATTRIBUTE);
    if (publications == null)
      publications = loadPublications(req);

    // A null list is answered with SERVER_ERROR before any XML is written.
    if (publications == null) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load publications");
      return;
    }

    // Find which publication this version is related to
    Publication version_pub = Publications.findValidURIVersionPublication(db, publicationid, version, uri, group);

    // The toc element opened here is closed in the outer finally, so it is closed even when a
    // cross-reference loop aborts the output.
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("toc");
    try {

      // A URI that is not PSML produces an empty toc element.
      if (URIRule.isPSML(uri)) {

        // With no ancestor publications, the publication found for the requested version is used
        // if there is one; otherwise a standalone TOC is built.
        if (publications.isEmpty()) {
          // use default config / parse document
          if (version_pub != null) {
            // Print is called with false and the element is closed in the finally below, so the
            // TOC XML ends up inside the publication's element.
            Publications.print(version_pub, new UniversalPrinter(new XMLOutputPrinter(xml)), false);
            try {
              outputPublicationToc(version_pub, uri, group, version, documenttoc, loadparas, position, loadall, db, reloadtoc, xml);
            } finally {
              xml.closeElement();
            }
          } else {
            outputStandAloneToc(uri, group, version, loadparas, db, xml);
          }

        } else {
          // (re-)parse publication TOC
          boolean first = true;
          // The version's publication is not among the ancestors, so its TOC is written first.
          // Setting first to false stops the loop from also writing the first ancestor's TOC when
          // publicationid is null.
          if (version_pub != null && !publications.contains(version_pub)) {
            // version publication is not among the ancestor publications, so output it first
            Publications.print(version_pub, new UniversalPrinter(new XMLOutputPrinter(xml)), false);
            try {
              outputPublicationToc(version_pub, uri, group, version, documenttoc, loadparas, position, loadall, db, reloadtoc, xml);
            } finally {
              xml.closeElement();
            }
            first = false;
          }
          else if ("".equals(publicationid)) {
            // use default config
            outputStandAloneToc(uri, group, version, loadparas, db, xml);
          }

          // Every ancestor is printed, but only the selected one gets a TOC. An empty
          // publicationid is not null, so only an ancestor whose id equals it would get one.
          for (Publication pub : publications) {
            Publications.print(pub, new UniversalPrinter(new XMLOutputPrinter(xml)), false);
            try {
              if ((publicationid!= null && publicationid.equals(pub.getId())) || (publicationid == null && first))
                outputPublicationToc(pub, uri, group, version, documenttoc, loadparas, position, loadall, db, reloadtoc, xml);
            } finally {
              xml.closeElement();
            }
            first = false;
          }
        }

      }

    } catch (XRefLoopException ex) {
      // The error is set after some XML may have been written; the finally still closes toc.
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.XREF_LOOP, ex.getMessage());
      return;

    } finally {
      xml.closeElement();
    }
  }

  /**
   * Writes one publication's numbered TOC. When reloadtoc is set it first reloads the config and
   * purges the cache.
   */
  private void outputPublicationToc(Publication pub, URI uri, Group group, @Nullable String version,
        boolean documenttoc, boolean loadparas, int position, boolean loadall, Database db, boolean reloadtoc, XMLWriter xml)
      throws XRefLoopException, DatabaseException, IOException {

    PublicationManager pubmanager = PublicationManager.singleton();

    // The publication-type config is reloaded for the group, and also for the global template when
    // one is set.
    if (reloadtoc) {
      // -- force reload of config
      pubmanager.reloadPublicationConfig(group, pub.getType());
      String globalTemplate = GlobalSettings.getGlobalTemplate();
      if (!Strings.isEmpty(globalTemplate))
        pubmanager.reloadPublicationConfig(globalTemplate, pub.getType());

      // -- then purge cache
      if (version != null) {
        // With a version, only that version's cached TOC is cleared. This also happens for the
        // value "current", which the selection below treats as the current TOC.
        pubmanager.clearCachedTOCVersion(pub, version);

      } else {
        // will parse TOC and force at same time
        pubmanager.getNumberedTOC(db, pub, true);
        // This clear comes after the forced parse above.
        pubmanager.clearCachedTOC(pub);
      }
    }

    // Only a non-empty version other than "current" selects the version-specific TOC for this URI;
    // null, empty and "current" all use the current TOC.
    NumberedTOC toc = version != null && !version.isEmpty() && !"current".equals(version)
        ? pubmanager.getNumberedTOC(db, pub, version, uri)
        : pubmanager.getNumberedTOC(db, pub, true);

    PublicationTree pubtree = toc == null ? null : toc.getPublicationTree();
    // The tree is written only when its root id equals the publication's root URI id; otherwise
    // nothing is written for this publication.
    if (pubtree != null && pubtree.id() == pub.getRootURIId()) {

      // get publication config
      PublicationConfig pubconfig = pubmanager.getPublicationConfig(group, pub.getType());
      if (loadparas) {
        // The config is cloned before the paragraph indents are set, so the config returned by the
        // manager is not changed.
        pubconfig = pubconfig.clone();
        pubconfig.setTocParaIndents("0,1,2,3,4,5,6");
      }

      // loadall passes -1 for both the URI id and the position. Otherwise the current URI id is
      // passed, and the position only when documenttoc is set. Example: documenttoc=true,
      // loadall=false, position=3 gives uri.getId() and 3.
      pubtree.toXML(xml, loadall ? -1L : uri.getId(),
              documenttoc && !loadall ? position : -1, toc.getFragmentNumbering(), pubconfig, false);
    }
  }

  private void outputStandAloneToc(URI uri, Group group, String version, boolean loadparas, Database db, XMLWriter xml)
      throws XRefLoopException, IOException {

    PublicationManager pubmanager = PublicationManager.singleton();

    // A document that yields no tree produces no output inside toc.
    DocumentTree doctree = pubmanager.parseDocument(db, uri.getId(), group, true, version, null);
    if (doctree != null) {

      // default publication config, with paragraph indents if requested
      PublicationConfig pubconfig = pubmanager.getPublicationConfig(group, "default");
      if (loadparas) {
        pubconfig = pubconfig.clone();
        pubconfig.setTocParaIndents("0,1,2,3,4,5,6");
      }

      // The tree is normalized with the config's title-collapse setting, and the numbering is
      // computed from that tree and config.
      PublicationTree pubtree = new PublicationTree(doctree.normalize(pubconfig.getTocTitleCollapse()));
      FragmentNumbering numbering = new FragmentNumbering(pubtree, pubconfig);

      pubtree.toXML(xml, -1L, -1, numbering, pubconfig, true);
    }
  }

  /**
   * A request with no member uses the default user details; otherwise the member's details are
   * loaded by id.
   */
  private List<Publication> loadPublications(GeneratorRequest req) throws QueryFailedException {
    Member member = req.getMember();
    URI uri = req.getURI();
    assert uri != null;

    UserDetails userdetails = member == null ? SecurityUtils.getDefaultUserDetails(): new UserDetailsManager().get(req.getDatabase(), member.getId());
    return Publications.getAncestorPublications(req.getDatabase(), uri, userdetails);
  }

}
