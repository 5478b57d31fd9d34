/*
 * Creates a new comment, or a reply to an existing one, attached to a URI and a fragment and
 * shared with one or more groups. The permission check uses the same reply, URI and group values
 * as processing, so both see the same target. Processing validates the request in order and
 * returns at the first error set on the response. It then builds the XLink, optionally with task
 * fields inherited from the thread end, decides author and moderation, inserts it, and runs
 * notifications, change tracking and indexing unless it is a draft. Finally it writes the result
 * as a "comment-creation" object.
 */
package com.obvavik.comment;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.AddXLinksCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkChanges;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;
import com.obvavik.member.MemberErrorID;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator which adds a new comment or reply.
 *
 */
@Requires(parameters = {"content"})
@Output(types = {OutputType.XML, OutputType.JSON})
public final class CreateComment implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(CreateComment.class);

  // Builds the permission check before processing. The target URI comes from the reply, the
  // request URI or the group's general discussion. An AddXLinksCheck is only used when the target
  // is internal; otherwise NoCheck remains.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    PermissionCheck check = new NoCheck();
    // -1 is the "no reply" sentinel; any other value is looked up as an XLink id, which may come
    // back null.
    long replyid = req.getParameter(StandardParameters.reply, -1L);
    XLink replyto = replyid == -1L ? null : DatabaseQuery.getXLinkById(req.getDatabase(), replyid);
    URI uri = getURI(req, replyto);
    String groups = req.getParameter(StandardParameters.groups);
    // For replies the groups parameter is replaced by the thread root's groups, minus the admin
    // group, joined with commas, matching the groups that process forces onto replies.
    if (replyto != null) {
      XLink threadRoot = XLinks.getThreadRoot(replyto);
      groups = String.join(",", GroupRule.getGroupNames(GroupRule.removeAdminGroup(XLinkRule.getGroups(threadRoot))));
    }
    String urlParameter = req.getParameter(StandardParameters.url);
    // A url parameter takes precedence over the resolved URI here; a malformed URL leaves NoCheck
    // in place because process rejects it with URL_INVALID.
    if (urlParameter != null) {
      try {
        if (!URIRule.isExternal(RuleUtils.urlEncodeNormalize(urlParameter), req.getDatabase())) {
          check = new AddXLinksCheck(req.getParameter(StandardParameters.url), groups);
        }
      } catch (MalformedURLException e) {
        // will report an error in process
      }
    } else if (uri != null && !URIs.isExternal(uri)) {
      // Here the check is built from the URI object, while the url branch passes the raw url
      // string.
      check = new AddXLinksCheck(uri, groups);
    }
    // A logged-in member's check is wrapped so the member must also still be able to view
    // comments, on top of the add-links check.
    if (req.getMember() != null) {
      // Also check if the user can still view comments
      return new ViewMemberCheck(req.getMember(), check);
    }
    return check;
  }

  // Resolves the target URI: a reply uses the URI of the XLink it answers; otherwise the request
  // URI, falling back to the group's general discussion URI when there is no URI but there is a
  // group. It may return null, which process reports as an error.
  private URI getURI(GeneratorRequest req, @Nullable XLink replyto) throws DatabaseException {
    if (replyto != null) {
      return URIRule.getURIByXLink(replyto);
    } else {
      URI uri = req.getURI();
      if (uri == null && req.getGroup() != null)
        uri = URIRule.getURIForGeneralDiscussion(req.getDatabase(), null, req.getGroup());
      return uri;
    }
  }

  // Each validation step sets an error on the response and returns before anything is inserted.
  // Database writes only start at xl.insert, so the later the check, the more state it can rely
  // on.
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    long replyid = req.getParameter(StandardParameters.reply, -1L);
    XLink replyto = replyid == -1L ? null : DatabaseQuery.getXLinkById(req.getDatabase(), replyid);
    if (replyid != -1L && replyto == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_A_COMMENT, "The reply specified is not a comment.");
      return;
    }
    URI uri = getURI(req, replyto);
    String fragment = req.getParameter(StandardParameters.fragment);
    String url = req.getParameter(StandardParameters.url);
    // A url parameter is only allowed when no URI was resolved. A reply or a request URI plus a
    // url gives CONTEXT_AMBIGUOUS.
    if (url != null) {
      if (uri != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.CONTEXT_AMBIGUOUS, "Can not specifiy both uri and url.");
        return;
      }
      try {
        URL urlObject = RuleUtils.urlEncodeNormalize(url);
        // External URLs get a new URI for this comment, while internal URLs must match an existing
        // URI or fail with URL_NOT_FOUND.
        if (URIRule.isExternal(urlObject, db)) {
          // If not an internal link, creates a new external URI specifically for this comment
          uri = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, req.getTransaction(), urlObject, null, null, null, null, null);
        } else {
          // Find the internal URI
          uri = URIRule.getURIByURL(db, urlObject);
          if (uri == null) {
            // shall we create comments on internal URI that are not indexed?
            res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_NOT_FOUND, "The URL is internal and not found.");
            return;
          }
        }
        // With a url, the fragment comes from the URL's reference part and replaces any fragment
        // parameter: a URL ending in #sec2 gives "sec2", and one without a reference gives null,
        // which becomes "default" below.
        fragment = urlObject.getRef();
      } catch (MalformedURLException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_INVALID);
        return;
      }
    } else {
      // With no url and no URI, a request that has a group failed to resolve its general
      // discussion, so the error is a server error; without a group the client simply gave no
      // target.
      if (uri == null) {
        if (req.getGroup() != null) {
          res.setError(GeneratorStatus.SERVER_ERROR, CommentErrorID.NO_GENERAL_DISCUSSION);
        } else {
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_NOT_SPECIFIED);
        }
        return;
      }
    }
    // Only explicit fragments are checked. The check rejects one whose id exists on the URI under
    // a different case.
    if (fragment == null) {
      fragment = "default";
    } else if (URIRule.isInvalidFragment(uri, req.getGroup(), fragment, req.getDatabase())) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_CASE_MISMATCH, "A fragment with this ID already exists with a different case");
      return;
    }
    String title = req.getParameter(StandardParameters.title);
    String content = req.getParameter(StandardParameters.content);
    String groups = req.getParameter(StandardParameters.groups);
    // The content type is lower-cased, so "Text/Plain" counts as plain text both for the notify
    // default below and for the stored content type.
    String contenttype = req.getParameter(StandardParameters.contenttype, "text/plain").toLowerCase();
    String properties = req.getParameter(StandardParameters.properties);
    String type = req.getParameter(StandardParameters.type);
    String labels = req.getParameter(StandardParameters.labels);
    String urls = req.getParameter(StandardParameters.urls);
    String uris = req.getParameter(StandardParameters.uris);
    boolean draft = req.getParameter(StandardParameters.draft, false);
    // Notify defaults to "normal" for plain text and "silent" for any other content type;
    // sendNotification may still force it back to normal for non-contributors.
    String notifyParameter = req.getParameter(StandardParameters.notify, "text/plain".equals(contenttype) ? "normal" : "silent");
    String returngroups = req.getParameter(StandardParameters.returngroups, "none");
    // Each helper sets its own error on the response and returns false, so the first invalid value
    // among labels, status and priority is the only one reported.
    if (!Comments.checkLabels(res, labels)) {
      return;
    } else if (!Comments.checkStatus(res, req.getParameter(StandardParameters.status))) {
      return;
    } else if (!Comments.checkPriority(res, req.getParameter(StandardParameters.priority))) {
      return;
    }
    // UNKNOWN covers any string Notify.fromString cannot map; later code relies on it being
    // excluded here.
    Notify notify = Notify.fromString(notifyParameter);
    if (notify == Notify.UNKNOWN) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The notify parameter is invalid.");
      return;
    } else if (replyto != null && (!XLinks.isComment(replyto) || XLinks.isWorkflow(replyto))) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_A_COMMENT, "The reply specified is not a comment.");
      return;
    } else if (title == null && replyto == null) {
      // Only new threads need a title; replies without one take the title of the thread's last
      // XLink further down.
      res.setError(GeneratorStatus.BAD_REQUEST, "A title is required.");
      return;
    }
    // validateContent may rewrite the content for its type, and the returned value is the one
    // stored later.
    try {
      content = XLinkRule.validateContent(contenttype, content);
    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.CONTENT_INVALID, ex.getMessage());
      return;
    }
    XLink xl = XLink.create(db);
    // Any urls or uris parameter makes this a "File Attachment" instead of a plain "Comment".
    xl.setContentRole(urls == null && uris == null ? "Comment" : "File Attachment");
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setType(type);

    // A null return means setTaskDetails already set an error. Otherwise it is the thread end of
    // the replied thread, or this new XLink when there is none.
    XLink threadLast = setTaskDetails(req, res, db, xl, replyto);
    if (threadLast == null)
      return;

    // Reply titles default to the title of the XLink returned above.
    if (title == null && replyto != null) {
      title = threadLast.getContentTitle();
    }
    xl.setContentTitle(title);

    // Who is the owner
    Long memberid = null;
    UserDetails userdetails;
    // Logged-in members get their stored user details and id; anonymous requests use default
    // details and keep memberid null for the permission checks below.
    if (req.getMember() != null) {
      UserDetailsManager userManager = new UserDetailsManager();
      userdetails = userManager.get(db, req.getMember().getId());
      memberid = req.getMember().getId();
    } else {
      userdetails = SecurityUtils.getDefaultUserDetails();
    }

    // Should it be moderated
    Member moderator = null;
    boolean contributor = false;
    boolean manager = false;
    // Contributor and manager start from the user's roles on the URI's groups; for external URIs
    // they start false and uriGroups stays null, which the group loop only reads when the URI is
    // internal.
    boolean external = URIs.isExternal(uri);
    Collection<Group> uriGroups = null;
    if (!external) {
      uriGroups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      contributor = MemberRule.isContributorForGroups(userdetails, uriGroups);
      manager = MemberRule.isManagerForGroups(userdetails, uriGroups);
    }
    Permissions perm = new Permissions();
    // Check permissions to group
    XLink threadRoot = null;
    String[] groupnames;
    // The groups come from, in order of priority, the reply's thread root, the comma-separated
    // groups parameter, or the group in the request path; with none of them the request fails.
    if (replyto != null) {
      // If it's a reply, the groups are forced to the group of the thread root
      threadRoot = XLinks.getThreadRoot(replyto);
      Collection<Group> grpc = XLinkRule.getGroups(threadRoot);
      grpc = GroupRule.removeAdminGroup(grpc);
      // If the thread root's only group was the admin group, nothing is left and the reply is
      // refused.
      if (grpc.isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Not allowed to add comments to reply groups.");
        return;
      }
      groupnames = Groups.getGroupNames(grpc).toArray(new String[grpc.size()]);
    } else if (groups != null) {
      // groups name are provided as a comma separated parameter
      groupnames = groups.split(",");
    } else if (req.getGroup() != null) {
      // groups are from the path
      groupnames = new String[] {req.getGroup().getName()};
    } else {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Group not specified.");
      return;
    }
    Collection<Group> grpc = new ArrayList<>();
    // Every named group must exist and pass an add-links check for this user; the first failure
    // stops the whole request, so no partial group set is ever used.
    for (String groupname : groupnames) {
      Group grp = DatabaseQuery.getGroupByName(db, groupname);
      if (grp == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Invalid group name: " + groupname);
        return;
      }
      // perm is the same Permissions instance passed to every check in this loop and read right
      // after it for moderation, contributor and manager decisions.
      if (!PermissionManager.check(memberid, userdetails, db, perm, new AddXLinksCheck(grp))) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Not allowed to add comments to group: " + groupname);
        return;
      }
      // New comments on internal URIs may only go to the URI's groups or their subgroups, or to
      // the member's personal group when it is the only group given. For example "alpha" alone
      // passes if it is the personal group, but "alpha,beta" fails for it.
      if (replyto == null && !external && !uriGroups.contains(grp) && !GroupRule.isSubGroup(uriGroups, grp) &&
        // if it is a single group, check it is the member personal group
        (memberid == null || groupnames.length != 1 || !groupname.trim().equalsIgnoreCase(GroupRule.getMemberPersonalGroupName(memberid)))) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Internal URI " + uri.getId() + " is not accessible to group: " + groupname);
        return;
      }
      // group allow users can still be manager of the group which override the group moderation
      if (!perm.getSetGroups() || GroupRule.moderationRequired(grp)) {
        MemberForGroup mod = DatabaseQuery.getModeratorByGroupId(db, grp.getId());
        if (mod != null && !mod.getMember().equals(req.getMember())) {
          moderator = mod.getMember();
        }
      }
      // These flags are only ever raised inside the loop, never cleared, so permission from any
      // one group is enough.
      if (perm.getSetGroups()) {
        contributor = true;
      }
      if (perm.getEditAllXLinks()) {
        manager = true;
      }
      grpc.add(grp);
    }
    // the date can be specified by managers as a xs:dateTime
    String created = req.getParameter(StandardParameters.created);
    // Only managers may back-date a comment with created; that also stamps the modification as now
    // by the requester. Everyone else gets the current time.
    if (manager && created != null) {
      try {
        xl.setDate(ISO8601.DATETIME.parse(created));
      } catch (ParseException e) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DATE_INVALID, "The created date is invalid.");
        return;
      }
      xl.setModifiedDate(new Date());
      xl.setModifiedBy(req.getMember());
    } else {
      xl.setDate(new Date());
    }

    // setAuthor sets its own error before returning false.
    if (!setAuthor(req, res, xl, manager))
      return;

    // A draft stays unaccepted and author-only and never becomes the thread end. A member may hold
    // only one draft per reply, checked before anything is inserted.
    if (draft) {
      if (replyid != -1L && req.getMember() != null) {
        // If a draft already exists, don't create a new one
        List<XLink> drafts = DatabaseQuery.getCommentDraftsByMemberReplyTo(db, req.getMember().getId(), replyid);
        if (!drafts.isEmpty()) {
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DRAFT_ALREADY_EXISTS);
          return;
        }
      }
      // Drafts are checked before moderation, so a draft is never assigned a moderator even in
      // moderated groups.
      xl.setAccepted(false);
      xl.setAuthorOnly(true);
    } else if (moderator != null) {
      xl.setAccepted(false);
      xl.setModifiedBy(moderator);
    } else {
      // Accepted comments become the thread end: on the thread root for a reply, or on themselves
      // when they start a new thread.
      xl.setAccepted(true);
      if (replyto != null) {
        threadRoot.setThreadEnd(xl);
      } else {
        xl.setThreadEnd(xl);
      }
    }
    // Make sure new style labels are in the properties
    Map<String, List<String>> props = ObjectProperties.toMap(properties);
    // The labels parameter is split on commas into the "label" property and replaces any label
    // entry already in properties; "a,b" becomes ["a","b"].
    if (labels != null && !labels.isEmpty()) {
      props.put("label", Arrays.asList(labels.split(",")));
    }
    xl.setProperties(ObjectProperties.toString(props));
    // Add the groups
    boolean isPublic = XLinkRule.addGroups(db, xl, groupnames);
    // Add the content and return the comment
    Content cont = Content.create(db);
    // The content type and the validated content are stored together in one Content attached to
    // the XLink.
    cont.setType(contenttype);
    cont.setData(content);
    xl.addContents(cont);
    // Both attach helpers return null after setting an error, which aborts the request before the
    // XLink is inserted.
    Collection<URI> attachUrls = Comments.attachURLs(db, xl, urls, res);
    if (attachUrls == null) {
      return;
    }
    Collection<URI> attachUris = Comments.attachURIs(db, xl, uris, res);
    if (attachUris == null) {
      return;
    }
    attachUris.addAll(attachUrls);
    // insert returns the stored XLink, which replaces the local reference so later calls use the
    // inserted object; addXLink then links it to the URI and fragment, and to the replied XLink
    // when there is one.
    xl = xl.insert(db);
    XLinkRule.addXLink(db, xl, uri, fragment, replyid == -1L ? null : replyid);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("comment-creation");
    // send notification
    if (!draft) {
      // Drafts skip this whole block: no comment-modified stamp, no notification, no change record
      // and no indexing.
      for (Group grp : grpc) {
        Date modified = new Date();
        GroupStateManager.singleton().setCommentsModified(grp, modified);
      }
      // commitAndStart runs after the comment-modified times are stamped and before notifications
      // are sent.
      req.getTransaction().commitAndStart();
      // New threads pass null as threadLast, so sendNotification can tell a new task from a
      // changed one.
      if (!sendNotification(req, res, db, out, xl, uri, contributor, replyid == -1L ? null : threadLast, notify))
        return;
      // Only accepted comments are recorded as changes; moderated ones are still notified, under
      // the "moderated" change type.
      if (xl.isAccepted()) {
        ChangesManager.getInstance().createComment(db, xl, grpc);
      }
      // add to realtime index
      if (URIs.canBeIndexedAsURL(uri)) {
        // Only URIs that can be indexed as URLs are re-indexed after a comment.
        IndexMaster.getInstance().indexURL(uri.getId(), false, null, new PSRequester("Creating comment " + xl.getId()));
      }
    }
    // isPublic comes from addGroups and is reported only when true.
    if (isPublic) {
      out.field("public", true);
    }
    // returngroups "none", the default, leaves the groups out of the written comment; any other
    // value includes the groups checked above.
    out.writeComment(xl, db, null, "none".equals(returngroups) ? null : grpc, true, true, true, false);
    out.endObject();
    out.flush();
  }

  /**
   * Sets task details and returns last xlink on the thread
   *
   * @throws QueryFailedException
   */
  private @Nullable XLink setTaskDetails(GeneratorRequest req, GeneratorResponse res, Database db, XLink xl, XLink replyTo) throws QueryFailedException {
    // Grab last details from the end of the thread being replied to
    String lastStatus = null;
    // The last* values come from the thread end of a replied thread and act as defaults for task
    // fields the request leaves out; for new threads they all stay null.
    Member lastAssignedto = null;
    Date lastAssignedtoDate = null;
    String lastPriority = null;
    Date lastDuedate = null;

    // lastone starts as the new XLink itself, so a new thread, or a thread without an end, returns
    // the XLink being built.
    XLink lastone = xl;
    if (replyTo != null) {
      XLink threadRoot = XLinks.getThreadRoot(replyTo);
      XLink end = threadRoot.getThreadEnd();
      if (end != null) {
        lastone = end;
        lastStatus = lastone.getStatus();
        lastAssignedto = lastone.getAssignedTo();
        lastAssignedtoDate = lastone.getAssignedDate();
        lastPriority = lastone.getPriority();
        lastDuedate = lastone.getDueDate();
      }
    }

    String status = getStatus(req, lastStatus);
    // A null status, meaning no status in the request and none inherited, marks a plain comment:
    // priority, due date and assignee are then left unset.
    if (status == null) {
      return lastone; // Not a task
    }
    xl.setStatus(status);

    String priority = getPriority(req, lastPriority);
    xl.setPriority(priority);

    // A due date that cannot be parsed sets DUEDATE_INVALID, and null tells process to stop.
    try {
      Date duedate = getDueDate(req, lastDuedate);
      xl.setDueDate(duedate);
    } catch (ParseException e) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DUEDATE_INVALID);
      return null;
    }
    try {
      // Long.parseLong throws NumberFormatException, a subclass of IllegalArgumentException, so a
      // non-numeric assignedto ends up here with ASSIGNEDTO_INVALID, just like an unknown member
      // id.
      Member assignedtoMember = getAssignedtoMember(req, lastAssignedto, db);
      xl.setAssignedTo(assignedtoMember);
      // A new assignee gets the current date. Keeping the same assignee copies the previous
      // assignment date into a new Date. With no assignee no date is set.
      if (assignedtoMember != null) {
        if (!assignedtoMember.equals(lastAssignedto))
          xl.setAssignedDate(new Date());
        else {
          if (lastAssignedtoDate != null) {
            xl.setAssignedDate(new Date(lastAssignedtoDate.getTime()));
          }
        }
      }
    } catch (IllegalArgumentException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.ASSIGNEDTO_INVALID);
      return null;
    }
    return lastone;
  }

  // Resolves the author and returns false after setting an error. Logged-in managers may post as
  // another member or as a named guest; other logged-in users always post as themselves. Anonymous
  // users must give a name and may not use an email belonging to a member.
  private boolean setAuthor(GeneratorRequest req, GeneratorResponse res, XLink xl, boolean manager) throws QueryFailedException {
    Member author = req.getMember();
    String authorname = req.getParameter(StandardParameters.authorname);
    String authoremail = req.getParameter(StandardParameters.authoremail);
    // is the user logged in
    if (author != null) {
      // only managers can impersonate a user
      if (manager && (authorname != null && !authorname.isEmpty() || authoremail != null && !authoremail.isEmpty())) {
        // only managers can set anonymous (no account) as authors
        if (authoremail == null || authoremail.isEmpty() || "No Email".equals(authoremail)) {
          // A manager who gives a name but no usable email posts as a guest with the placeholder
          // email "No Email".
          author = null;
          authoremail = "No Email";
        } else {
          // Is there a member associated with that email address
          if (Emails.isAddress(authoremail)) {
            // A valid email that matches a member makes that member the author. One that matches
            // none falls through to the guest case and then needs an author name.
            author = DatabaseQuery.getMemberByEmail(req.getDatabase(), authoremail);
          } else {
            res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL);
            return false;
          }
        }
        // author is null here for guests, either by choice or because the email is unknown to the
        // database.
        if (author != null) {
          xl.setMember(author);
        } else {
          if (authorname == null || authorname.isEmpty()) {
            res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.AUTHOR_MISSING);
            return false;
          }
          xl.setAuthorName(authorname);
          xl.setAuthorEmail(authoremail);
        }
        // Impersonation records the real requester and the time as the modification.
        xl.setModifiedDate(new Date());
        xl.setModifiedBy(req.getMember());
      } else {
        xl.setMember(author);
      }
    } else {
      if (authorname == null || authorname.isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.AUTHOR_MISSING);
        return false;
      }
      // if the username is not empty, the email could be blank, but doesn't have to
      // If there is an email, it must be valid and can not be mapped to an existing member
      if (authoremail == null || authoremail.isEmpty() || "No Email".equals(authoremail)) {
        // Anonymous guests without an email are stored with the "No Email" placeholder.
        authoremail = "No Email";
      } else {
        // Is there a member associated with that email address
        if (Emails.isAddress(authoremail)) {
          author = DatabaseQuery.getMemberByEmail(req.getDatabase(), authoremail);
        } else {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL);
          return false;
        }
      }
      // author can only be non-null here when the email matched an existing member, which
      // anonymous users may not claim.
      if (author != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.AUTHOR_EXISTING, "Please login to use an existing email");
        return false;
      }
      xl.setAuthorName(authorname);
      xl.setAuthorEmail(authoremail);
    }
    return true;
  }

  /**
   * @param req    the request (TX)
   * @param res    the response to the user
   * @param db     the database (TX)
   * @param out    the xml writer
   * @param xl     the new XLink
   * @param uri    where the XLink is attached if it is replyto null
   * @param notify the notify option, unknown is not possible
   *
   * @return true is there was no exception, false an error was set in res
   */
  private boolean sendNotification(GeneratorRequest req, GeneratorResponse res, Database db, OutputPrinter out, XLink xl, URI uri, boolean contributor, XLink threadLast, Notify notify) {
    // Administrators count as contributors here even without a contributor role on the groups,
    // which lets them keep a non-normal notify option.
    if (!contributor && req.getAuthenticatedMember() != null) {
      UserDetails userdetails = new UserDetailsManager().get(db, req.getAuthenticatedMember().getId());
      contributor = MemberRule.isAdministrator(userdetails.flags());
    }
    XLinkChanges changes = new XLinkChanges(uri, Emails.getNotifyAsyncParameter(req));

    // check if task details have changed
    boolean hasTaskChanged = threadLast != null && (!compare(threadLast.getStatus(), xl.getStatus()) ||
      !compare(threadLast.getPriority(), xl.getPriority()) ||
      !compare(threadLast.getAssignedTo(), xl.getAssignedTo()) ||
      !compare(threadLast.getDueDate(), xl.getDueDate())
    );
    // "status-added" covers a new thread created with a status, or a reply that changes status,
    // priority, assignee or due date. For example, a reply turning "open" into "closed" counts.
    // Otherwise the change is "added".
    String changeType = (threadLast == null && xl.getStatus() != null) || hasTaskChanged
      ? "status-added" : "added";
    boolean accepted = xl.isAccepted();
    // Unaccepted comments, which are moderated here because drafts skip notification, always use
    // "moderated" whatever the task changes.
    if (!accepted) {
      changeType = "moderated";
    }
    // only contributors can override the notify parameter
    if (!contributor && notify != Notify.NORMAL) {
      // Non-contributors cannot pick silent or any other mode; the override is flagged in the
      // output so the caller knows.
      notify = Notify.NORMAL;
      out.field("notify-param-ignored", true);
    }
    changes.addXLinkChange(xl, changeType, notify);
    try {
      changes.process(req.getDatabase());
      // A non-success status rolls the changes back, logs, and reports CREATE_FAILED.
      if (changes.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
        changes.rollback(req.getDatabase());
        LOGGER.warn("Comment could not be submitted! XLinkChanges Status: {} Message: {}", changes.getStatus(), changes.getStatusMessage());
        res.setError(GeneratorStatus.SERVER_ERROR, CommentErrorID.CREATE_FAILED, "Failed to create new comment: " + changes.getStatusMessage());
        return false;
      } else {
        // A status message on success means email was not sent immediately; the flag is only
        // written for accepted comments.
        if (changes.getStatusMessage() != null) {
          if (accepted) {
            out.field("notification-email-delayed", true);
          }
        }
      }
    } catch (EmailException ex) {
      // Email failures do not fail the request: the comment stays and only a flag reports which
      // email, moderator or notification, failed.
      if (!accepted) {
        out.field("moderator-email-failed", true);
      } else {
        out.field("notification-email-failed", true);
      }
    } catch (DatabaseException ex) {
      // Database failures roll back the changes and fail the request; process then returns without
      // writing the comment.
      changes.rollback(req.getDatabase());
      LOGGER.error("Database error when submitting a new comment", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, CommentErrorID.CREATE_FAILED, "Failed to create new comment: " + ex.getMessage());
      return false;
    }
    return true;
  }

  // Null-safe equality: two nulls are equal, while null against a value, either way round, is
  // unequal; compare("open", null) is false.
  private boolean compare(Object value1, Object value2) {
    return (value1 != null && value1.equals(value2)) || value1 == null && value2 == null;
  }

  // Both a missing and an empty status parameter fall back to the inherited status, so an empty
  // value cannot clear it.
  private @Nullable String getStatus(GeneratorRequest req, @Nullable String lastStatus) {
    String status = req.getParameter(StandardParameters.status);
    if (Strings.isEmpty(status)) {
      return lastStatus;
    }
    return status;
  }

  // Only a missing priority is inherited; an empty string is kept as the new priority.
  private @Nullable String getPriority(GeneratorRequest req, @Nullable String lastPriority) {
    String priority = req.getParameter(StandardParameters.priority);
    return priority == null ? lastPriority : priority;
  }

  // Missing keeps the inherited due date, empty clears it, and anything else must parse or a
  // ParseException is thrown.
  private @Nullable Date getDueDate(GeneratorRequest req, @Nullable Date lastDueDate) throws ParseException {
    String duedate = req.getParameter(StandardParameters.due);
    if (duedate == null) {
      // No 'duedate' parameter, keep the same
      return lastDueDate;
    }
    if (duedate.isEmpty()) {
      // Empty 'duedate' parameter, unset the due date
      return null;
    }
    return XLinkRule.parseDueDate(duedate);
  }

  // Missing keeps the inherited assignee, empty clears it, and anything else must be a numeric id
  // of an existing member. Otherwise an IllegalArgumentException is thrown and setTaskDetails
  // reports it.
  private @Nullable Member getAssignedtoMember(GeneratorRequest req, @Nullable Member lastAssignedtoMember, Database db) throws IllegalArgumentException, QueryFailedException {
    String assignedto = req.getParameter(StandardParameters.assignedto);
    if (assignedto == null) {
      // No 'assignedto' parameter, keep the same
      return lastAssignedtoMember;
    }
    if (assignedto.isEmpty()) {
      // Empty 'assignedto' parameter, unset the member
      return null;
    }
    long memberId = Long.parseLong(assignedto);
    // check that the id exists
    Member assignedtoMember = DatabaseQuery.getMemberById(db, memberId);
    if (assignedtoMember == null) {
      // no member with this id
      throw new IllegalArgumentException();
    }
    return assignedtoMember;
  }

}
