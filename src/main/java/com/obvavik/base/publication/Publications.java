package com.obvavik.base.publication;

import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The rules of publications: a root document, its ID (unique on its host) and type, stored as a
 * {@link Publication} with an XLink of content role "Publication" to which the locators of the
 * documents in the publication are attached.
 */
public final class Publications {

  /** The content role of publication XLinks. */
  public static final String CONTENT_ROLE = "Publication";

  /**
   * matches() requires the whole string to match, so "a b" or a 101-character ID fails.
   */
  private static final Pattern VALID_ID = Pattern.compile("[A-Za-z0-9_.\\-]{1,100}");

  private static final Pattern VALID_TYPE = Pattern.compile("[A-Za-z0-9_\\-]{1,100}");

  private Publications() {
  }

  /**
   * @param id a publication ID
   * @return whether it is valid: 1 to 100 letters, digits, '_', '.' or '-'
   */
  public static boolean isValidPublicationID(@Nullable String id) {
    return id != null && VALID_ID.matcher(id).matches();
  }

  /**
   * @param type a publication type
   * @return whether it is valid: 1 to 100 letters, digits, '_' or '-'
   */
  public static boolean isValidPublicationType(@Nullable String type) {
    return type != null && VALID_TYPE.matcher(type).matches();
  }

  /**
   * A publication of one document, not stored, to number a document on its own.
   *
   * @param uri   the document
   * @param group its group
   * @return the publication
   */
  public static Publication blank(URI uri, Group group) {
    // Never inserted here. Publication ID "" and XLink ID -1 mark it as not stored.
    Publication pub = new Publication();
    pub.setPublicationId("");
    pub.setTitle(uri.getDisplayTitle());
    pub.setType("default");
    // -1 stands for a URI or group with no ID yet.
    pub.setRootURIId(uri.getId() == null ? -1 : uri.getId());
    pub.setXLinkId(-1);
    pub.setDefaultGroupId(group.getId() == null ? -1 : group.getId());
    pub.setRootModified(uri.getLastModified());
    // The host ID stays unset when the URI has no stored host.
    if (uri.getHost() != null && uri.getHost().getId() != null) pub.setHostId(uri.getHost().getId());
    return pub;
  }

  /**
   * Makes a document the root of a publication. A publication of the same ID on the same host
   * with another root is deleted first.
   *
   * @param db     the database
   * @param member the member making it
   * @param id     the publication ID
   * @param uri    the root document
   * @param group  the default group
   * @param type   the publication type
   * @return the publication
   * @throws DatabaseException if it cannot be stored
   */
  public static Publication create(Database db, @Nullable Member member, String id, URI uri, @Nullable Group group, String type)
      throws DatabaseException {
    Publication other = DatabaseQuery.getPublicationByPublicationIDHost(db, id, uri.getHost());
    // Only a publication with the same ID, on the same host and with a different root, is deleted.
    // One with the same root is kept, as is any when the URI has no ID.
    if (other != null && uri.getId() != null && other.getRootURIId() != uri.getId()) delete(db, other);
    Date now = new Date();
    // The XLink is inserted first because the publication stores its ID.
    XLink xl = XLink.create(db);
    xl.setContentRole(CONTENT_ROLE);
    xl.setContentTitle(id);
    xl.setType(type);
    xl.setMember(member);
    xl.setDate(now);
    xl.setUri(uri);
    if (group != null) xl.addGroups(group);
    xl = xl.insert(db);
    Publication pub = Publication.create(db);
    pub.setPublicationId(id);
    pub.setTitle(uri.getDisplayTitle());
    pub.setType(type);
    if (uri.getHost() != null && uri.getHost().getId() != null) pub.setHostId(uri.getHost().getId());
    pub.setRootURIId(uri.getId() == null ? -1 : uri.getId());
    pub.setXLinkId(xl.getId() == null ? -1 : xl.getId());
    pub.setDefaultGroupId(group == null || group.getId() == null ? -1 : group.getId());
    // The same date as the XLink.
    pub.setRootModified(now);
    pub = pub.insert(db);
    // the root document is in its publication from the start (its "default" locator)
    com.obvavik.base.rule.LocatorRule.getLocatorByURIFragment(db, uri, "default").addPublications(xl);
    // Queues the root, so UpdateThread builds the TOC, which attaches the documents the root
    // embeds or transcludes.
    updateURI(uri);
    return pub;
  }

  /**
   * Changes the ID and type of a publication.
   *
   * @param db   the database
   * @param pub  the publication
   * @param id   the new ID
   * @param type the new type
   * @return the publication
   * @throws URIException      if another publication of the host has that ID
   * @throws DatabaseException if it cannot be stored
   */
  public static Publication edit(Database db, Publication pub, String id, String type) throws URIException, DatabaseException {
    // Uniqueness is checked only when the ID changes. Another publication with that ID and the
    // same root is not a conflict.
    if (!id.equals(pub.getPublicationId())) {
      Publication other = DatabaseQuery.getPublicationByPublicationIDHost(db, id, pub.getHostId());
      if (other != null && other.getRootURIId() != pub.getRootURIId())
        throw new URIException("A publication with ID " + id + " already exists");
    }
    pub.setPublicationId(id);
    pub.setType(type);
    pub.setRootModified(new Date());
    // The XLink's title and type follow the publication.
    XLink xl = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    if (xl != null) {
      xl.setContentTitle(id);
      xl.setType(type);
    }
    // The type selects the configuration that numbers the TOC, so the cached TOC is dropped.
    PublicationManager.singleton().clearCachedTOC(pub);
    return pub;
  }

  /**
   * Deletes a publication: its locators leave it, its XLink is archived.
   *
   * @param db  the database
   * @param pub the publication
   * @return the documents that were in it
   * @throws DatabaseException if it cannot be deleted
   */
  public static Collection<URI> delete(Database db, Publication pub) throws DatabaseException {
    List<URI> uris = new ArrayList<>();
    XLink xl = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    if (xl != null) {
      // Collected while the locators still hold the publication.
      uris.addAll(DatabaseQuery.getURIsForPublication(db, xl));
      for (Locator loc : DatabaseQuery.getLocatorsForPublication(db, xl)) loc.removePublications(xl);
      // The XLink is kept with another content role rather than deleted.
      xl.setContentRole("archive-" + CONTENT_ROLE);
    }
    PublicationManager.singleton().clearCachedTOC(pub);
    pub.delete(db);
    return uris;
  }

  /**
   * Deletes a publication and its XLink from the database.
   *
   * @param db  the database
   * @param pub the publication
   * @throws DatabaseException if it cannot be deleted
   */
  public static void deletePermanently(Database db, Publication pub) throws DatabaseException {
    XLink xl = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    // Read before delete changes its role and detaches its locators.
    delete(db, pub);
    if (xl != null) xl.delete(db);
  }

  /**
   * @param db    the database
   * @param id    a publication ID
   * @param group a group
   * @return the publication of that ID whose default group is the group, or whose root is in it
   * @throws DatabaseException if it cannot be read
   */
  public static @Nullable Publication getPublicationByPublicationIDGroup(Database db, @Nullable String id, Group group) throws DatabaseException {
    if (id == null) return null;
    // Looked up without a host. Only the publication returned here is checked against the group.
    Publication pub = DatabaseQuery.getPublicationByPublicationNoHost(db, id);
    if (pub == null) return null;
    // Accepted when its default group is the group. Otherwise it is accepted only when the root
    // document is in the group.
    if (group.getId() != null && pub.getDefaultGroupId() == group.getId()) return pub;
    return DatabaseQuery.getGroupsByURIIdCol(db, pub.getRootURIId()).contains(group) ? pub : null;
  }

  /**
   * @param db      the database
   * @param id      a publication ID
   * @param anyHost whether a publication of any host is accepted (otherwise of the URI's host)
   * @param uri     a document
   * @return the publication of that ID holding the document, or null
   * @throws DatabaseException if it cannot be read
   */
  public static @Nullable Publication findValidURIPublication(Database db, @Nullable String id, boolean anyHost, URI uri) throws DatabaseException {
    if (id == null) return null;
    for (Publication pub : DatabaseQuery.getPublicationsByURI(db, uri.getId())) {
      if (!id.equals(pub.getPublicationId())) continue;
      // A URI with no stored host accepts a publication of any host.
      if (anyHost || uri.getHost() == null || uri.getHost().getId() == null || pub.getHostId() == uri.getHost().getId()) return pub;
    }
    return null;
  }

  /**
   * @param db      the database
   * @param id      a publication ID
   * @param version a version name
   * @param uri     a document
   * @param group   its group
   * @return the publication of that ID holding the document when a version other than the
   *         current one is asked for, else null
   * @throws DatabaseException if it cannot be read
   */
  public static @Nullable Publication findValidURIVersionPublication(Database db, @Nullable String id, @Nullable String version,
      URI uri, Group group) throws DatabaseException {
    // The current content, or a missing ID, gives null. Publications of any host are accepted.
    if (id == null || id.isEmpty() || version == null || version.isEmpty() || "current".equals(version)) return null;
    return findValidURIPublication(db, id, true, uri);
  }

  /**
   * @param db          the database
   * @param uri         a document
   * @param userdetails the member's memberships
   * @return the publications holding the document that the member can see
   * @throws DatabaseException if they cannot be read
   */
  public static List<Publication> getAncestorPublications(Database db, URI uri, UserDetails userdetails) throws QueryFailedException {
    List<Publication> visible = new ArrayList<>();
    boolean admin = MemberRule.isAdministrator(userdetails.flags());
    for (Publication pub : DatabaseQuery.getPublicationsByURI(db, uri.getId())) {
      Group group = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
      // Administrators see all. Publications without a default group, or whose group is "public",
      // are visible to everyone. Otherwise membership is a key of flags() equal to the group name.
      if (admin || group == null || userdetails.flags().containsKey(group.getName()) || "public".equals(group.getName()))
        visible.add(pub);
    }
    return visible;
  }

  /**
   * @param db          the database
   * @param uri         a document
   * @param userdetails the member's memberships
   * @param group       the group
   * @param version     a version name, if any
   * @param id          the publication ID asked for, if any
   * @return the publication asked for, else the first publication holding the document that the
   *         member can see, else a publication of the document alone
   * @throws DatabaseException if it cannot be read
   */
  public static Publication getDefaultPublication(Database db, URI uri, UserDetails userdetails, Group group,
      @Nullable String version, @Nullable String id) throws DatabaseException {
    if (id != null) {
      Publication pub = findValidURIPublication(db, id, true, uri);
      if (pub != null) return pub;
    }
    List<Publication> pubs = getAncestorPublications(db, uri, userdetails);
    // The first visible publication in query order, or a blank one, so the result is never null.
    return pubs.isEmpty() ? blank(uri, group) : pubs.getFirst();
  }

  /**
   * @param db          the database
   * @param uri         a document
   * @param publication the publication
   * @param version     a version name, if any
   * @param position    the default position
   * @param positionStr the position asked for, if any
   * @return the position asked for if it is a number from 1, else the default
   */
  public static int getDefaultPosition(Database db, URI uri, @Nullable Publication publication, @Nullable String version,
      int position, @Nullable String positionStr) {
    if (positionStr != null) {
      try {
        // Trimmed, so " 3 " gives 3. "0", negatives and non-numbers give the default.
        int p = Integer.parseInt(positionStr.trim());
        if (p >= 1) return p;
      } catch (NumberFormatException ex) {
        // default position
      }
    }
    return position;
  }

  /**
   * Queues the publications holding a document for update.
   *
   * @param uri the document that changed
   */
  public static void updateURI(URI uri) {
    if (uri.getId() != null) updateURI(uri.getId());
  }

  /**
   * Queues the publications holding a document for update.
   *
   * @param uriid the ID of the document that changed
   */
  public static void updateURI(@Nullable Long uriid) {
    // Null IDs are ignored. The queue keeps each ID once.
    if (uriid != null) UpdateQueue.singleton().add(uriid);
  }

  /**
   * @param pub the publication
   * @param out where to write it, as a complete "publication" object
   * @throws IOException if it cannot be written
   */
  public static void print(Publication pub, UniversalPrinter out) throws IOException {
    print(pub, out, true);
  }

  /**
   * @param pub   the publication
   * @param out   where to write it
   * @param close whether to end the "publication" object (otherwise the caller ends it)
   * @throws IOException if it cannot be written
   */
  public static void print(Publication pub, UniversalPrinter out, boolean close) throws IOException {
    out.startObject("publication");
    // A null ID prints as "" and a null type as "default", the type the manager also uses.
    out.field("id", pub.getPublicationId() == null ? "" : pub.getPublicationId());
    if (pub.getTitle() != null) out.field("title", pub.getTitle());
    out.field("type", pub.getType() == null ? "default" : pub.getType());
    out.field("rooturiid", pub.getRootURIId());
    out.field("defaultgroupid", pub.getDefaultGroupId());
    if (pub.getRootModified() != null) out.field("rootmodified", ISO8601.DATETIME.format(pub.getRootModified().getTime()));
    if (close) out.endObject();
    // Flushed even when the object is left open.
    out.flush();
  }
}
