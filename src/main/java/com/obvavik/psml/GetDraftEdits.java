/*
 * Lists the draft edits saved against a URI's fragments, as XML or JSON. process finds the edit
 * group and, if one fragment is requested, checks that it exists. It then walks the URI's
 * locators: all of them in fragment order, or only those matching the requested fragment. For each
 * locator it writes every draft XLink found for that group. When contents is "all", one
 * DocumentContentResolver, set up once with optional transclusion and publication context, is
 * pointed at each draft's fragment and member to add that draft's content. The outer drafts object
 * and collection are closed in a finally block, so the output stays balanced even when an
 * exception is thrown.
 */
package com.obvavik.psml;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Generator that retrieves draft edits for a PSML document.
 *
 */
@Requires(group=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetDraftEdits implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Reading drafts needs only view access to the URI within the request's group.
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // Draft content is loaded only when contents is exactly "all"; any other value, or none, gives
    // draft metadata only.
    boolean contents = "all".equals(req.getParameter(StandardParameters.contents));

    Database db   = req.getDatabase();
    URI      uri  = req.getURI();
    // Both the fragment check and the draft query below use this edit group rather than the
    // request group directly.
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);

    String fragment = req.getParameter(StandardParameters.fragment);
    // A missing fragment parameter means all fragments; an unknown ID ends with a 404 before
    // anything is written.
    if (fragment != null && !URIRule.hasFragment(uri, group, fragment, req.getDatabase())) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: "+fragment);
      return;
    }

    // Prepare the content resolver
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setFragmentInfo(true);
    resolver.setPSMLFormat(true);

    // Load content if necessary
    if (contents && req.getParameter(StandardParameters.transclude, false)) {
      // Without an authenticated member, default user details are used, so transclusion can still
      // be set up for anonymous requests.
      Member auth_mem = req.getAuthenticatedMember();
      UserDetails userdetails = auth_mem == null? SecurityUtils.getDefaultUserDetails() : new UserDetailsManager().get(db, auth_mem.getId(), false);
      resolver.setTransclude(userdetails);
      // setup publication
      String publicationid = req.getParameter(StandardParameters.publicationid);
      if (!Strings.isEmpty(publicationid)) {
        // Position defaults to 1 and is narrowed from long to int.
        int position = (int)req.getParameter(StandardParameters.position, 1l);
        Publication publication = Publications.findValidURIPublication(req.getDatabase(), publicationid, true, uri);
        // If no valid publication matches the ID, transclusion goes ahead without publication
        // context instead of failing.
        if (publication != null) {
          resolver.setPublication(publication, position, null, false);
        }
      } else if ("true".equals(req.getParameter(StandardParameters.publication))) {
        // Asking for publication=true without an ID uses a blank publication for this URI and
        // group, at position 1.
        resolver.setPublication(Publications.blank(uri, group), 1, null, true);
      }
    }

    // Set up our output
    UniversalPrinter out = res.getUniversalWriter();

    // Start drafts
    out.startObject("drafts");

    // Add obvavik modified date for reference
    if (uri.getLastModified() != null) {
      out.field("modified", ISO8601.format(uri.getLastModified().getTime(), ISO8601.DATETIME));
    }

    // Start drafts
    out.startCollection("drafts", OutputPrinter.CollectionOption.JSON_ONLY);
    try {

      List<Locator> locators;
      if (fragment == null) {
        // Ordering by fragment keeps the drafts grouped and ordered by the fragment they edit.
        locators = uri.getLocatorsList(Predicates.predicateOrderBy(db, "fragment ascending"));
      } else {
        locators = uri.getLocatorsList(Predicates.predicateLocatorFragment(db, fragment));
      }

      if (locators != null) {
        for (Locator locator : locators) {
          // Queries the draft links for this group and locator; each one produces one draft entry.
          Iterator<XLink> drafts = DatabaseQuery.getXLinksByDraftGroupLocatorMember(db, group.getId(), locator.getId(), null, false);
          while (drafts.hasNext()) {
            XLink draft = drafts.next();
            // The object for this draft is closed by the endObject in the finally below, which is
            // why the optional content field lands inside it.
            out.writeDraftEdit(draft, locator, null, false);
            // Additional info
            try {
              Member mem = draft.getMember();
              if (contents && mem != null) {
                // Set fragment
                resolver.setFragment(locator.getFragment());
                // The same resolver is reused, so the fragment and draft member are reset for
                // every draft before getContent is called.
                resolver.includeDraftContent(mem.getId());
                out.field("content", IOUtils.toString(resolver.getContent(db), StandardCharsets.UTF_8), OutputPrinter.FieldOption.XML_COPY);
              }
            } catch (Exception ex) {
              // A failure on one draft records a server error, but the loop carries on and the
              // draft's object is still closed.
              res.setError(GeneratorStatus.SERVER_ERROR, "Unable to load content for draft ID "+draft.getId()+": "+ex.getMessage());
            } finally {
              // Close fragment
              out.endObject();
            }
          }
        }
      }

    } finally {
      // Always close the list, in case of errors
      out.endCollection();
      // Close drafts
      out.endObject();
      // Flushes only after the collection and the outer object are closed, in both the normal and
      // the exception path.
      out.flush();
    }
  }

}
