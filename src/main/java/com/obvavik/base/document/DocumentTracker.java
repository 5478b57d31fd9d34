package com.obvavik.base.document;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.obvavik.psml.diff.PSMLDiffer;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Tracks the changes of a whole document between two releases (or the original file, or the
 * current content): the newer document is written with the text added in {@code <ins>} and the
 * text removed in {@code <del>}.
 */
public final class DocumentTracker {

  /** The most tag and word events compared. */
  private static final int MAX_EVENTS = 200000;

  private final URI uri;

  private final Group group;

  private final Database db;

  private final boolean original;

  private long compareId = -1;

  private long versionId = -1;

  /**
   * @param uri         the document
   * @param group       the group whose edits apply
   * @param db          the database
   * @param transaction the current transaction (reads only)
   * @param original    whether to compare with the original file rather than a release
   */
  public DocumentTracker(URI uri, Group group, Database db, Transaction transaction, boolean original) {
    this.uri = uri;
    this.group = group;
    this.db = db;
    this.original = original;
  }

  /**
   * @param compareid the release to compare from; negative for the original file
   * @param versionid the release to compare to; negative for the current content
   */
  public void setLimitIds(long compareid, long versionid) {
    this.compareId = compareid;
    this.versionId = versionid;
  }

  /**
   * @param xml where to write the tracked document
   * @throws DatabaseException if the edits cannot be read
   * @throws IOException       if the content cannot be compared or written
   * @throws URIException      if a version of the document cannot be resolved
   */
  public void track(XMLWriter xml) throws DatabaseException, IOException, URIException {
    // Fail before any lookup, since both versions are resolved by this ID.
    if (this.uri.getId() == null) throw new URIException("The URI has no ID");
    String newer = content(this.versionId);
    // The original flag takes precedence over compareId. A negative compareId also falls back to
    // the original file, so the -1 default compares from the original.
    String older = this.original || this.compareId < 0 ? originalContent() : content(this.compareId);
    StringWriter out = new StringWriter();
    // The newer content is passed first and the older second. The class contract puts added text
    // in ins and removed text in del, so this order must match the differ's.
    new PSMLDiffer(MAX_EVENTS).diff(new StringReader(newer), new StringReader(older), out);
    xml.writeXML(out.toString());
  }

  private String content(long release) throws URIException {
    DocumentContentResolver resolver = new DocumentContentResolver(this.uri.getId(), this.group.getName());
    resolver.setPSMLFormat(true);
    // A negative release leaves the release unset, so the default -1 resolves the current content.
    if (release >= 0) resolver.setReleaseId(release);
    return resolver.getDocument(this.db);
  }

  /** The document before any edit: its content as of its creation. */
  private String originalContent() throws URIException {
    DocumentContentResolver resolver = new DocumentContentResolver(this.uri.getId(), this.group.getName());
    resolver.setPSMLFormat(true);
    // The release is cleared explicitly so that only the original flag selects the version.
    resolver.setReleaseId(null);
    resolver.setOriginal(true);
    return resolver.getDocument(this.db);
  }
}
