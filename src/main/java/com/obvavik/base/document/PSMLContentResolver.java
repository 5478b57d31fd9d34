package com.obvavik.base.document;

import com.obvavik.db.Database;
import com.obvavik.db.model.URI;

import java.io.InputStream;

import org.jspecify.annotations.Nullable;

/**
 * Resolves the whole current PSML content of a document in a group.
 */
public final class PSMLContentResolver {

  private final Database db;

  private final URI uri;

  /**
   * May be null; it is passed to the resolver as is.
   */
  private final @Nullable String group;

  /**
   * @param db    the database
   * @param uri   the document
   * @param group the group whose edits apply
   */
  public PSMLContentResolver(Database db, URI uri, @Nullable String group) {
    this.db = db;
    this.uri = uri;
    this.group = group;
  }

  /**
   * @return the PSML of the document
   * @throws URIException if it cannot be resolved
   */
  public InputStream getContent() throws URIException {
    // Fail before resolving, since the resolver needs the document ID.
    if (this.uri.getId() == null) throw new URIException("The URI has no ID");
    DocumentContentResolver resolver = new DocumentContentResolver(this.uri.getId(), this.group);
    // The same PSML format that the trackers compare.
    resolver.setPSMLFormat(true);
    return resolver.getContent(this.db);
  }
}
