package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicate;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.load.edits.Fragment;
import com.obvavik.load.edits.PSMLFragmentMediatorHandler;
import com.obvavik.url.DefaultURLCreator;
import com.obvavik.ws.ChannelManager;
import com.obvavik.xref.XRefs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.md.MarkdownParser;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.schematron.SchematronException;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Records an edit (or the deletion) of one fragment of a URI by a member in a group.
 *
 * <p>The content is checked (well-formed, a single fragment or the metadata properties, the PSML
 * Schematron rules), its ID and type are set, the cross-references it holds are created and those
 * it no longer holds archived, then the edit is stored as an XLink holding the content. The
 * previous edit of the fragment gets the status "Documentation-Old" so that the last edit is the
 * current content; the original content of the fragment is kept as a "Documentation-Original"
 * edit before its first edit. Drafts ("Documentation-Draft" status) leave the current content and
 * the cross-references as they are.
 *
 * <p>Nothing is committed here: the caller owns the transaction.
 */
public final class FragmentEditor {

  /**
   * The outcome of an edit or deletion.
   */
  public enum Status {
    /** The edit was recorded (messages may still report unresolved cross-references). */
    OK,
    /** The content is the same as the current content: nothing was recorded. */
    NOT_MODIFIED,
    /** The content is not well-formed or breaks the PSML rules. */
    VALIDATION_ERROR,
    /** The cross-references could not be recorded. */
    XREF_ERROR,
    /** Anything else went wrong. */
    UNKNOWN_ERROR
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(FragmentEditor.class);

  private static final String PSML_MEDIA_TYPE = "application/vnd.obvavik.psml+xml";

  private static final String METADATA_FRAGMENT = "default";

  private static final String EDIT_ROLE = "Documentation";

  private static final String HIDDEN_ROLE = "Documentation-Hidden";

  private static final String ORIGINAL_ROLE = "Documentation-Original";

  private static final String NOTE_ROLE = "Documentation-Note";

  private static final String OLD_STATUS = "Documentation-Old";

  private static final String DRAFT_STATUS = "Documentation-Draft";

  private static final String ORIGINAL_TITLE = "Document Original";

  private static final String EDIT_TITLE = "Fragment Edit";

  private static final String DELETE_TITLE = "Fragment Delete";

  /** Successive edits of a fragment by the same member within this time are aggregated. */
  private static final long AGGREGATION_WINDOW = 5 * 60 * 1000L;

  /** How long the creation of the URI of an external link may take. */
  private static final int URL_CREATION_TIMEOUT = 15000;

  private final URI uri;

  private final String fragment;

  private final Member author;

  private final Group group;

  private boolean draft = false;

  private boolean htmlTransform = false;

  private boolean markdown = false;

  private @Nullable String noteContent = null;

  private String noteTitle = PSML.DEFAULT_EDIT_NOTE_TITLE;

  private String @Nullable [] noteLabels = null;

  private Status status = Status.OK;

  private final List<String> errors = new ArrayList<>();

  private @Nullable XLink createdEdit = null;

  private Collection<Group> editGroups;

  private Collection<Group> uriGroups = Collections.emptyList();

  /**
   * @param uri      the URI whose fragment is edited
   * @param fragment the ID of the fragment ("default" for the metadata)
   * @param author   the member making the edit
   * @param group    the group the edit is made in (the edit group of the URI)
   */
  public FragmentEditor(URI uri, String fragment, Member author, Group group) {
    this.uri = uri;
    this.fragment = fragment;
    this.author = author;
    this.group = group;
    this.editGroups = List.of(group);
  }

  /**
   * @param draft whether the edit is a draft of the author, which leaves the current content as is
   */
  public void setDraft(boolean draft) {
    this.draft = draft;
  }

  /**
   * @param transform whether HTML elements in the content are turned into their PSML equivalents
   */
  public void setHTMLTransform(boolean transform) {
    this.htmlTransform = transform;
  }

  /**
   * @param markdown whether the content is Markdown, to turn into a PSML fragment
   */
  public void setMarkdown(boolean markdown) {
    this.markdown = markdown;
  }

  /**
   * Sets the note attached to the edit.
   *
   * @param content the text of the note, null for no note
   * @param title   its title
   * @param labels  its labels, may be null
   */
  public void setNotes(@Nullable String content, @Nullable String title, String @Nullable [] labels) {
    this.noteContent = content;
    this.noteTitle = title == null || title.isEmpty() ? PSML.DEFAULT_EDIT_NOTE_TITLE : title;
    this.noteLabels = labels;
  }

  /**
   * @return the outcome of the last edit or deletion
   */
  public Status getStatus() {
    return this.status;
  }

  /**
   * @return the error messages, and the warnings about unresolved cross-references
   */
  public List<String> getErrors() {
    return this.errors;
  }

  /**
   * @return the edit XLink recorded (or updated when aggregated), null if none
   */
  public @Nullable XLink getCreatedEdit() {
    return this.createdEdit;
  }

  /**
   * @return the groups that see the edits of the URI, the edit group first
   */
  public Collection<Group> getEditGroups() {
    return this.editGroups;
  }

  /**
   * @return the groups of the URI, to notify the change to (none for external URIs)
   */
  public Collection<Group> getURIGroups() {
    return this.uriGroups;
  }

  /**
   * Records new content for the fragment.
   *
   * @param db           the database
   * @param content      the new content: a fragment element, the metadata properties, or Markdown
   * @param contentType  the media type of the content ("application/vnd.obvavik.psml+xml", or the
   *                     type of the content of a media fragment)
   * @param fragmentType the type to give the fragment, null to keep the one in the content
   * @param labels       the labels of the edit, null to keep those of the current edit
   * @param aggregate    whether the edit may be merged into the author's last edit of the fragment
   *
   * @throws DatabaseException if the database cannot be read or written
   * @throws IOException       if the content cannot be read
   */
  public void edit(Database db, @Nullable String content, String contentType, @Nullable String fragmentType,
      String @Nullable [] labels, boolean aggregate) throws DatabaseException, IOException {
    reset(db);
    if (content == null || content.isBlank()) {
      fail(Status.VALIDATION_ERROR, "No content for fragment " + this.fragment);
      return;
    }

    // Turn Markdown and HTML into PSML
    String psml = content;
    if (this.markdown) psml = markdownToPSML(psml);
    if (this.htmlTransform) {
      try {
        psml = transformHTML(psml);
      } catch (FoundationException ex) {
        fail(Status.VALIDATION_ERROR, "The content is not well-formed: " + ex.getMessage());
        return;
      }
    }

    // Set the fragment ID and type, strip a media fragment
    StringWriter out = new StringWriter();
    IncomingContentHandler incoming = new IncomingContentHandler(out, this.fragment, fragmentType);
    try {
      XMLHelpers.parse(toStream(psml), incoming);
    } catch (FoundationException ex) {
      fail(Status.VALIDATION_ERROR, "The content is not well-formed: " + ex.getMessage());
      return;
    }
    String root = incoming.getRootElement();
    boolean media = incoming.wasMediaFragmentStripped();
    boolean metadata = incoming.isMetadata();
    if (root == null || !(media || metadata || PSMLContentUtils.isFragmentElement(root))) {
      fail(Status.VALIDATION_ERROR, "The content must be a fragment, not " + (root == null ? "empty" : root));
      return;
    }
    if (metadata != METADATA_FRAGMENT.equals(this.fragment)) {
      fail(Status.VALIDATION_ERROR, metadata ? "Only the fragment " + METADATA_FRAGMENT + " holds the properties"
          : "The fragment " + METADATA_FRAGMENT + " must hold the properties");
      return;
    }
    String data = out.toString();
    String type = PSML_MEDIA_TYPE;
    if (media) {
      type = incoming.getLoadedMediaType() != null ? incoming.getLoadedMediaType()
          : PSML_MEDIA_TYPE.equals(contentType) ? "text/plain" : contentType;
    } else if (!metadata) {
      if (!validate(data)) return;
    }

    // The edit it replaces, recording the original content before the first edit
    Locator loc = LocatorRule.getLocatorByURIFragment(db, this.uri, this.fragment);
    XLink current = currentEdit(db);
    if (current == null) {
      try {
        current = ensureOriginalEdit(originalDate(), db);
      } catch (FoundationException ex) {
        fail(Status.UNKNOWN_ERROR, "Unable to read the original content of fragment " + this.fragment + ": " + ex.getMessage());
        return;
      }
    }
    XLink ownDraft = this.draft ? ownDraft(db, loc) : null;
    XLink compareTo = ownDraft != null ? ownDraft : current;
    String[] newLabels = labels != null ? labels : compareTo != null ? Labels.getLabels(compareTo) : new String[0];
    if (compareTo != null && !HIDDEN_ROLE.equals(compareTo.getContentRole()) && sameContent(db, compareTo, data, type)
        && !Labels.labelsAreDifferent(newLabels, Labels.getLabels(compareTo))) {
      this.status = Status.NOT_MODIFIED;
      return;
    }

    Date now = new Date();
    if (PSML_MEDIA_TYPE.equals(type) && !this.draft) {
      data = handleXRefs(db, loc, data, now);
      if (this.status != Status.OK) return;
    }

    // Record the edit
    XLink edit;
    if (ownDraft != null) {
      edit = ownDraft;
      replaceContent(db, edit, data, type, newLabels, now);
    } else if (!this.draft && aggregate && canAggregate(current, now, db)) {
      edit = current;
      replaceContent(db, edit, data, type, newLabels, now);
    } else {
      if (current != null && !this.draft) archive(current);
      edit = XLinkRule.createEditXLink(this.uri, this.fragment, EDIT_TITLE, EDIT_ROLE, this.draft ? DRAFT_STATUS : null,
          false, this.group, null, newLabels, data, type, now, this.author, db);
    }
    this.createdEdit = edit;
    addNote(db, edit, now);
    // subscribers of the URI's live editing channel see the edit
    ChannelManager.get().publishFragmentEvent(this.uri.getId(), this.fragment, this.author, edit, "edit");
  }

  /**
   * Records the deletion of the fragment: a "Documentation-Hidden" edit (an edit with empty
   * properties for the metadata), with its cross-references and those pointing to it archived.
   *
   * @param db the database
   *
   * @throws DatabaseException if the database cannot be read or written
   */
  public void delete(Database db) throws DatabaseException {
    reset(db);
    Locator loc = LocatorRule.getLocatorByURIFragment(db, this.uri, this.fragment);
    XLink current = currentEdit(db);
    if (current == null) {
      try {
        current = ensureOriginalEdit(originalDate(), db);
      } catch (FoundationException ex) {
        fail(Status.UNKNOWN_ERROR, "Unable to read the original content of fragment " + this.fragment + ": " + ex.getMessage());
        return;
      }
    }
    if (current != null && HIDDEN_ROLE.equals(current.getContentRole()) && !this.draft) {
      fail(Status.NOT_MODIFIED, "The fragment " + this.fragment + " is already deleted");
      return;
    }
    Date now = new Date();
    boolean metadata = METADATA_FRAGMENT.equals(this.fragment);
    if (!this.draft) {
      if (current != null) archive(current);
      archiveXRefs(db, loc, Collections.emptyList(), now);
      if (!metadata) XLinkRule.archiveReverseXRefsForFragment(db, this.uri, this.fragment, this.group, now);
    }
    XLink edit = metadata
        ? XLinkRule.createEditXLink(this.uri, this.fragment, DELETE_TITLE, EDIT_ROLE, this.draft ? DRAFT_STATUS : null, false,
            this.group, null, null, "<properties/>", PSML_MEDIA_TYPE, now, this.author, db)
        : XLinkRule.createEditXLink(this.uri, this.fragment, DELETE_TITLE, HIDDEN_ROLE, this.draft ? DRAFT_STATUS : null, false,
            this.group, null, null, "Content Deleted", "text/plain", now, this.author, db);
    this.createdEdit = edit;
    addNote(db, edit, now);
  }

  /**
   * Makes sure that the fragment has an edit: when it has none yet, its original content (from the
   * document, or the URI's metadata) is recorded as a "Documentation-Original" edit by the original
   * author of the URI.
   *
   * @param date the date of the original edit, usually when the URI was created
   * @param db   the database
   *
   * @return the current edit of the fragment, or the original edit created; null if the fragment
   *         has no edit and no original content
   *
   * @throws FoundationException if the original content cannot be read
   * @throws DatabaseException   if the database cannot be read or written
   */
  public @Nullable XLink ensureOriginalEdit(Date date, Database db) throws FoundationException, DatabaseException {
    XLink current = currentEdit(db);
    if (current != null) return current;
    DocumentContentResolver resolver = new DocumentContentResolver(this.uri.getId(), this.group.getName());
    resolver.setPSMLFormat(true);
    resolver.setFragment(this.fragment);
    String original;
    try (InputStream in = resolver.getContent(db)) {
      original = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("^\\s*<\\?xml.*?\\?>", "").trim();
    } catch (URIException ex) {
      // not in the document
      LOGGER.debug("No original content for fragment {} of URI {}: {}", this.fragment, this.uri.getId(), ex.getMessage());
      return null;
    } catch (IOException ex) {
      throw new FoundationException("Unable to read the content of URI " + this.uri.getId() + ": " + ex.getMessage(), ex);
    }
    // an empty element is no content (a fragment only named by the structure)
    if (original.isEmpty() || original.matches("(?s)<[^<>]*/>")) return null;
    return XLinkRule.createEditXLink(this.uri, this.fragment, ORIGINAL_TITLE, ORIGINAL_ROLE, null, true, this.group, null,
        null, original, PSML_MEDIA_TYPE, URIRule.getOriginalAuthor(this.uri, db), null, null, null, date, db);
  }

  // Private helpers
  // ----------------------------------------------------------------------------------------------

  private void reset(Database db) throws DatabaseException {
    this.status = Status.OK;
    this.errors.clear();
    this.createdEdit = null;
    this.editGroups = GroupRule.getEditGroups(db, this.group, this.uri);
    this.uriGroups = this.uri.isExternal() ? Collections.emptyList() : DatabaseQuery.getGroupsByURIIdCol(db, this.uri.getId());
  }

  private void fail(Status s, String message) {
    this.status = s;
    this.errors.add(message);
  }

  private Date originalDate() {
    return this.uri.getDateCreated() == null ? new Date() : this.uri.getDateCreated();
  }

  /** The last edit of the fragment that is not a draft, null if none. */
  private @Nullable XLink currentEdit(Database db) throws DatabaseException {
    return DatabaseQuery.getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(db, this.uri, this.group,
        this.fragment, false, true, true, null, null, null);
  }

  /** The author's draft of the fragment, null if none. */
  private @Nullable XLink ownDraft(Database db, Locator loc) throws DatabaseException {
    Iterator<XLink> drafts = DatabaseQuery.getXLinksByDraftGroupLocatorMember(db, this.group.getId(), loc.getId(),
        this.author.getId(), false);
    while (drafts.hasNext()) {
      XLink d = drafts.next();
      if (d.getMember() != null && Objects.equals(d.getMember().getId(), this.author.getId())) return d;
    }
    return null;
  }

  /** Whether the new content can be merged into the current edit: not once a version holds it. */
  private boolean canAggregate(@Nullable XLink current, Date now, Database db) throws DatabaseException {
    if (current == null || !EDIT_ROLE.equals(current.getContentRole()) || current.getStatus() != null) return false;
    if (current.getMember() == null || !Objects.equals(current.getMember().getId(), this.author.getId())) return false;
    Date last = current.getModifiedDate() != null ? current.getModifiedDate() : current.getDate();
    if (last == null || now.getTime() - last.getTime() >= AGGREGATION_WINDOW) return false;
    for (XLink version : URIRule.getReleasesForURI(db, this.uri)) {
      if (version.getDate() != null && !version.getDate().before(last)) return false;
    }
    return true;
  }

  private void archive(XLink edit) {
    edit.setStatus(OLD_STATUS);
    if (ORIGINAL_TITLE.equals(edit.getContentTitle())) edit.setDate(originalDate());
  }

  /** Replaces the content and labels of an edit (aggregated edit or the author's draft). */
  private void replaceContent(Database db, XLink edit, String data, String type, String[] labels, Date now)
      throws DatabaseException {
    Iterator<Content> contents = edit.getContents();
    Content content;
    if (contents.hasNext()) {
      content = contents.next();
    } else {
      content = Content.create(db).insert(db);
      edit.addContents(content);
    }
    content.setData(data);
    content.setType(type);
    Labels.setLabels(edit, labels);
    // dated now, so that an edit clash with this content is detected
    edit.setDate(now);
    edit.setModifiedDate(now);
    edit.setModifiedBy(this.author);
  }

  /** Attaches the note, if any, to the edit. */
  private void addNote(Database db, XLink edit, Date date) throws DatabaseException {
    if (this.noteContent == null) return;
    XLink note = XLink.create(db);
    note.setContentRole(NOTE_ROLE);
    note.setContentTitle(this.noteTitle);
    note.setAccepted(Boolean.TRUE);
    note.setModeratorOnly(Boolean.FALSE);
    note.setMember(this.author);
    note.setDate(date);
    Labels.setLabels(note, this.noteLabels);
    XLinkRule.addGroups(db, note, this.editGroups);
    Content cont = Content.create(db);
    cont.setType("text/plain");
    cont.setData(this.noteContent);
    note.addContents(cont);
    note = note.insert(db);
    edit.addReplies(note);
  }

  /** Checks the fragment against the PSML Schematron; sets the status when it fails. */
  private boolean validate(String psml) {
    try {
      String messages = PSML.validateWithSchematron(new StringReader(psml));
      if (messages == null) return true;
      this.status = Status.VALIDATION_ERROR;
      for (String m : messages.split("\n")) {
        if (!m.isBlank()) this.errors.add(m);
      }
      if (this.errors.isEmpty()) this.errors.add("The fragment is not valid PSML");
      return false;
    } catch (SchematronException ex) {
      LOGGER.error("Unable to validate fragment {} of URI {}", this.fragment, this.uri.getId(), ex);
      fail(Status.UNKNOWN_ERROR, "Unable to validate the fragment: " + ex.getMessage());
      return false;
    }
  }

  /** Whether the edit holds the same content, compared as the upload mediation compares fragments. */
  private boolean sameContent(Database db, XLink edit, String data, String type) {
    Iterator<Content> contents = edit.getContents();
    if (!contents.hasNext()) return false;
    Content content = contents.next();
    String oldType = content.getType() == null ? PSML_MEDIA_TYPE : content.getType();
    String oldData = content.getData() == null ? "" : content.getData();
    if (!oldType.equals(type)) return false;
    if (!PSML_MEDIA_TYPE.equals(type)) return oldData.equals(data);
    String o = comparison(db, oldData);
    String n = comparison(db, data);
    return o != null && o.equals(n);
  }

  /** The content of the fragment as compared, null if it cannot be read. */
  private @Nullable String comparison(Database db, String psml) {
    PSMLFragmentMediatorHandler handler = new PSMLFragmentMediatorHandler(this.uri, db, null, null);
    try {
      handler.parse(toStream(psml));
    } catch (SAXException | IOException ex) {
      return null;
    }
    Fragment f = handler.getFragment(this.fragment);
    if (f == null || f.getComparisonContents() == null) return psml.trim();
    return f.getComparisonContents().toString().trim();
  }

  /**
   * Resolves the cross-references of the fragment, archives those of the current content that it
   * no longer holds and creates the new ones.
   *
   * @return the content to store, with the cross-references resolved
   */
  private String handleXRefs(Database db, Locator loc, String psml, Date now) throws DatabaseException {
    UserDetails userdetails = new UserDetailsManager().get(db, this.author.getId(), false);
    boolean uriOwner = PermissionManager.check(this.author.getId(), userdetails, db, new Permissions(), new EditAllURLsCheck());
    DefaultURLCreator creator = new DefaultURLCreator(this.author, uriOwner);
    creator.setTimeout(URL_CREATION_TIMEOUT);
    PSMLFragmentMediatorHandler handler = new PSMLFragmentMediatorHandler(this.uri, db, creator, null);
    try {
      handler.parse(toStream(psml));
    } catch (SAXException | IOException ex) {
      fail(Status.VALIDATION_ERROR, "Unable to read the fragment: " + ex.getMessage());
      return psml;
    }
    this.errors.addAll(handler.getErrors());
    this.errors.addAll(handler.getWarnings());
    Fragment frag = handler.getFragment(this.fragment);
    if (frag == null) return psml;
    List<XRef> xrefs = new ArrayList<>(frag.getXRefs());

    // keep the live cross-references that the content still holds, archive the others
    List<XRef> toCreate = archiveXRefs(db, loc, xrefs, now);
    for (XRef xref : toCreate) {
      if (xref.getUriid() == null) continue; // unresolved, reported as a warning
      URI target = xref.getTargetURI() != null ? xref.getTargetURI() : DatabaseQuery.getURIById(db, xref.getUriid());
      if (target == null) {
        this.errors.add("No URI with ID " + xref.getUriid() + " for a cross-reference");
        continue;
      }
      try {
        XLink xl = XLinkRule.createXRefXLink(this.group, XRefs.toContentRole(xref.getDisplay()), xref.getTitle(),
            this.author, xref.getLabels(), xref.getType(), xref.getReverseLink(), xref.getReverseTitle(),
            xref.getReverseType(), this.uri, this.fragment, target, xref.getTargetFragment(), now, db);
        if (xref.getLevel() != null) ObjectProperties.setXLinkProperty(xl, "level", List.of(xref.getLevel()));
        if (xref.getConfig() != null) ObjectProperties.setXLinkProperty(xl, "config", List.of(xref.getConfig()));
        xref.setXLink(xl);
        if (xref.getReverseLink()) target.setLastModified(now);
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to create cross-reference from fragment {} of URI {}", this.fragment, this.uri.getId(), ex);
        fail(Status.XREF_ERROR, "Failed to create a cross-reference to URI " + target.getId() + ": " + ex.getMessage());
        return psml;
      }
    }
    // computed now, so that the new cross-references carry their ID
    return frag.getContents().toString();
  }

  /**
   * Archives the live cross-references from the fragment that match none of the given ones.
   *
   * @param xrefs the cross-references of the new content; those already recorded get their XLink
   * @return the cross-references that are not recorded yet
   */
  private List<XRef> archiveXRefs(Database db, Locator loc, List<XRef> xrefs, Date now) {
    List<XRef> remaining = new ArrayList<>(xrefs);
    Predicate pred = Predicates.predicateXLinkForLocatorByGroupStatusContentRoleLike(db, this.group.getId(), OLD_STATUS, false,
        new String[] { "XRef%" });
    Iterator<LocatorForXLink> lfxs = loc.getXLinksForLocator(pred);
    List<LocatorForXLink> toArchive = new ArrayList<>();
    while (lfxs.hasNext()) {
      LocatorForXLink lfx = lfxs.next();
      XLink xl = lfx.getXLink();
      // only the source end of a cross-reference from this fragment
      if (xl == null || "target".equals(lfx.getRole()) || lfx.getRole() != null && lfx.getRole().startsWith("xref-target")) continue;
      if (!isFromThisURI(xl)) continue;
      XRef found = null;
      String key = storedKey(lfx);
      for (XRef x : remaining) {
        if (key.equals(key(x))) {
          found = x;
          break;
        }
      }
      if (found != null) {
        remaining.remove(found);
        found.setXLink(xl);
      } else {
        toArchive.add(lfx);
      }
    }
    for (LocatorForXLink lfx : toArchive) {
      XLink xl = lfx.getXLink();
      xl.setStatus(OLD_STATUS);
      xl.setStatusChangedDate(now);
      URI target = target(lfx);
      if (target != null && ("xref-source-manual-link".equals(lfx.getRole()) || "xref-source-link".equals(lfx.getRole()))) {
        target.setLastModified(now);
      }
    }
    return remaining;
  }

  private boolean isFromThisURI(XLink xl) {
    return xl.getUri() == null || Objects.equals(xl.getUri().getId(), this.uri.getId());
  }

  /** The other end of a cross-reference: the first end that is not its source. */
  private static @Nullable LocatorForXLink targetEnd(LocatorForXLink source) {
    Iterator<LocatorForXLink> ends = source.getXLink().getLocatorsForXLink();
    while (ends.hasNext()) {
      LocatorForXLink end = ends.next();
      if (!end.equals(source) && (end.getRole() == null || !end.getRole().startsWith("xref-source")) && end.getLocator() != null) {
        return end;
      }
    }
    return null;
  }

  private static @Nullable URI target(LocatorForXLink source) {
    LocatorForXLink end = targetEnd(source);
    return end == null ? null : end.getLocator().getURI();
  }

  /** What identifies a recorded cross-reference, read from its XLink as the upload mediation does. */
  private static String storedKey(LocatorForXLink source) {
    XLink xl = source.getXLink();
    LocatorForXLink end = targetEnd(source);
    String role = xl.getContentRole();
    String display = role != null && role.startsWith("XRef-") ? role.substring(5) : null;
    boolean reverse = "xref-source-link".equals(source.getRole()) || "xref-source-manual-link".equals(source.getRole());
    Map<String, List<String>> props = ObjectProperties.toMap(xl.getProperties());
    Locator target = end == null ? null : end.getLocator();
    return String.join("\u0000",
        String.valueOf(target == null || target.getURI() == null ? null : target.getURI().getId()),
        String.valueOf(target == null ? null : target.getFragment()),
        String.valueOf(display),
        String.valueOf(end == null ? null : end.getTitle()),
        String.valueOf(source.getLabel()),
        Boolean.toString(reverse),
        String.valueOf(reverse ? source.getTitle() : null),
        String.valueOf(reverse && end != null ? end.getLabel() : null),
        Labels.labelsToCommaSeparated(Labels.getLabels(xl)),
        String.valueOf(first(props.get("level"))),
        String.valueOf(first(props.get("config"))));
  }

  /** What identifies a cross-reference of the content, as {@link #storedKey(LocatorForXLink)}. */
  private static String key(XRef x) {
    boolean reverse = x.getReverseLink();
    return String.join("\u0000",
        String.valueOf(x.getUriid()),
        String.valueOf(x.getTargetFragment()),
        String.valueOf(x.getDisplay() == null || x.getDisplay().isEmpty() ? null : x.getDisplay()),
        String.valueOf(x.getTitle()),
        String.valueOf(x.getType()),
        Boolean.toString(reverse),
        String.valueOf(reverse ? x.getReverseTitle() : null),
        String.valueOf(reverse ? x.getReverseType() : null),
        Labels.labelsToCommaSeparated(x.getLabels()),
        String.valueOf(x.getLevel()),
        String.valueOf(x.getConfig()));
  }

  private static @Nullable String first(@Nullable List<String> values) {
    return values == null || values.isEmpty() ? null : values.getFirst();
  }

  private static InputStream toStream(String xml) {
    return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
  }

  /** Turns Markdown into a PSML fragment holding its blocks. */
  private static String markdownToPSML(String md) throws IOException {
    PSMLElement document = new MarkdownParser().parse(new StringReader(md));
    PSMLElement fragment = findFragment(document);
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    if (fragment == null) {
      xml.emptyElement("fragment");
    } else {
      fragment.toXML(xml);
    }
    xml.flush();
    return xml.toString();
  }

  private static @Nullable PSMLElement findFragment(PSMLElement element) {
    if ("fragment".equals(element.getName())) return element;
    for (Object child : element.getChildren()) {
      if (child instanceof PSMLElement e) {
        PSMLElement found = findFragment(e);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Replaces the HTML elements of the content by PSML elements. */
  private static String transformHTML(String content) throws FoundationException {
    StringWriter out = new StringWriter();
    HTMLToPSMLHandler handler = new HTMLToPSMLHandler(out);
    XMLHelpers.parse(toStream(content), handler);
    try {
      handler.flush();
    } catch (IOException ex) {
      throw new FoundationException("Unable to write the content: " + ex.getMessage(), ex);
    }
    return out.toString();
  }

  /**
   * Copies PSML content, turning the HTML elements in it (as pasted from a web page or written by
   * an HTML editor) into their PSML equivalents. HTML elements without one are unwrapped, and
   * those that hold no content ("script", "style", "head"...) are dropped with their content.
   */
  private static final class HTMLToPSMLHandler extends DefaultHandler {

    /** HTML element name to PSML element name. */
    private static final Map<String, String> ELEMENTS = Map.ofEntries(
        Map.entry("p", "para"), Map.entry("b", "bold"), Map.entry("strong", "bold"), Map.entry("i", "italic"),
        Map.entry("em", "italic"), Map.entry("u", "underline"), Map.entry("ins", "underline"), Map.entry("code", "monospace"),
        Map.entry("tt", "monospace"), Map.entry("kbd", "monospace"), Map.entry("pre", "preformat"),
        Map.entry("ul", "list"), Map.entry("ol", "nlist"), Map.entry("li", "item"), Map.entry("tr", "row"),
        Map.entry("td", "cell"), Map.entry("th", "hcell"), Map.entry("blockquote", "block"), Map.entry("a", "link"),
        Map.entry("img", "image"), Map.entry("h1", "heading"), Map.entry("h2", "heading"), Map.entry("h3", "heading"),
        Map.entry("h4", "heading"), Map.entry("h5", "heading"), Map.entry("h6", "heading"));

    /** HTML elements dropped with their content. */
    private static final List<String> DROPPED = List.of("script", "style", "head", "title", "meta", "link", "hr", "noscript");

    /** HTML elements replaced by their content. */
    private static final List<String> UNWRAPPED = List.of("html", "body", "div", "span", "font", "thead", "tbody", "tfoot",
        "section", "article", "header", "footer", "main", "nav", "small", "big", "mark", "abbr", "s", "strike", "del");

    /** For each open element, whether it was written (and must be closed). */
    private final List<Boolean> written = new ArrayList<>();

    private final XMLWriter xml;

    /** The depth inside elements dropped with their content. */
    private int dropped = 0;

    /** The depth inside a media fragment. */
    private int media = 0;

    HTMLToPSMLHandler(StringWriter out) {
      this.xml = new XMLWriterNSImpl(out);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
      this.xml.setPrefixMapping(uri, prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      String name = localName.isEmpty() ? qName : localName;
      boolean html = "http://www.w3.org/1999/xhtml".equals(uri) || uri.isEmpty();
      String lower = name.toLowerCase();
      try {
        if (this.dropped == 0 && (this.media > 0 || PSMLContentUtils.isMediaFragmentElement(name))) {
          // the content of a media fragment is not PSML: copied as is
          this.media++;
          this.xml.openElement(uri.isEmpty() ? null : uri, name, true);
          for (int i = 0; i < atts.getLength(); i++) {
            String auri = atts.getURI(i);
            this.xml.attribute(auri == null || auri.isEmpty() ? null : auri, atts.getLocalName(i), atts.getValue(i));
          }
          this.written.add(Boolean.TRUE);
        } else if (this.dropped > 0 || html && DROPPED.contains(lower) && !("link".equals(name) && atts.getValue("href") != null && !"stylesheet".equals(atts.getValue("rel")))) {
          this.dropped++;
          this.written.add(Boolean.FALSE);
        } else if (html && UNWRAPPED.contains(lower)) {
          this.written.add(Boolean.FALSE);
        } else if (html && ELEMENTS.containsKey(lower)) {
          String psml = ELEMENTS.get(lower);
          this.xml.openElement(psml, true);
          if ("heading".equals(psml)) this.xml.attribute("level", lower.substring(1));
          if ("link".equals(psml) && atts.getValue("href") != null) this.xml.attribute("href", atts.getValue("href"));
          if ("image".equals(psml)) {
            if (atts.getValue("src") != null) this.xml.attribute("src", atts.getValue("src"));
            if (atts.getValue("alt") != null) this.xml.attribute("alt", atts.getValue("alt"));
          }
          this.written.add(Boolean.TRUE);
        } else {
          // PSML (or HTML that has the same name in PSML, like "table" or "br"): copied
          this.xml.openElement(uri.isEmpty() || html && "http://www.w3.org/1999/xhtml".equals(uri) ? null : uri, name, true);
          for (int i = 0; i < atts.getLength(); i++) {
            String auri = atts.getURI(i);
            if (html && ("class".equals(atts.getLocalName(i)) || "style".equals(atts.getLocalName(i)))) continue;
            this.xml.attribute(auri == null || auri.isEmpty() ? null : auri, atts.getLocalName(i), atts.getValue(i));
          }
          this.written.add(Boolean.TRUE);
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to write element " + name, ex);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      boolean wasWritten = this.written.removeLast();
      if (this.dropped > 0) {
        this.dropped--;
        return;
      }
      if (this.media > 0) this.media--;
      if (wasWritten) {
        try {
          this.xml.closeElement();
        } catch (IOException ex) {
          throw new SAXException("Failed to close element " + localName, ex);
        }
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (this.dropped > 0) return;
      try {
        this.xml.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }

    void flush() throws IOException {
      this.xml.flush();
    }
  }
}
