package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.URIException;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicate;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * The rules of XLinks: the edits, structures, versions, workflows, cross-references and comments
 * attached to URIs, the groups that see them and their archiving.
 *
 * <p>An archived XLink has its content role prefixed with "archive-".
 */
public final class XLinkRule {

  private static final String ARCHIVE_PREFIX = "archive-";

  /** The content role of document structures. */
  static final String STRUCTURE_ROLE = "Documentation-Structure";

  /** The content role of versions. */
  static final String RELEASE_ROLE = "Documentation-Release";

  /** DOCTYPE or ENTITY declarations, refused in XML content. */
  private static final Pattern DECLARATIONS = Pattern.compile("<!(DOCTYPE|ENTITY)", Pattern.CASE_INSENSITIVE);

  private XLinkRule() {
  }

  // Groups
  // ----------------------------------------------------------------------------------------------

  /**
   * @param xlink an XLink
   * @return the groups that see it
   */
  public static List<Group> getGroups(XLink xlink) {
    return new ArrayList<>(xlink.getGroupsCol());
  }

  /**
   * @param xlink an XLink
   * @param group a group
   * @return whether the group sees the XLink
   */
  public static boolean belongsToGroup(XLink xlink, @Nullable Group group) {
    return group != null && xlink.getGroupsCol().contains(group);
  }

  /**
   * @param db     the database
   * @param xlink  an XLink
   * @param groups groups that must see it too
   */
  public static void addGroups(Database db, XLink xlink, Collection<Group> groups) {
    Collection<Group> current = xlink.getGroupsCol();
    for (Group g : groups) {
      if (g != null && !current.contains(g)) xlink.addGroups(g);
    }
  }

  /**
   * @param db     the database
   * @param xlink  an XLink
   * @param groups groups that must see it too
   */
  public static void addGroups(Database db, XLink xlink, Set<Group> groups) {
    addGroups(db, xlink, (Collection<Group>) groups);
  }

  /**
   * @param db     the database
   * @param xlink  an XLink
   * @param names  names of groups that must see it too (unknown names are ignored)
   * @return whether the public group is one of them
   * @throws QueryFailedException if the query fails
   */
  public static boolean addGroups(Database db, XLink xlink, String[] names) throws QueryFailedException {
    List<Group> groups = GroupRule.getGroupsByNames(db, List.of(names));
    addGroups(db, xlink, groups);
    for (Group g : groups) {
      if (GroupRule.isPublicGroup(g.getName())) return true;
    }
    return false;
  }

  /**
   * @param db     the database
   * @param xlink  an XLink
   * @param groups the groups that see it from now on
   */
  public static void modifyGroups(Database db, XLink xlink, Collection<Group> groups) {
    for (Group g : new ArrayList<>(xlink.getGroupsCol())) {
      if (!groups.contains(g)) xlink.removeGroups(g);
    }
    addGroups(db, xlink, groups);
  }

  /**
   * Changes the groups of the comments of a URI whose locators match.
   *
   * @param db        the database
   * @param uri       the URI
   * @param group     the group whose comments change
   * @param groups    the names of the groups that see them from now on
   * @param predicate selects the comments
   * @return the IDs of the comments changed
   * @throws QueryFailedException if the query fails
   */
  public static List<Long> modifyGroupsByURI(Database db, URI uri, Group group, String[] groups, Predicate predicate)
      throws QueryFailedException {
    List<Group> newGroups = GroupRule.getGroupsByNames(db, List.of(groups));
    List<Long> changed = new ArrayList<>();
    for (Locator loc : uri.getLocatorsCol()) {
      Iterator<LocatorForXLink> it = loc.getXLinksForLocator(predicate);
      while (it.hasNext()) {
        XLink xl = it.next().getXLink();
        if (xl == null || !belongsToGroup(xl, group) || changed.contains(xl.getId())) continue;
        modifyGroups(db, xl, newGroups);
        for (XLink reply : xl.getRepliesCol()) modifyGroups(db, reply, newGroups);
        changed.add(xl.getId());
      }
    }
    return changed;
  }

  /**
   * @param xlink a cross-reference
   * @param group the group of the source document
   * @param db    the database
   * @return the groups that see the cross-reference: the edit groups of its source document
   * @throws QueryFailedException if the query fails
   */
  public static Collection<Group> getXRefGroups(XLink xlink, Group group, Database db) throws QueryFailedException {
    URI uri = xlink.getUri();
    if (uri == null) return new ArrayList<>(List.of(group));
    return new ArrayList<>(GroupRule.getEditGroups(db, group, uri));
  }

  // Archiving
  // ----------------------------------------------------------------------------------------------

  /**
   * @param xlink an XLink to archive
   */
  public static void archiveXLink(XLink xlink) {
    String role = xlink.getContentRole();
    if (role != null && !role.startsWith(ARCHIVE_PREFIX)) xlink.setContentRole(ARCHIVE_PREFIX + role);
  }

  /**
   * @param xlink an archived XLink
   */
  public static void unarchiveXLink(XLink xlink) {
    String role = xlink.getContentRole();
    if (role != null && role.startsWith(ARCHIVE_PREFIX)) xlink.setContentRole(role.substring(ARCHIVE_PREFIX.length()));
  }

  /**
   * Archives the cross-references of a group that point to a fragment that was removed.
   *
   * @param db       the database
   * @param uri      the target document
   * @param fragment the fragment removed
   * @param group    the group
   * @param date     when
   * @throws DatabaseException if the locator cannot be loaded
   */
  public static void archiveReverseXRefsForFragment(Database db, URI uri, String fragment, Group group, Date date)
      throws DatabaseException {
    Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);
    for (LocatorForXLink lfx : loc.getXLinksForLocatorCol()) {
      XLink xl = lfx.getXLink();
      if (xl == null || !"target".equals(lfx.getRole()) || xl.getContentRole() == null || !xl.getContentRole().startsWith("XRef")) continue;
      if (!belongsToGroup(xl, group)) continue;
      archiveXLink(xl);
      xl.setStatusChangedDate(date);
    }
  }

  /**
   * Points the root of the XLink's thread at its last reply.
   *
   * @param xlink a reply
   */
  public static void updateThreadEnd(XLink xlink) {
    XLink root = XLinks.getThreadRoot(xlink);
    root.setThreadEnd(xlink);
  }

  // Creation
  // ----------------------------------------------------------------------------------------------

  /**
   * Attaches an XLink to a fragment of a URI, and a reply to its thread.
   *
   * @param db       the database
   * @param xlink    the XLink
   * @param uri      the URI
   * @param fragment the fragment ID
   * @param replyToId the ID of the XLink it replies to, may be null: it joins that thread's root
   * @throws DatabaseException if it cannot be attached
   */
  public static void addXLink(Database db, XLink xlink, URI uri, String fragment, @Nullable Long replyToId) throws DatabaseException {
    xlink.setUri(uri);
    LocatorRule.addXLinkToLocator(db, xlink, uri, fragment, "fragment", xlink.getContentTitle(), null);
    if (replyToId != null) {
      XLink replyTo = DatabaseQuery.getXLinkById(db, replyToId);
      if (replyTo != null) XLinks.getThreadRoot(replyTo).addReplies(xlink);
    }
  }

  private static XLink newXLink(Database db, URI uri, @Nullable String fragment, String role, @Nullable String title,
      @Nullable Member author, @Nullable Date date, @Nullable Group group, String @Nullable [] labels, @Nullable String content,
      @Nullable String contentType) throws DatabaseException {
    XLink xl = XLink.create(db);
    xl.setContentRole(role);
    xl.setContentTitle(title);
    xl.setMember(author);
    xl.setDate(date == null ? new Date() : date);
    xl.setModifiedDate(xl.getDate());
    xl.setAccepted(Boolean.TRUE);
    xl.setUri(uri);
    if (labels != null) Labels.setLabels(xl, labels);
    if (content != null) {
      Content c = Content.create(db);
      c.setData(content);
      c.setType(contentType == null ? "text/plain" : contentType);
      c = c.insert(db);
      xl.addContents(c);
    }
    xl = xl.insert(db);
    if (group != null) xl.addGroups(group);
    if (fragment != null) LocatorRule.addXLinkToLocator(db, xl, uri, fragment, "fragment", title, null);
    return xl;
  }

  /**
   * Records an edit of a fragment.
   *
   * @param uri         the document
   * @param fragment    the fragment ID
   * @param title       the title of the edit
   * @param role        the content role ("Documentation", "Documentation-Original"...)
   * @param status      the status, null for a current edit
   * @param original    whether it records the original content
   * @param group       the edit group
   * @param properties  properties of the edit, may be null
   * @param labels      the labels
   * @param content     the content of the fragment
   * @param contentType its media type
   * @param date        when
   * @param author      who
   * @param db          the database
   * @return the edit
   * @throws DatabaseException if it cannot be created
   */
  public static XLink createEditXLink(URI uri, String fragment, String title, String role, @Nullable String status,
      boolean original, Group group, @Nullable Map<String, List<String>> properties, String @Nullable [] labels,
      @Nullable String content, @Nullable String contentType, @Nullable Date date, @Nullable Member author, Database db)
      throws DatabaseException {
    XLink xl = newXLink(db, uri, fragment, role, title, author, date, group, labels, content, contentType);
    xl.setStatus(status);
    if (properties != null && !properties.isEmpty()) xl.setProperties(ObjectProperties.toString(properties));
    return xl;
  }

  /**
   * Records an edit of a fragment, with who last modified it and changed its status.
   *
   * @param uri             the document
   * @param fragment        the fragment ID
   * @param title           the title of the edit
   * @param role            the content role
   * @param status          the status
   * @param original        whether it records the original content
   * @param group           the edit group
   * @param properties      properties of the edit, may be null
   * @param labels          the labels
   * @param content         the content of the fragment
   * @param contentType     its media type
   * @param author          who
   * @param modifiedBy      who last modified it, may be null
   * @param statusChangedBy who changed its status, may be null
   * @param modified        when it was last modified, may be null
   * @param date            when
   * @param db              the database
   * @return the edit
   * @throws DatabaseException if it cannot be created
   */
  public static XLink createEditXLink(URI uri, String fragment, String title, String role, @Nullable String status,
      boolean original, Group group, @Nullable Map<String, List<String>> properties, String @Nullable [] labels,
      @Nullable String content, @Nullable String contentType, @Nullable Member author, @Nullable Member modifiedBy,
      @Nullable Member statusChangedBy, @Nullable Date modified, @Nullable Date date, Database db) throws DatabaseException {
    XLink xl = createEditXLink(uri, fragment, title, role, status, original, group, properties, labels, content, contentType,
        date, author, db);
    if (modifiedBy != null) xl.setModifiedBy(modifiedBy);
    if (statusChangedBy != null) xl.setStatusChangedBy(statusChangedBy);
    if (modified != null) xl.setModifiedDate(modified);
    return xl;
  }

  /**
   * Records the structure of a document.
   *
   * @param uri       the document
   * @param group     the edit group
   * @param db        the database
   * @param structure the structure XML
   * @param author    who
   * @param date      when, null for now
   * @param title     the title of the change
   * @return the structure XLink
   * @throws DatabaseException if it cannot be created
   */
  public static XLink createStructureXLink(URI uri, Group group, Database db, String structure, @Nullable Member author,
      @Nullable Date date, String title) throws DatabaseException {
    return createStructureXLink(uri, group, db, structure, author, date, title, false);
  }

  /**
   * Records the structure of a document.
   *
   * @param uri       the document
   * @param group     the edit group
   * @param db        the database
   * @param structure the structure XML
   * @param author    who
   * @param date      when, null for now
   * @param title     the title of the change
   * @param statusNew whether the structure has the status "Documentation-New"
   * @return the structure XLink
   * @throws DatabaseException if it cannot be created
   */
  public static XLink createStructureXLink(URI uri, Group group, Database db, String structure, @Nullable Member author,
      @Nullable Date date, String title, boolean statusNew) throws DatabaseException {
    XLink xl = newXLink(db, uri, null, STRUCTURE_ROLE, title, author, date, group, null, structure, "application/xml");
    if (statusNew) xl.setStatus("Documentation-New");
    return xl;
  }

  /**
   * Records a cross-reference from a fragment of a document to a fragment of another.
   *
   * @param group          the group
   * @param contentrole    the content role ("XRef-...")
   * @param title          the title
   * @param author         who
   * @param labels         the labels
   * @param type           the type
   * @param reverseLink    whether the target links back
   * @param reverseTitle   the title of the link back
   * @param reverseType    the type of the link back
   * @param source         the source document
   * @param sourceFragment the source fragment
   * @param target         the target document
   * @param targetFragment the target fragment, null for the whole document
   * @param date           when
   * @param db             the database
   * @return the cross-reference
   * @throws DatabaseException if it cannot be created
   */
  public static XLink createXRefXLink(Group group, String contentrole, @Nullable String title, @Nullable Member author,
      String @Nullable [] labels, @Nullable String type, boolean reverseLink, @Nullable String reverseTitle,
      @Nullable String reverseType, URI source, String sourceFragment, URI target, @Nullable String targetFragment,
      @Nullable Date date, Database db) throws DatabaseException {
    XLink xl = newXLink(db, source, null, contentrole, title, author, date, group, labels, null, null);
    xl.setType(type);
    // the source end: its role says whether the target links back, labelled with the type and
    // titled with the reverse title (as XRef reads it)
    LocatorRule.addXLinkToLocator(db, xl, source, sourceFragment, reverseLink ? "xref-source-manual-link" : "xref-source",
        reverseTitle, type);
    Map<String, List<String>> props = new java.util.LinkedHashMap<>();
    props.put("reverselink", List.of(Boolean.toString(reverseLink)));
    if (reverseTitle != null) props.put("reversetitle", List.of(reverseTitle));
    if (reverseType != null) props.put("reversetype", List.of(reverseType));
    xl.setProperties(ObjectProperties.toString(props));
    LocatorRule.addXLinkToLocator(db, xl, target, targetFragment == null ? "default" : targetFragment, "target", title, reverseType);
    return xl;
  }

  /**
   * Creates a version of a document and notifies its group.
   *
   * @param db          the database
   * @param uri         the document
   * @param title       the version name
   * @param publication the publication XLink the version belongs to, may be null
   * @param member      who
   * @param date        when
   * @param labels      the labels
   * @param content     a description, may be null
   * @param group       the group
   * @param notify      how members are notified
   * @param async       whether emails are sent in the background
   * @return the version
   * @throws FoundationException if the name is missing or already used for the document
   * @throws EmailException      if the notification cannot be sent
   * @throws DatabaseException   if it cannot be created
   */
  public static XLink createVersionXLink(Database db, URI uri, String title, @Nullable XLink publication, Member member,
      Date date, String @Nullable [] labels, @Nullable String content, Group group, Notify notify, @Nullable Boolean async)
      throws FoundationException, EmailException, DatabaseException {
    if (title == null || title.isBlank()) throw new FoundationException("A version name is required.");
    if (getVersionXLink(db, uri, title, publication) != null) {
      throw new FoundationException("Version " + title + " already exists for this document.");
    }
    XLink xl = newXLink(db, uri, "default", RELEASE_ROLE, title, member, date, group, labels, content, "text/plain");
    if (publication != null) {
      XLinkForAttachedXLink link = XLinkForAttachedXLink.create(db);
      link.setXLink(xl);
      link.setAttachedXLink(publication);
      xl.addAttached(link.insert(db));
    }
    if (notify != Notify.SILENT && notify != Notify.UNKNOWN) {
      Emails.sendNewURI(db, member, "Version " + title + " of " + uri.getDisplayTitle(), content == null ? "" : content,
          RELEASE_ROLE, labels, Collections.singleton(uri), group, notify == Notify.ANNOUNCE, async != null && async);
    }
    return xl;
  }

  /**
   * @param db          the database
   * @param uri         the document
   * @param title       the name of the version
   * @param publication the publication it belongs to, null for any
   * @return the version of the document with this name, or null
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable XLink getVersionXLink(Database db, URI uri, String title, @Nullable XLink publication)
      throws QueryFailedException {
    for (XLink v : URIRule.getReleasesForURI(db, uri)) {
      if (title.equals(v.getContentTitle()) && (publication == null || attachedTo(v, publication))) return v;
    }
    return null;
  }

  private static boolean attachedTo(XLink xl, XLink publication) {
    for (XLinkForAttachedXLink a : xl.getAttachedCol()) {
      if (publication.equals(a.getAttachedXLink())) return true;
    }
    return false;
  }

  /**
   * Creates a workflow step of a document: a new workflow, or a reply to the current one.
   *
   * @param db          the database
   * @param uri         the document
   * @param member      who
   * @param date        when
   * @param status      the workflow status (required)
   * @param priority    the priority
   * @param assignToId  the ID of the member assigned, null for none
   * @param assignee    the member assigned, may be null
   * @param duedate     the due date (the epoch to clear it)
   * @param labels      the labels
   * @param content     the comment
   * @param contentType its media type
   * @param draft       whether the step is a draft
   * @param group       the group
   * @param reply       whether the step is added to the current workflow if there is one
   * @return the workflow step
   * @throws URIException      if the status is missing
   * @throws DatabaseException if it cannot be created
   */
  public static XLink createWorkflowXLink(Database db, URI uri, Member member, Date date, @Nullable String status,
      @Nullable String priority, @Nullable Long assignToId, @Nullable Member assignee, @Nullable Date duedate,
      String @Nullable [] labels, @Nullable String content, @Nullable String contentType, boolean draft, Group group,
      boolean reply) throws URIException, DatabaseException {
    if (status == null || status.isBlank()) throw new URIException("A workflow status is required.");
    XLink root = reply ? URIRule.getRootWorkflowForURI(db, uri) : null;
    XLink xl = newXLink(db, uri, root == null ? "default" : null, "Workflow", root == null ? uri.getDisplayTitle() : null,
        member, date, group, labels, content, contentType);
    xl.setStatus(draft ? status + "-Draft" : status);
    xl.setStatusChangedBy(member);
    xl.setStatusChangedDate(date);
    xl.setPriority(priority);
    Member assigned = assignee;
    if (assigned == null && assignToId != null) assigned = DatabaseQuery.getMemberById(db, assignToId);
    if (assigned != null) {
      xl.setAssignedTo(assigned);
      xl.setAssignedDate(date);
    } else if (root != null) {
      xl.setAssignedTo(root.getThreadEnd() == null ? root.getAssignedTo() : root.getThreadEnd().getAssignedTo());
    }
    if (duedate != null) xl.setDueDate(duedate.getTime() == 0 ? null : duedate);
    else if (root != null) {
      // a copy: the previous step's date is a second-class object owned by that step
      Date due = root.getThreadEnd() == null ? root.getDueDate() : root.getThreadEnd().getDueDate();
      xl.setDueDate(due == null ? null : new Date(due.getTime()));
    }
    if (root != null) {
      root.addReplies(xl);
      root.setThreadEnd(xl);
      addGroups(db, xl, root.getGroupsCol());
    }
    return xl;
  }

  /**
   * Notifies the groups of a workflow step.
   *
   * @param db     the database
   * @param tr     the transaction, committed first so that the step is stored
   * @param uri    the document
   * @param xlink  the workflow step
   * @param notify how members are notified
   * @param async  whether emails are sent in the background
   * @throws EmailException      if an email cannot be sent
   * @throws FoundationException if the workflow step is missing
   * @throws DatabaseException   if the transaction cannot be committed
   */
  public static void sendWorkflowNotification(Database db, @Nullable Transaction tr, URI uri, @Nullable XLink xlink,
      @Nullable Notify notify, @Nullable Boolean async) throws EmailException, FoundationException, DatabaseException {
    if (xlink == null) throw new FoundationException("No workflow to notify.");
    if (tr != null) tr.commitAndStart();
    if (notify == null || notify == Notify.SILENT || notify == Notify.UNKNOWN || XLinks.isDraft(xlink)) return;
    String subject = "Workflow " + xlink.getStatus() + ": " + uri.getDisplayTitle();
    for (Group g : getGroups(xlink)) {
      if (GroupRule.isPublicGroup(g.getName()) || GroupRule.isAdminGroup(g.getName())) continue;
      Emails.sendNewURI(db, xlink.getMember(), subject, contentOf(xlink), "Workflow", Labels.getLabels(xlink),
          Collections.singleton(uri), g, notify == Notify.ANNOUNCE, async != null && async);
    }
  }

  /**
   * @param xlink an XLink
   * @return the text of its first content, empty if none
   */
  static String contentOf(XLink xlink) {
    Iterator<Content> it = xlink.getContents();
    if (!it.hasNext()) return "";
    String data = it.next().getData();
    return data == null ? "" : data;
  }

  // Versions
  // ----------------------------------------------------------------------------------------------

  /**
   * @param db          the database
   * @param uri         the document
   * @param versionId   a version ID, used when the release name is null
   * @param release     a version name, "original" or "current"
   * @param publication the publication, may be null
   * @return the version ID, 0 for the original, null for the current content or if not found
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Long getValidRelease(Database db, URI uri, @Nullable Long versionId, @Nullable String release,
      @Nullable Publication publication) throws QueryFailedException {
    if (release == null && versionId == null) return null;
    if ("original".equals(release)) return 0L;
    if ("current".equals(release)) return null;
    for (XLink v : URIRule.getReleasesForURI(db, uri)) {
      if (release != null ? release.equals(v.getContentTitle()) : versionId.equals(v.getId())) return v.getId();
    }
    return null;
  }

  /**
   * @param db          the database
   * @param uri         the document
   * @param versionId   a version ID
   * @param publication the publication, may be null
   * @return the name of the version, null if it is not a version of the document
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable String getVersionName(Database db, URI uri, long versionId, @Nullable Publication publication)
      throws QueryFailedException {
    for (XLink v : URIRule.getReleasesForURI(db, uri)) {
      if (v.getId() != null && v.getId() == versionId) return v.getContentTitle();
    }
    return null;
  }

  // Content
  // ----------------------------------------------------------------------------------------------

  /**
   * @param date an ISO 8601 date ("2026-01-31") or date-time ("2026-01-31T10:00:00Z"); empty for none
   * @return the date (the epoch for an empty value, which clears a due date)
   * @throws ParseException if it is not ISO 8601
   */
  public static Date parseDueDate(String date) throws ParseException {
    String d = date.trim();
    if (d.isEmpty()) return new Date(0);
    try {
      if (d.length() == 10) return Date.from(LocalDate.parse(d).atStartOfDay(ZoneId.systemDefault()).toInstant());
      return Date.from(OffsetDateTime.parse(d).toInstant());
    } catch (DateTimeParseException ex) {
      throw new ParseException("Invalid ISO 8601 date: " + date, ex.getErrorIndex());
    }
  }

  /**
   * Checks the content of a comment or workflow for its media type.
   *
   * @param contentType the media type
   * @param content     the content, may be null
   * @return the content to store
   * @throws FoundationException if the content does not match its type
   */
  public static @Nullable String validateContent(@Nullable String contentType, @Nullable String content) throws FoundationException {
    if (content == null) return null;
    String type = contentType == null ? "text/plain" : contentType.split(";")[0].trim().toLowerCase();
    if (RuleUtils.isXMLMediaType(type)) {
      if (DECLARATIONS.matcher(content).find()) throw new FoundationException("DOCTYPE and ENTITY declarations are not allowed.");
      try {
        List<String> errors = XMLHelpers.validateWellFormednessReturnErrors(content);
        if (!errors.isEmpty()) throw new FoundationException("The content is not well-formed XML: " + String.join("; ", errors));
      } catch (SAXException | IOException ex) {
        throw new FoundationException("Unable to check the content: " + ex.getMessage(), ex);
      }
      return content;
    }
    if (type.startsWith("text/")) return content;
    throw new FoundationException("Unsupported content type: " + contentType);
  }
}
