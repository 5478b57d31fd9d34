/*
 * Serves a PSML document's content, with its tracked changes, as XML. Before anything else,
 * getPermissionCheck decides access from whether the URI is external. process then checks that the
 * document is internal PSML and that the version range is valid, resolves the edit group and an
 * optional publication with its position, and has DocumentTracker write the tracked content into a
 * string. When a publication is in play, that string passes through
 * DocumentContentResolver.adjustContent twice, first for the compared version and then for the
 * requested one, before it is written to the response.
 */
package com.obvavik.psml;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.DocumentTracker;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator that returns the PSML content with tracked changes included.
 *
 */
@Requires(group = true, uri = true)
@Output(types = {OutputType.XML})
public class TrackDocumentContent implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(TrackDocumentContent.class);

  /**
   * Determine whether this user can use this servlet.
   *
   * @return the "Edit URLs" permission if the uri is external, "View" permission on the URI otherwise.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return URIs.isExternal(req.getURI())? new EditAllURLsCheck() : new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException {
    Database db  = req.getDatabase();
    URI      uri = req.getURI();
    // The edit group, not the requested group, is used for tracking, publications and content
    // adjustment below.
    Group    grp = GroupRule.getEditGroup(db, req.getGroup(), uri);

    // User-specified parameters
    long compareid = req.getParameter(StandardParameters.compareid, -2L);
    // Both IDs default to -2 when the parameter is absent, so the range check below is skipped
    // unless versionid is zero or more.
    long versionid = req.getParameter(StandardParameters.versionid, -2L);

    if (!uri.isExternal() && "application/vnd.obvavik.psml+xml".equals(uri.getType())) {
      // For example, compareid 7 with versionid 5 is rejected, while compareid 3 with versionid 5
      // passes.
      if (versionid >= 0 && compareid > versionid) {
        res.setError(GeneratorStatus.BAD_REQUEST, "The parameter versionid cannot be less than compareid");
        return;
      }

      // Using publication
      Publication publication = null;
      int         position    = 1;
      boolean     usePublication = "true".equals(req.getParameter(StandardParameters.publication));
      String publicationid = req.getParameter(StandardParameters.publicationid);
      if (publicationid == null) {
        // Falls back to the raw servlet parameter when the standard parameter lookup gives null.
        publicationid = req.getHttpServletRequest().getParameter("publicationid");
      }
      String positionStr = req.getParameter(StandardParameters.position);
      String version = XLinkRule.getVersionName(db, uri, versionid, publication);

      if (usePublication) {
        // A null publication ID also takes this branch; only an empty ID gets a blank publication.
        if (!"".equals(publicationid)) {
          // Requests without a member use the default user details when choosing the publication.
          UserDetails userdetails = req.getMember() == null ? SecurityUtils.getDefaultUserDetails() : new UserDetailsManager().get(req.getDatabase(), req.getMember().getId());
          publication = Publications.getDefaultPublication(db, uri, userdetails, grp, version, publicationid);
          // The position starts at 1 and is only recomputed here, from the chosen publication and
          // the position parameter.
          position = Publications.getDefaultPosition(db, uri, publication, version, position, positionStr);
        } else {
          publication = Publications.blank(uri, grp);
        }
      }

      // Track the document content.
      try {
        DocumentTracker tracker = new DocumentTracker(uri, grp, db, req.getTransaction(), "true".equals(req.getParameter(StandardParameters.original)));
        tracker.setLimitIds(compareid, versionid);

        XMLStringWriter psmlwriter = new XMLStringWriter(XML.NamespaceAware.Yes);
        // The tracker writes into a string writer so the content can be adjusted before anything
        // reaches the response.
        tracker.track(psmlwriter);
        String psml = psmlwriter.toString();

        if (publication != null) {
          // Adjust the content for the compared version
          try {
            // The compared version's name is resolved with the publication, whereas the requested
            // version at the top was resolved before any publication was set.
            String cversion = XLinkRule.getVersionName(db, uri, compareid, publication);
            InputStream ins = DocumentContentResolver.adjustContent(db, publication, position, uri, grp, psml, false, cversion, false, null, true, null, null);
            psml = IOUtils.toString(ins, StandardCharsets.UTF_8);
          } catch (Exception ex) {
            // A failed adjustment is logged and the unadjusted string is kept, so the second pass
            // still runs.
            LOGGER.error("Failed to adjust content for URIID {} compareID {}", uri.getId(), compareid, ex);
          }

          // Adjust the content for the requested version
          try {
            InputStream ins = DocumentContentResolver.adjustContent(db, publication, position, uri, grp, psml, false, version, false, null, false, null, null);
            psml = IOUtils.toString(ins, StandardCharsets.UTF_8);
          } catch(Exception ex) {
            LOGGER.error("Failed to adjust content for URIID {} versionID {}", uri.getId(), versionid, ex);
          }
        }

        // Prepare the output
        XMLWriter xml = res.getXMLWriter();
        // Output is written only after both adjustment passes, so a tracking failure leaves the
        // response with just the error status.
        xml.writeXML(psml);
      } catch (DatabaseException | IOException | URIException ex) {
        LOGGER.error("Failed to track content changes for document {}", uri.getId(), ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to track content changes");
      }
    } else {
      // External URLs and any non-PSML media type end here as a bad request.
      res.setError(GeneratorStatus.BAD_REQUEST, "URLs and non-PSML documents can not be tracked");
    }
  }

}
