/*
 * Handles a request to discard a documentation draft edit on a URI. The draft is archived, or,
 * when its fragment has no other content, the fragment's locator is deleted and the fragment is
 * removed from the group's structure. getPermissionCheck and process both look up the edit by the
 * editid parameter, and a missing edit gets no permission check so that process can answer not
 * found. The result is written as a draft-delete object, with fragmentdeleted set only when the
 * fragment was removed.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ArchiveXLinkCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.FragmentIDsLoader;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This generator archives the given edit either by archiving it, or by deleting
 * the associated fragment altogether.
 */
@Requires(uri=true, member=true, parameters={"editid"})
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ArchiveDraft implements Generator, SingleCheck {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveDraft.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // An absent editid defaults to -1 before the lookup. When no edit is found there is nothing to
    // check against, and process then reports not found.
    long editid = req.getParameter(StandardParameters.editid, -1L);
    XLink edit = DatabaseQuery.getXLinkById(req.getDatabase(), editid);
    if (edit == null)
      return new NoCheck();
    else
      return new ViewMemberCheck(req.getMember(), new ArchiveXLinkCheck(req.getURI(), edit));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Member member = req.getMember();
    URI uri = req.getURI();
    Database db = req.getDatabase();
    long editid = req.getParameter(StandardParameters.editid, -1L);

    // @Requires declares uri and member, so both are taken as present; the assert only runs when
    // assertions are enabled.
    assert member != null && uri != null;

    XLink edit = DatabaseQuery.getXLinkById(db, editid);
    // && binds tighter than ||, so this rejects a missing edit, a content role other than
    // Documentation or Documentation-Hidden, or a status other than Documentation-Draft, each as
    // not found.
    if (edit == null || !"Documentation".equals(edit.getContentRole()) && !"Documentation-Hidden".equals(edit.getContentRole()) || !"Documentation-Draft".equals(edit.getStatus())) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.EDIT_NOT_FOUND, "Draft was not found with ID: "+editid);
    } else {
      Locator loc = LocatorRule.getLocatorByXLink(db, edit);
      // An edit whose locator belongs to another URI is also reported as not found, so an ID from
      // a different document is not acted on through this URI.
      if (!uri.equals(URIRule.getURIByLocator(db, loc))) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.EDIT_NOT_FOUND, "Draft with this ID not found on URI: "+editid);
        return;
      }
      String fragment = loc.getFragment();
      UniversalPrinter out = res.getUniversalWriter();

      out.startObject("draft-delete");

      // The fragment is deleted only when nothing else holds content for it and a group is
      // present, because the structure update needs the group. Otherwise the draft is archived and
      // the fragment stays.
      if (!hasContent(loc, editid, uri, db) && req.getGroup() != null) {
        LocatorRule.deleteLocator(db, uri, loc);
        try {
          // Removes the fragment from the group's structure XLink for this URI; a
          // FoundationException stops the request with a server error.
          Structure.removeFragmentFromStructureXLink(fragment, uri, req.getGroup(), member, db);
        } catch (FoundationException ex) {
          req.getLogger(this).error("Failed to update structure XLink", ex);
          res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
          return;
        }
        out.field("fragmentdeleted", true);
        // Only the delete path changes the URI's modification date; the archive path updates the
        // edit's modifier and date instead.
        uri.setLastModified(new Date());
      } else {
        XLinkRule.archiveXLink(edit);
        edit.setModifiedBy(member);
        Date modified = new Date();
        edit.setModifiedDate(modified);
      }

      out.endObject();
    }
  }

  // Returns true when another Documentation-Original XLink exists on the same locator, or when the
  // stored PSML document already contains the locator's fragment ID. The draft's own XLink is
  // skipped by comparing IDs.
  private boolean hasContent(Locator loc, long draftid, URI uri, Database db) {
    Iterator<LocatorForXLink> xlinks = loc.getXLinksForLocator(Predicates.predicateLocatorForXLinkByContentRoleEquals(db, "Documentation-Original", false));
    while (xlinks.hasNext()) {
      XLink x = xlinks.next().getXLink();
      if (x.getId().longValue() != draftid)
        return true;
    }

    // Non-PSML URIs have no fragment list to parse, so without another original XLink they count
    // as having no content.
    if (!URIRule.isPSML(uri)) return false;

    FragmentIDsLoader handler = new FragmentIDsLoader();
    try (URIFetcher fetcher = new InternalURIFetcher(uri, null)) {
      XMLHelpers.parse(fetcher.getContent(), handler);
      return handler.getFragmentIDs().contains(loc.getFragment());
    } catch (FoundationException | IOException ex) {
      LOGGER.error("Failed to parse original document", ex);
      // A parse failure counts as having content, so the caller archives the draft instead of
      // deleting the fragment.
      return true;
    }

  }
}
