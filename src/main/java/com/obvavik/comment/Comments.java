package com.obvavik.comment;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

public final class Comments {

  /** Just 'hidden' as a utility class. */
  private Comments() {}

  /**
   * @return The list of attached URIs if ok to continue, null otherwise. The response will be set to an error.
   * @throws DatabaseException Should a database error occur while handling the request.
   */
  static @Nullable Collection<URI> attachURLs(Database db, XLink xl, String urls, GeneratorResponse res) throws DatabaseException {
    // A null or blank list yields an empty collection, not null; null is reserved for failures
    // already written to the response.
    Collection<URI> attachUris = new ArrayList<>();
    if (urls != null) {
      String[] attachUrls = urls.split(",");
      for (String attachUrl : attachUrls) {
        // Trailing slashes are stripped so "a/" and "a" attach the same document; a value of only
        // slashes becomes empty and is skipped.
        while (attachUrl.endsWith("/"))
          attachUrl = attachUrl.substring(0, attachUrl.length() - 1);
        if (!"".equals(attachUrl)) {
          try {
            URL urlo = RuleUtils.urlEncodeNormalize(attachUrl);
            URI auri;
            // External URLs get a URI created on the fly; internal URLs must already exist or the
            // whole request fails.
            if (URIRule.isExternal(urlo, db))
              // must be made into a URI.
              auri = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null, urlo, null, null, null, null, null);
            else {
              auri = URIRule.getURIByURL(db, urlo);
              if (auri == null) {
                res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_NOT_FOUND, "One of the URLS is internal and not found.");
                return null;
              }
            }
            // Without a #fragment the attachment links to the "default" fragment.
            String frag = urlo.getRef() != null ? urlo.getRef() : "default";
            // Attachments added before a later entry fails are not undone here; the earlier
            // locators stay linked.
            LocatorRule.addXLinkToLocator(db, xl, auri, frag, "page-link", "file-attachment", null);
            attachUris.add(auri);
          } catch (MalformedURLException ex) {
            res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_INVALID, "Invalid URL: " + attachUrl);
            return null;
          }

        }
      }
    }
    return attachUris;
  }

  /**
   * @return The list of attached URIs if ok to continue, null otherwise. The response will be set to an error.
   * @throws QueryFailedException Should an SQL error occur while handling the request.
   * @throws DatabaseException    Should a database error occur while handling the request.
   */
  static @Nullable Collection<URI> attachURIs(Database db, XLink xl,
      String uris, GeneratorResponse res) throws QueryFailedException, DatabaseException {
    Collection<URI> attachUris = new ArrayList<>();
    if (uris != null) {
      // Each entry is "id" or "id!fragment", for example "123!intro" links URI 123 at fragment
      // "intro" and "123" uses "default".
      String[] attachUriFrags = uris.split(",");
      for (String uri_frag : attachUriFrags) {
        int i = uri_frag.indexOf('!');
        String frag = "default";
        String id = uri_frag;
        if (i != -1) {
          frag = uri_frag.substring(i + 1);
          id = uri_frag.substring(0, i);
        }
        // Empty ids, as from "1,,2" or a trailing comma, are skipped silently.
        if (!"".equals(id)) {
          try {
            Long uriid = Long.parseLong(id);
            URI auri = DatabaseQuery.getURIById(db, uriid);
            // An explicit empty fragment such as "123!" is rejected the same way as an unknown
            // URI.
            if (auri != null && !"".equals(frag)) {
              LocatorRule.addXLinkToLocator(db, xl, auri, frag, "page-link", "file-attachment", null);
              attachUris.add(auri);
            } else {
              res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URI_NOT_FOUND, "URI Not found: " + uri_frag);
              return null;
            }
          } catch (NumberFormatException ex) {
            res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URI_NOT_FOUND, "URI Not found: " + uri_frag);
            return null;
          }
        }
      }
    }
    return attachUris;
  }

  /**
   * Labels may be empty, but priority and status need at least one character and also allow
   * spaces; labels do not.
   */
  private static final String VALID_LABELS = "[a-zA-Z0-9_\\-,]*";
  private static final String VALID_PRIORITY = "[a-zA-Z0-9, _-]+";
  private static final String VALID_STATUS = "[a-zA-Z0-9, _-]+";

  /**
   * Checks the labels and sets the response content if necessary.
   *
   * @param res    The response where to report errors.
   * @param labels The labels to check.
   * @return <code>true</code> if the labels are valid;
   *         <code>false</code> otherwise.
   */
  public static boolean checkLabels(@Nullable GeneratorResponse res, @Nullable String labels) {
    // Null or empty labels always pass; res may be null to validate without reporting.
    if (!Strings.isEmpty(labels) && !labels.matches(VALID_LABELS)) {
      if (res != null)
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.LABELS_INVALID);
      return false;
    }
    return true;
  }

  /**
   * Checks the priority and sets the response content if necessary.
   *
   * @param res      the response where to report errors
   * @param priority the priority to check
   * @return <code>true</code> if the priority is valid;
   *         <code>false</code> otherwise.
   */
  public static boolean checkPriority(GeneratorResponse res, @Nullable String priority) {
    if (!Strings.isEmpty(priority) && !priority.matches(VALID_PRIORITY)) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.PRIORITY_INVALID);
      return false;
    }
    return true;
  }

  /**
   * Checks the status and sets the response content if necessary.
   *
   * @param res    the response where to report errors
   * @param status the status to check
   * @return <code>true</code> if the status is valid;
   *         <code>false</code> otherwise.
   */
  public static boolean checkStatus(GeneratorResponse res, @Nullable String status) {
    if (!Strings.isEmpty(status) && !status.matches(VALID_STATUS)) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.STATUS_INVALID);
      return false;
    }
    return true;
  }

  /**
   * Get the list of return groups for the specified request; can be <code>null</code> if not return required
   * @return the list of groups
   * @throws DatabaseException Should an error occur while accessing the database.
   */
  public static @Nullable Collection<Group> getReturnGroups(GeneratorRequest req) throws DatabaseException {
    // Without the parameter, no return groups are computed and null is returned.
    String returngroups = req.getParameter(StandardParameters.returngroups, "none");

    if ("none".equals(returngroups))
      return null;

    UserDetails userdetails;
    if (req.getMember() != null) {
      userdetails = new UserDetailsManager().get(req.getDatabase(), req.getMember().getId(), false);
    } else {
      userdetails = SecurityUtils.getDefaultUserDetails();
    }

    return getReturnGroups(returngroups, req.getGroup(), userdetails, req.getDatabase());
  }

  public static Collection<Group> getReturnGroups(String returngroups, @Nullable Group currentGroup, @Nullable UserDetails userdetails, Database db) throws DatabaseException {
    // userdetails is dereferenced without a check, so callers must pass a non-null value despite
    // the annotation.
    Collection<String> grps = new ArrayList<>(userdetails.flags().keySet());
    // The admin flag counts as a group only when all groups are requested.
    if (!"all".equals(returngroups))
      grps.remove("admin");
    // Administrators also get the current group even when they hold no flag for it.
    if (currentGroup != null && !grps.contains(currentGroup.getName()) && MemberRule.isAdministrator(userdetails.flags()))
      grps.add(currentGroup.getName());
    return GroupRule.getGroupsByNames(db, grps);
  }

  public static void indexCommentsTasksWorkflows(Database db, URI uri, ChangesManager manager, ChangesBatch batch) throws QueryFailedException {
    // The singleton "admin" group set together with the 1 and -1 arguments fetches the URI's
    // comments across groups; workflow roots are appended to the same list.
    List<XLink> xlinks = DatabaseQuery.getCommentsByURIGroups(db, 1, -1, Collections.singleton("admin"), uri.getId());
    List<XLink> workflows = DatabaseQuery.getXLinksByURIRootWorkflowAllGroups(db, uri);
    xlinks.addAll(workflows);
    for (XLink xlink : xlinks) {
      Collection<Group> cgroups = XLinkRule.getGroups(xlink);
      manager.modifyComment(db, batch, xlink, cgroups);
    }
  }

}
