package com.obvavik.uri;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.XLinks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class History implements UniversallyPrintable {

  private static final Logger LOGGER = LoggerFactory.getLogger(History.class);

  /**
   * A comparator of XLinks in chronological order;
   */
  private static final Comparator<XLink> CHRONOLOGICAL_XLINKS = Comparator.comparing(XLink::getDate);

  /**
   * Time window in milliseconds within which an upload and the following modification are merged
   * when printing.
   */
  private static final int ONE_MINUTE = 60000;

  /**
   * The uri
   */
  private final @Nullable URI uri;
  private final @Nullable String folder;
  private final @Nullable String documenttype;
  private final Group group;
  private final @Nullable Member author;
  private final @Nullable Date from;
  private final @Nullable Date to;
  private final @Nullable String label;

  private final @Nullable XLink pubxlink;

  private final Database database;

  /**
   * Requested event types in insertion order; filled with every type on first compute when left
   * empty.
   */
  private final List<HistoryEvent.EventType> eventTypes = new ArrayList<>();
  /**
   * Per-URI caches, filled on demand, so several events on the same URI share one query. Lists are
   * kept in chronological order for index lookups.
   */
  private final Map<URI, List<XLink>> modifications = new HashMap<>();
  private final Map<URI, List<XLink>> workflows = new HashMap<>();
  private final Map<URI, List<XLink>> versions = new HashMap<>();
  /**
   * Loaded discussions keyed by thread root id, so each thread is loaded once per history.
   */
  private final Map<Long, Discussion> discussions = new HashMap<>();

  /**
   * Stays null until computeEvents runs; print refuses to run before then.
   */
  private @Nullable List<HistoryEvent> events = null;
  private boolean hasMore = false;

  /**
   * Creates a new history for a given URI.
   *
   * @param u    The URI.
   * @param gp   The context group.
   * @param db   The database.
   */
  public History(URI u, Group gp, Database db) {
      this.uri = u;
      this.author = null;
      this.from = null;
      this.to = null;
      this.label = null;
      this.folder = null;
      this.documenttype = null;
      this.group = gp;
      this.pubxlink = null;
      this.database = db;
  }

  /**
   * Creates a new history for a given author.
   *
   * @param a       The author.
   * @param fd      The from date.
   * @param td      The to date.
   * @param l       The label.
   * @param f       The folder.
   * @param dt      The document type.
   * @param gp      The context group.
   * @param pub        The published location and time.
   * @param db      The database.
   */
  public History(Member a, Date fd, Date td, String l, String f, String dt, Group gp, XLink pub, Database db) {
    this.uri = null;
    this.author = a;
    this.from = fd;
    this.to = td;
    this.label = l;
    this.folder = f;
    this.documenttype = dt;
    this.group = gp;
    this.pubxlink = pub;
    this.database = db;
  }

  /**
   * Adds the specified type of xlink to this history.
   *
   * @param type The type.
   */
  public final void addEventType(HistoryEvent.@Nullable EventType type) {
    if (type != null)
      this.eventTypes.add(type);
  }

  /**
   * Computes the events to show.
   *
   * @param page     The page from which to load the events.
   * @param pagesize The number of items per page.
   * @throws QueryFailedException If thrown by a database query.
   */
  public final void computeEvents(int page, int pagesize) throws QueryFailedException {

    // An empty type list means every event type, and the list is filled in place so print reports
    // the full set later.
    if (this.eventTypes.isEmpty()) {
      Collections.addAll(this.eventTypes, HistoryEvent.EventType.values());
    }

    // Passes the URI id only when the history was built for a URI; author-based histories pass
    // null and filter on author, label, folder, type, dates and publication instead.
    List<XLink> xlinks = DatabaseQuery.getXLinksByURIHistory(this.database, page, pagesize, true, this.author, this.label, this.group,
        this.uri == null ? null : this.uri.getId(), this.folder, this.documenttype, typesAsStrings(), this.from,
        this.to, this.pubxlink);

    this.events = new ArrayList<>();
    // The extra last row seeds the chain without being shown, so the oldest shown event still has
    // a predecessor. With no rows, the chain starts at null.
    HistoryEvent previous = xlinks.isEmpty()? null : new HistoryEvent(xlinks.get(xlinks.size() - 1), null, null, null);
    // Walks the fetched xlinks from last to first so each event is built with the one created just
    // before it as its predecessor. Only the first pagesize entries are turned into events; any
    // extra row is used only to seed the predecessor and to set hasMore.
    for (int i = Math.min(pagesize, xlinks.size()) - 1; i >= 0; i--) {
      XLink xlink = xlinks.get(i);

      // Find one or more event based on xlinks
      HistoryEvent.EventType type = findType(xlink);
      if (type != null) {

        String fragment = findFragment(xlink);

        // Create the corresponding event
        HistoryEvent event = new HistoryEvent(xlink, fragment, type, previous);
        previous = event;

        // Only plain creation, upload and revert xlinks, with no type set, may be merged with the
        // modification that follows them. Their property changes then come from that modification,
        // not from findChanges.
        event.setCanBeMerged((type == HistoryEvent.EventType.CREATION
            || type == HistoryEvent.EventType.UPLOAD
            || type == HistoryEvent.EventType.REVERT)
            && xlink.getType() == null);

        // Find changes, if any
        findChanges(event);

        // Add to list of events if relevant
        if (type != HistoryEvent.EventType.MODIFICATION || event.hasChanges()) {
          if (type == HistoryEvent.EventType.VERSION) {
            // Is the version obsolete?
            Collection<XLinkForAttachedXLink> att = xlink.getAttached();
            // A version is hidden when its first attached xlink is archived. A version with no
            // attachments is always kept.
            if (att.isEmpty() || !XLinks.isArchived(att.iterator().next().getAttachedXLink()))
              this.events.add(event);
          } else
            this.events.add(event);
        }

        // A release with a status is typed as a workflow by findType, so it is added a second time
        // as a version event, chained after the workflow event.
        if ("Documentation-Release".equals(xlink.getContentRole()) && xlink.getStatus() != null) {
          // Add an additional event for this release xlink.
          HistoryEvent vevent = new HistoryEvent(xlink, fragment, HistoryEvent.EventType.VERSION, previous);
          previous = vevent;
          findChanges(vevent);
          this.events.add(vevent);

        }

      } else {
        LOGGER.warn("Found invalid xlink for URI history event: {}", xlink);
      }
    }

    // The query can return more than pagesize rows, so one row beyond the page shows that more
    // exist. For example, with pagesize 20 and 21 rows returned, 20 events are built and hasMore
    // is true.
    this.hasMore = xlinks.size() > pagesize;

    // Sorts by timestamp the events
    Collections.sort(this.events);

  }

  @Override
  public void print(OutputPrinter out) {
    // Printing before computeEvents would emit an empty or misleading history, so it fails fast.
    if (this.events == null)
      throw new IllegalStateException("Events have not been computed yet");

    out.startObject("history");
    if (this.hasMore) {
      out.field("limitreached", true);
    }

    // Events
    StringBuilder types = new StringBuilder();
    for (HistoryEvent.EventType type : this.eventTypes) {
      if (types.length() > 0)
        types.append(',');
      types.append(type);
    }
    out.field("events", types.toString());

    if (this.documenttype != null)
      out.field("documenttype", this.documenttype);
    if (this.folder != null)
      out.field("folder", this.folder);
    if (this.label != null)
      out.field("label", this.label);
    if (this.author != null)
      out.field("author", this.author.getId().longValue());
    if (this.from != null)
      out.field("from", ISO8601.DATETIME.format(this.from.getTime()));
    if (this.to != null)
      out.field("to", ISO8601.DATETIME.format(this.to.getTime()));

    // List of events
    out.startCollection("history", OutputPrinter.CollectionOption.JSON_ONLY);
    // The list is sorted before printing. The loop assumes the entry at i + 1 is the event just
    // before the current one, which is what sort order gives when the newest entries come first.
    for (int i = 0; i < this.events.size(); i++) {
      HistoryEvent event = this.events.get(i);
      HistoryEvent before = i + 1 < this.events.size()? this.events.get(i + 1) : null;

      // Special case: if the version was created then it's likely that it was modified the same time
      // in this case we merge these two events together
      // Also merge upload and modification within a minute
      if (before != null && before.getType() == HistoryEvent.EventType.MODIFICATION
            && event.canBeMerged() && (event.getType() == HistoryEvent.EventType.CREATION
                || (event.getType() == HistoryEvent.EventType.UPLOAD && (before.getXlink().getDate().getTime() - event.getXlink().getDate().getTime()) < ONE_MINUTE))) {

          // Advances i past the modification so it is not printed again after its changes are
          // copied into the creation or upload.
          HistoryEvent modif = this.events.get(++i);
          event.copyChanges(modif);

      }

      // For an author-based history each event needs its own URI; for a URI history the printer
      // gets null.
      event.print(out, this.database, this.group, this.uri != null ? null : findURI(event));
    }
    out.endCollection();

    out.endObject();
  }

  private List<String> typesAsStrings() {
    List<String> strings = new ArrayList<>(this.eventTypes.size());
    for (HistoryEvent.EventType type : this.eventTypes) {
      strings.add(type.toString());
    }
    return strings;
  }

  /**
   * Try to find a URI related to the event
   * @param event The event
   * @return The URI or null
   */
  private @Nullable URI findURI(HistoryEvent event) {

    // The URI passed to history constructor
    if (this.uri != null)
      return this.uri;

    // If the xlink has a URI set directly
    XLink xl = event.getXlink();
    if (xl.getUri() != null)
      return xl.getUri();

    // Just return the first relevant target we came across...
    XLink root = XLinks.getThreadRoot(xl);
    if (root.getUri() != null)
      return root.getUri();

    // The rule depends on the event type. Xref and image events take the source locator. All other
    // events take the first locator with no role outside the general servlet folder.
    for (LocatorForXLink lfx : root.getLocatorsForXLinkCol()) {
      if (event.getType() != HistoryEvent.EventType.XREF && event.getType() != HistoryEvent.EventType.IMAGE) {
        if (lfx.getRole() == null && !lfx.getLocator().getURI().getPath().contains("/servlet/com.obvavik.general/")) {
          return lfx.getLocator().getURI();
        }
      } else {
        // Locators with no role are skipped for xref or image threads.
        if (lfx.getRole() != null && lfx.getRole().startsWith("xref-source")) {
          return lfx.getLocator().getURI();
        }
      }
    }

    // No matching locator was found; callers must accept a null URI.
    LOGGER.debug("Found null URI for history event {}", event);
    return null;
  }

  /**
   * Get the fragment for the specified xlink and URI
   * @param xlink The xlink
   * @return The fragment
   */
  private @Nullable String findFragment(XLink xlink) {
    // An xlink that points at a URI directly has no fragment.
    if (xlink.getUri() != null) return null;

    boolean comment = "Comment".equals(xlink.getContentRole()) || "File Attachment".equals(xlink.getContentRole());

    String fragmentComment = null;
    String fragmentAttached = null;
    for (LocatorForXLink lfx : XLinks.getThreadRoot(xlink).getLocatorsForXLinkCol()) {
      // In a URI history, the fragment of the locator for that URI wins.
      if (this.uri != null) {
        if (lfx.getLocator().getURI().equals(this.uri))
          return lfx.getLocator().getFragment();
      } else {
        // Xref sources give the fragment at once; xref destinations are skipped.
        if (lfx.getRole() != null && lfx.getRole().startsWith("xref-source")) { // source
          return lfx.getLocator().getFragment();
        } else if (lfx.getRole() != null && lfx.getRole().startsWith("xref-")) { // destination
          continue;
        } else if (matchesConditions(lfx.getLocator().getURI())) {
          // For comments and attachments, locators with a role give the attached fragment and
          // locators with no role give the comment fragment. The comment fragment is preferred at
          // the end.
          if (comment) {
            if (lfx.getRole() != null) {
              fragmentAttached = lfx.getLocator().getFragment();
            } else {
              fragmentComment = lfx.getLocator().getFragment();
            }
          } else {
            return lfx.getLocator().getFragment();
          }
        }
      }
    }

    // Attached to a comment, then take the fragment id from the comment if it is available
    // NB: In which case would the fragmentComment be null?
    if (comment && fragmentComment != null) {
      return fragmentComment;
    } else {
      return fragmentAttached;
    }
  }

  /**
   * Finds changes if specified event can have some.
   *
   * @param event the event
   */
  private void findChanges(HistoryEvent event) {
    XLink xlink = event.getXlink();
    HistoryEvent.EventType type = event.getType();

    if (!type.canHaveChanges())
      return;

    // Gets the xlink just before this one on the same URI or thread, or null when this is the
    // first one.
    XLink previous = findPreviousEvent(event);

    // Mergeable creations, uploads and reverts take their property changes from the following modification
    if (type == HistoryEvent.EventType.MODIFICATION || type == HistoryEvent.EventType.MOVE
        || (!event.canBeMerged() && (type == HistoryEvent.EventType.UPLOAD || type == HistoryEvent.EventType.CREATION
            || type == HistoryEvent.EventType.REVERT))) {

      // When there is no previous xlink, every property is compared against null, so any property
      // present counts as a change.
      Map<String, List<String>> beforeProps = previous == null? null : ObjectProperties.toMap(previous.getProperties());
      Map<String, List<String>> nowProps = ObjectProperties.toMap(xlink.getProperties());

      String beforeArchived = getURIProperty(beforeProps, "archived");
      String nowArchived = getURIProperty(nowProps, "archived");
      if (hasChanged(beforeArchived, nowArchived)) {
        // Log a change
        event.addChange(HistoryEvent.ChangeType.ARCHIVED, beforeArchived, nowArchived);
      }

      String beforeDesc = getURIProperty(beforeProps, "description");
      String nowDesc = getURIProperty(nowProps, "description");
      if (hasChanged(beforeDesc, nowDesc)) {
        // Log a change
        event.addChange(HistoryEvent.ChangeType.DESCRIPTION, beforeDesc, nowDesc);
      }

      String beforeDoid = getURIProperty(beforeProps, "docid");
      String nowDocid = getURIProperty(nowProps, "docid");
      if (hasChanged(beforeDoid, nowDocid)) {
        // Log a change
        event.addChange(HistoryEvent.ChangeType.DOCID, beforeDoid, nowDocid);
      }

      String beforeLabels = getURIProperty(beforeProps, "label");
      String afterLabels = getURIProperty(nowProps, "label");
      if (hasChanged(beforeLabels, afterLabels)) {
        // Log a change
        event.addChange(HistoryEvent.ChangeType.LABELS, beforeLabels, afterLabels);
      }

      String beforeTitle = previous == null? null : previous.getContentTitle();
      if (hasChanged(beforeTitle, xlink.getContentTitle())) {
        // Log a change
        event.addChange(HistoryEvent.ChangeType.TITLE, beforeTitle, xlink.getContentTitle());
      }

      String beforePath = getURIProperty(beforeProps, "path");
      String nowPath = getURIProperty(nowProps, "path");
      // A path change is skipped when a previous xlink exists but had no path, so a path first
      // appearing on a later save is not reported as a move.
      if (hasChanged(beforePath, nowPath) && (previous == null || beforePath != null)) {
        // Log a change
        event.addChange(HistoryEvent.ChangeType.PATH, beforePath, nowPath);
      }

      String beforeHosturl = getURIProperty(beforeProps, "hosturl");
      String nowHosturl = getURIProperty(nowProps, "hosturl");
      if (hasChanged(beforeHosturl, nowHosturl)) {
        // Log a change
        event.addChange(HistoryEvent.ChangeType.HOSTURL, beforeHosturl, nowHosturl);
      }

    } else if (type == HistoryEvent.EventType.WORKFLOW || type == HistoryEvent.EventType.TASK) {
      // With no previous task state, every set field is reported as a change from nothing.
      if (previous == null) {
        if (xlink.getStatus() != null)
          event.addChange(HistoryEvent.ChangeType.STATUS, null, xlink.getStatus());
        if (xlink.getPriority() != null)
          event.addChange(HistoryEvent.ChangeType.PRIORITY, null, xlink.getPriority());
        if (xlink.getDueDate() != null)
          event.addChange(HistoryEvent.ChangeType.DUE, null, ISO8601.DATETIME.format(xlink.getDueDate().getTime()));
        if (xlink.getAssignedTo() != null)
          event.addChange(HistoryEvent.ChangeType.ASSIGNEDTO, null, xlink.getAssignedTo());
      } else {
        if (hasChanged(previous.getStatus(), xlink.getStatus()))
          event.addChange(HistoryEvent.ChangeType.STATUS, previous.getStatus(), xlink.getStatus());
        if (hasChanged(previous.getPriority(), xlink.getPriority()))
          event.addChange(HistoryEvent.ChangeType.PRIORITY, previous.getPriority(), xlink.getPriority());
        if (hasChanged(previous.getDueDate(), xlink.getDueDate()))
          event.addChange(HistoryEvent.ChangeType.DUE, previous.getDueDate() != null? ISO8601.DATETIME.format(previous.getDueDate().getTime()) : null, xlink.getDueDate() != null? ISO8601.DATETIME.format(xlink.getDueDate().getTime()) : null);
        if (hasChanged(previous.getAssignedTo(), xlink.getAssignedTo()))
          event.addChange(HistoryEvent.ChangeType.ASSIGNEDTO, previous.getAssignedTo(), xlink.getAssignedTo());
      }
    } else if (type == HistoryEvent.EventType.VERSION) {
      if (previous == null) {
        if (xlink.getContentTitle() != null)
          event.addChange(HistoryEvent.ChangeType.VERSION, null, xlink.getContentTitle());
      } else {
        if (hasChanged(previous.getContentTitle(), xlink.getContentTitle()))
          event.addChange(HistoryEvent.ChangeType.VERSION, previous.getContentTitle(), xlink.getContentTitle());
      }
    }

  }

  /**
   * Returns the event just before the specified one.
   *
   * @param event The event.
   *
   * @return The event just before the specified one.
   */
  private @Nullable XLink findPreviousEvent(HistoryEvent event) {

    // An author-based history resolves the URI per event.
    URI u = this.uri == null ? findURI(event) : this.uri;

    if (u != null) {

      // Modifications, moves, reverts and uploads share one per-URI list, so a revert's
      // predecessor may be a modification.
      if (event.getType() == HistoryEvent.EventType.MODIFICATION || event.getType() == HistoryEvent.EventType.MOVE || event.getType() == HistoryEvent.EventType.REVERT || event.getType() == HistoryEvent.EventType.UPLOAD) {
        preloadModifications(u);

        // The preload may fail and leave no entry in the cache; an empty list is then used. An
        // index of 0 or -1 means there is no predecessor.
        int index = this.modifications.getOrDefault(u, Collections.emptyList()).indexOf(event.getXlink());
        return index > 0 ? this.modifications.get(u).get(index - 1) : null;
      }
      if (event.getType() == HistoryEvent.EventType.WORKFLOW) {
        preloadWorkflows(u);

        int index = this.workflows.getOrDefault(u, Collections.emptyList()).indexOf(event.getXlink());
        return index > 0 ? this.workflows.get(u).get(index - 1) : null;
      }
      if (event.getType() == HistoryEvent.EventType.VERSION) {
        preloadVersions(u);

        int index = this.versions.getOrDefault(u, Collections.emptyList()).indexOf(event.getXlink());
        return index > 0 ? this.versions.get(u).get(index - 1) : null;
      }
    }

    // Tasks find their predecessor within their discussion rather than by URI.
    if (event.getType() == HistoryEvent.EventType.TASK) {
      Discussion discussion = preloadDiscussion(event.getXlink());
      if (discussion != null) {
        if (event.getXlink().getId().equals(discussion.getThreadID())) {
          // This is the thread root comment
          return null;
        } else {
          List<XLink> replies = discussion.getReplies();
          int index = replies == null? -1 : replies.indexOf(event.getXlink());

          // A reply that is first or not found falls back to the root comment as its predecessor.
          return index > 0 ? discussion.getReplies().get(index - 1) : discussion.getRootComment();
        }
      }
    }

    return null;
  }

  /**
   * Tries to identify the event type for a given XLink.
   *
   * If necessary, analyse the properties for details.
   *
   * @param xl the xlink
   *
   * @return the event type or <code>null</code> if the xlink should not be shown
   */
  private HistoryEvent.@Nullable EventType findType(XLink xl) {
    String contentrole =  xl.getContentRole();
    if (contentrole == null)
      return null;

    if ("File Upload".equals(contentrole))
      return HistoryEvent.EventType.UPLOAD;
    if ("File Creation".equals(contentrole))
      return HistoryEvent.EventType.CREATION;

    if ("uri-properties".equals(contentrole) && "upload".equals(xl.getType()))
      return HistoryEvent.EventType.UPLOAD;
    if ("uri-properties".equals(contentrole) && "revert".equals(xl.getType()))
      return HistoryEvent.EventType.REVERT;
    if ("uri-properties".equals(contentrole) && "creation".equals(xl.getType()))
      return HistoryEvent.EventType.CREATION;
    if ("uri-properties".equals(contentrole) && "move".equals(xl.getType()))
      return HistoryEvent.EventType.MOVE;
    if ("uri-properties".equals(contentrole))
      return HistoryEvent.EventType.MODIFICATION;


    if ("Documentation-Note".equals(contentrole))
      return HistoryEvent.EventType.NOTE;

    if ("Documentation-Structure".equals(contentrole))
      return HistoryEvent.EventType.STRUCTURE;

    // The workflow check runs before the version and release checks, so any xlink it matches is
    // typed as a workflow.
    if (XLinks.isWorkflow(xl))
      return HistoryEvent.EventType.WORKFLOW;

    if ("Documentation-Version".equals(contentrole))
      return HistoryEvent.EventType.VERSION;

    if ("Documentation-Release".equals(contentrole)) {
      if (xl.getStatus() != null) // The release is a workflow
        return HistoryEvent.EventType.WORKFLOW;
      else
        return HistoryEvent.EventType.VERSION;
    }

    // Originals are hidden from the timeline.
    if ("Documentation-Original".equals(contentrole))
      // return null so to not show in the history timeline
      return null;

    // Must come after the specific Documentation roles above, which this prefix would otherwise
    // catch.
    if (contentrole.startsWith("Documentation")) {
      if ("Documentation-Draft".equals(xl.getStatus())) {
        return HistoryEvent.EventType.DRAFT;
      }
      return HistoryEvent.EventType.EDIT;
    }

    if (contentrole.startsWith("XRef")) {
      // either it is a link to an image
      if (new XRef(xl).isImage())
        return HistoryEvent.EventType.IMAGE;
      // or a link
      return HistoryEvent.EventType.XREF;
    }

    if ("Comment".equals(contentrole) || "File Attachment".equals(contentrole)) {
      if (xl.getStatus() != null)
        return HistoryEvent.EventType.TASK;
      return HistoryEvent.EventType.COMMENT;
    }

    return null;
  }

  /**
   * Returns true if the URI matches the folder and document type specified when constructing the history.
   *
   * @param uri a potentially relevant URI
   *
   * @return <code>true</code> if the URI matches.
   */
  private boolean matchesConditions(URI uri) {

    String path = uri.getPath();

    // files under the general servlet folder are excluded
    if (path.contains("/servlet/com.obvavik.general/")) {
        return false;
    }

    // folder included?
    if (this.folder != null && !path.startsWith(this.folder))
      return false;

    // document type included?
    if (this.documenttype != null) {
      // Does it match the document type?
      if (!("psml-" + this.documenttype + "-").equals(uri.getBehavior()))
        return false;
    }

    return true;
  }

  /**
   * Returns the values for the specified property joined with commas.
   *
   * @param props    The properties to check.
   * @param property The property.
   *
   * @return The comma-separated values for the specified property or <code>null</code>.
   */
  private @Nullable String getURIProperty(@Nullable Map<String, List<String>> props, String property) {
    // Missing, absent or empty properties all give null, so hasChanged treats them as the same.
    if (props == null || !props.containsKey(property) || props.get(property).isEmpty()) return null;
    // Multi-valued properties are compared as their comma-joined form, so order matters, for
    // example "a,b" differs from "b,a".
    return String.join(",", props.get(property));
  }

  /**
   * Checks whether the value has changed.
   *
   * @param before the previous value
   * @param after the current value
   * @return <code>true</code> if so
   */
  private boolean hasChanged(@Nullable Object before, @Nullable Object after) {
    // Null-safe inequality: both null means no change, and exactly one null means a change.
    return (after != null && before == null) || (after == null && before != null) || (after != null && !before.equals(after));
  }

  /**
   * Load the discussion containing the specified task.
   * @param task The task xlink
   * @return The loaded or cached discussion
   */
  private Discussion preloadDiscussion(XLink task) {
    XLink root = XLinks.getThreadRoot(task);
    Discussion d = this.discussions.get(root.getId());
    if (d == null) {
      d = new Discussion(root, Collections.singleton(this.group.getName()));
      // Loads every comment in the thread, with no limit, so reply order can be used to find
      // predecessors.
      d.loadAllComments(this.database, -1);
      this.discussions.put(root.getId(), d);
    }
    return d;
  }

  /**
   * Load the modifications for the specified URI.
   *
   * @param u The URI
   */
  private void preloadModifications(@Nullable URI u) {
    if (u != null && !this.modifications.containsKey(u)) {
      try {
        // A failed query only logs and leaves no cache entry, so a later call retries.
        this.modifications.put(u, DatabaseQuery.getXLinksByURIModification(this.database, u.getId(), false));
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load modifications for {}", u.getId(), ex);
      }
    }
  }

  /**
   * Load the versions for the specified URI.
   *
   * @param u The URI
   */
  private void preloadVersions(@Nullable URI u) {
    if (u != null && !this.versions.containsKey(u)) {
      try {
        List<XLink> vs = URIRule.getReleasesForURI(this.database, u);
        // Sorted by date so index minus one gives the previous version.
        vs.sort(CHRONOLOGICAL_XLINKS);
        this.versions.put(u, vs);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load versions for {}", u.getId(), ex);
      }
    }
  }

  /**
   * Load the workflows for the specified URI.
   *
   * @param u The URI
   */
  private void preloadWorkflows(@Nullable URI u) {
    if (u != null && !this.workflows.containsKey(u)) {
      try {
        List<XLink> vs = URIRule.getWorkflowsForURI(this.database, u, null);
        vs.sort(CHRONOLOGICAL_XLINKS);
        this.workflows.put(u, vs);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load workflows for {}", u.getId(), ex);
      }
    }
  }

}
