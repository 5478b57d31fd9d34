/*
 * Lists the discussions on one URI, grouped by fragment. The target comes from either the request
 * URI or a url parameter, never both, and a url also supplies the fragment. Groups are then
 * resolved for the caller, and the output is the URI followed by an optional count block and a
 * "locators" collection. Keys ending in "//Discussion" are merged into the locator of their base
 * fragment, and attached discussions are written in a separate "attachedto" list through their
 * root comment.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Output the list of discussions for an URI.
 */
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetDiscussionsForURI implements Generator, SingleCheck {

  /**
  * Default maximum number of discussions to return.
  */
  private static final long DEFAULT_MAX_NB = 1000;

  /**
  * Default discussion size restriction.
  */
  private static final long DEFAULT_DISCUSSION_SIZE = 100;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only internal targets need ViewURICheck; external ones and malformed urls keep NoCheck here,
    // and process rejects a malformed url with URL_INVALID.
    PermissionCheck check = new NoCheck();
    if (req.getParameter(StandardParameters.url) != null) {
      try {
        if (!URIRule.isExternal(RuleUtils.urlEncodeNormalize(req.getParameter(StandardParameters.url)),
            req.getDatabase())) {
          check = new ViewURICheck(req.getParameter(StandardParameters.url));
        }
      } catch (MalformedURLException e) {
      }
    } else if (req.getURI() != null && !URIs.isExternal(req.getURI())) {
      check = new ViewURICheck(req.getURI());
    }

    // A member in the request wraps the chosen check in ViewMemberCheck.
    if (req.getMember() != null) {
      return new ViewMemberCheck(req.getMember(), check);
    }
    return check;
  }

  /**
   * {@inheritDoc}
   *
   * @throws DatabaseException If thrown while executing the queries.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Get initial parameters
    int maxResults = (int) req.getParameter(StandardParameters.results, DEFAULT_MAX_NB);
    // Results default to 1000 and go through getMaxPageSize.
    maxResults = DatabaseQuery.getMaxPageSize(maxResults);
    int discussionSize = (int) req.getParameter(StandardParameters.discussionsize, DEFAULT_DISCUSSION_SIZE);
    String comments = req.getParameter(StandardParameters.comments, "all");
    String returngroups = req.getParameter(StandardParameters.returngroups, "none");
    String attachedto = req.getParameter(StandardParameters.attachedto, "all");
    boolean archived = req.getParameter(StandardParameters.archived, false);

    Database db = req.getDatabase();
    Member member = req.getMember();
    URI uri = req.getURI();
    String fragment = req.getParameter(StandardParameters.fragment);
    String url = req.getParameter(StandardParameters.url);
    // A url is normalised and mapped to a known URI, and its ref replaces any fragment parameter,
    // so a url ending in "#intro" searches fragment "intro".
    if (url != null) {
      if (uri != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.CONTEXT_AMBIGUOUS,
            "Can not specify both uri and url.");
        return;
      }
      try {
        URL urlObj = RuleUtils.urlEncodeNormalize(url);
        uri = URIRule.getURIByURL(db, urlObj);
        if (uri == null) {
          res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.URL_NOT_FOUND, "No URI found for URL: " + url);
          return;
        }
        fragment = urlObj.getRef();
      } catch (MalformedURLException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_INVALID);
        return;
      }
    } else if (uri == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_NOT_SPECIFIED);
      return;
    }

    // Check that correct fragment case is given
    if (fragment != null && URIRule.isInvalidFragment(uri, req.getGroup(), fragment, req.getDatabase())) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_CASE_MISMATCH, "A fragment with this ID exists with a different case");
      return;
    }

    UserDetails userdetails;
    if (member != null) {
      // The user details depend on whether the URI belongs to an archived group.
      userdetails = new UserDetailsManager().get(db, member.getId(), URIRule.isArchivedGroup(uri));
    } else {
      userdetails = SecurityUtils.getDefaultUserDetails();
    }

    // Group names are taken before grpc may be nulled, so "none" still filters the query by group
    // but passes no groups to the writer.
    Collection<Group> grpc = Comments.getReturnGroups(returngroups, req.getGroup(), userdetails, db);
    Collection<String> grps = GroupRule.getGroupNames(grpc);
    if ("none".equals(returngroups)) {
      grpc = null;
    }

    // Get the list of discussions by locator
    UniversalPrinter out = res.getUniversalWriter();
    // The endObject in the finally block has no matching startObject in this method, so it closes
    // what this call leaves open, even when a query throws.
    out.writeURI(uri, false);

    try {
      // Retrieve total number of discussions
      if (uri.isExternal() && member != null) {
        boolean editAllURLs = PermissionManager.check(member.getId(), userdetails, db, new Permissions(), new EditAllURLsCheck());
        if (editAllURLs) {
          out.startObject("count");
          out.field("discussions-all-groups", DatabaseQuery.getDiscussionCountByURI(db, uri));
          out.field("attachedtos-all-groups", DatabaseQuery.getAttachedToCountByURI(db, uri));
          out.endObject();
        }
      }

      // Any value other than "none" lists attached discussions as well.
      boolean includeAttachedto = !"none".equals(attachedto);
      Map<String, List<Discussion>> locMap = DatabaseQuery.getDiscussionsFragmentsByURIGroups(db, uri, grps, fragment, includeAttachedto, maxResults);
      out.startCollection("locators", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Map.Entry<String, List<Discussion>> entry : locMap.entrySet()) {
        List<Discussion> discussions = entry.getValue(); // Discussions on the fragment
        String origfrag = entry.getKey();
        String curfrag = origfrag;
        List<Discussion> discDiscussions = null;
        // The null key stands for discussions without a fragment and is labelled "default".
        if (curfrag == null) {
          curfrag = "default";
        }
        // "//Discussion" is 12 characters, so "intro//Discussion" becomes "intro"; when "intro" is
        // also a key its entry outputs both lists, so this one is skipped.
        if (curfrag.endsWith("//Discussion")) {
          curfrag = curfrag.substring(0, curfrag.length() - 12);
          if (locMap.containsKey(curfrag)) {
            // Discussions already returned for fragment
            continue;
          }
        } else {
          discDiscussions = locMap.get(curfrag + "//Discussion"); // Fragment could be uri#fragment//Discussion
        }
        // A locator is written only when either list has at least one discussion.
        if (!discussions.isEmpty() || discDiscussions != null && !discDiscussions.isEmpty()) {
          out.startObject("locator");
          out.field("fragment", curfrag);
          outputDiscussions(out, db, discussions, grpc, comments, archived, discussionSize);
          if (discDiscussions != null) {
            outputDiscussions(out, db, discDiscussions, grpc, comments, archived, discussionSize);
          }
          if (includeAttachedto) {
            // The raw map key, not the display name, is used to find the locator for attached
            // comments.
            outputAttachedTo(out, db, discussions, grpc, uri, origfrag, archived);
            if (discDiscussions != null) {
              outputAttachedTo(out, db, discDiscussions, grpc, uri, origfrag, archived);
            }
          }
          out.endObject();
        }
      }
      out.endCollection();
    } finally {
      out.endObject();
      out.flush();
    }
  }

  // Writes the root comment of each attached discussion: archived requests load a single archive
  // comment, others the root comment. The locator for the fragment is looked up once, on the first
  // root comment found, and reused; when no locator matches, null is passed.
  @SuppressWarnings("null")
  private void outputAttachedTo(UniversalPrinter out, Database db, List<Discussion> discussions, Collection<Group> grpc, URI uri, String frag, boolean archived) {
    Locator loc = null;
    out.startCollection("attachedto", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Discussion discussion : discussions) {
      if (discussion.isAttached()) {
        if (archived) {
          discussion.loadArchiveComments(db, 1);
        } else {
          discussion.loadRootComment(db);
        }

        XLink xl = discussion.getRootComment();
        if (xl != null) {
          if (loc == null) {
            Iterator<Locator> loci = uri.getLocators(Predicates.predicateLocatorFragment(db, frag));
            loc = loci.hasNext()? loci.next() : null;
          }
          out.startObject("attachedto");
          out.writeComment(xl, db, loc, grpc, true, true, true, false);
          out.endObject();
        }
      }
    }
    out.endCollection();
  }

  // Writes the non-attached discussions in one JSON-only collection, loading comments per mode;
  // "none" loads only the reply count.
  private void outputDiscussions(UniversalPrinter out, Database db, List<Discussion> discussions, Collection<Group> grpc, String comments, boolean archived, int discussionSize) {
    // Get root comments if specified
    out.startCollection("discussions", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Discussion disc : discussions) {
      // Skip attachedto discussions - we list them separately
      if (disc.isAttached()) {
        continue;
      }

      if ("all".equals(comments)) {
        disc.loadAllComments(db, discussionSize);
      } else if ("first".equals(comments)) {
        disc.loadFirstComment(db);
      } else if ("last".equals(comments)) {
        disc.loadLastComment(db, true);
      } else if ("archive".equals(comments)) {
        disc.loadArchiveComments(db, discussionSize);
      } else if ("none".equals(comments)) {
        disc.loadReplyCount(db);
      }

      // Outside archived requests, a discussion is dropped when it has no usable reply count, no
      // root comment and no replies; a reply count of 0 counts as usable, so it is kept.
      if (!archived && (disc.getReplyCount() == null || disc.getReplyCount() < 0) && disc.getRootComment() == null && (disc.getReplies() == null || disc.getReplies().isEmpty()))
        continue;

      out.writeDiscussion(disc, null, grpc);
    }
    out.endCollection();
  }

}
