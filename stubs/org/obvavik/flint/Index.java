/*
 * Stand-in for the flint indexing library: a Lucene index in a folder, written and searched
 * through Lucene 9.
 */
package org.obvavik.flint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.DelegatingAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.jspecify.annotations.Nullable;

/**
 * An index: a Lucene index in its own folder, with the name of the catalog of its fields.
 *
 * <p>The writer is opened on first use and kept open. Searchers see the changes made as soon as
 * they are next acquired (near real-time); the changes are kept on disk by {@link #commit()} (and
 * by {@link #close()}). The analyser of the index may change (see {@link #getAnalyzer()}): the
 * writer asks for it for each document.
 */
public abstract class Index {

  private final String id;

  private final Path location;

  private volatile String catalog;

  private @Nullable Directory directory;

  private @Nullable IndexWriter writer;

  private @Nullable SearcherManager searchers;

  /** Changes not seen by the searchers yet. */
  private volatile boolean unseen = false;

  /** Changes not committed yet. */
  private volatile boolean uncommitted = false;

  /**
   * @param id       the ID of the index
   * @param location the folder of the index
   * @param catalog  the name of the catalog of its fields
   */
  protected Index(String id, Path location, String catalog) {
    this.id = id;
    this.location = location;
    this.catalog = catalog;
  }

  /**
   * @return the ID of this index
   */
  public final String getIndexID() {
    return this.id;
  }

  /**
   * @return the name of the catalog of the fields of this index
   */
  public final String getCatalog() {
    return this.catalog;
  }

  /**
   * @param catalog the name of the catalog of the fields of this index, when it changes
   */
  protected final void setCatalog(String catalog) {
    this.catalog = catalog;
  }

  /**
   * @return the analyser of the text of this index
   */
  public abstract Analyzer getAnalyzer();

  /**
   * @return <code>true</code> if the index has been written to its folder
   */
  public final boolean exists() {
    if (this.writer != null) return true;
    try {
      return Files.isDirectory(this.location) && DirectoryReader.indexExists(directory());
    } catch (IOException ex) {
      return false;
    }
  }

  /**
   * Replaces the documents matching a term with new ones.
   *
   * @param id        the term identifying the documents to replace
   * @param documents the new documents (none to delete only)
   * @throws IndexException if the index cannot be written
   */
  public final synchronized void updateDocuments(Term id, Iterable<Document> documents) throws IndexException {
    try {
      IndexWriter w = writer();
      w.updateDocuments(id, documents);
      changed();
    } catch (IOException | RuntimeException ex) {
      throw new IndexException("Failed to update index " + this.id + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Deletes the documents matching a query.
   *
   * @param query the documents to delete
   * @throws IndexException if the index cannot be written
   */
  public final synchronized void deleteDocuments(Query query) throws IndexException {
    try {
      IndexWriter w = writer();
      w.deleteDocuments(query);
      changed();
    } catch (IOException | RuntimeException ex) {
      throw new IndexException("Failed to delete from index " + this.id + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Deletes all the documents of this index.
   *
   * @throws IndexException if the index cannot be written
   */
  public final synchronized void clear() throws IndexException {
    try {
      IndexWriter w = writer();
      w.deleteAll();
      changed();
    } catch (IOException | RuntimeException ex) {
      throw new IndexException("Failed to clear index " + this.id + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Acquires a searcher on the last commit; it must be given back with {@link #release(IndexSearcher)}.
   *
   * @return the searcher
   * @throws IndexException if the index cannot be read
   */
  public final IndexSearcher acquire() throws IndexException {
    try {
      SearcherManager s = searchers();
      if (this.unseen) {
        this.unseen = false;
        s.maybeRefreshBlocking();
      }
      return s.acquire();
    } catch (IOException | RuntimeException ex) {
      throw new IndexException("Failed to open index " + this.id + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * @param searcher a searcher acquired from this index
   */
  public final void release(IndexSearcher searcher) {
    SearcherManager s = this.searchers;
    if (s == null) return;
    try {
      s.release(searcher);
    } catch (IOException ex) {
      // a searcher that cannot be released has already been closed
    }
  }

  /**
   * @return the user data of the last commit (empty if none)
   */
  public final synchronized Map<String, String> getCommitData() {
    try {
      if (!exists()) return Map.of();
      try (DirectoryReader reader = DirectoryReader.open(directory())) {
        return reader.getIndexCommit().getUserData();
      }
    } catch (IOException ex) {
      return Map.of();
    }
  }

  /**
   * Sets user data on the index and commits.
   *
   * @param data the data to keep with the commit
   * @throws IndexException if the index cannot be written
   */
  public final synchronized void setCommitData(Map<String, String> data) throws IndexException {
    try {
      IndexWriter w = writer();
      w.setLiveCommitData(data.entrySet());
      commit(w);
    } catch (IOException | RuntimeException ex) {
      throw new IndexException("Failed to commit index " + this.id + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * @return the version of the last commit, which changes with each change of the index (0 if none)
   */
  public final long getVersion() {
    IndexWriter w = this.writer;
    if (w != null) return w.getMaxCompletedSequenceNumber();
    try {
      if (!exists()) return 0;
      try (DirectoryReader reader = DirectoryReader.open(directory())) {
        return reader.getVersion();
      }
    } catch (IOException ex) {
      return 0;
    }
  }

  /**
   * Closes the writer, the searchers and the folder of this index.
   */
  public final synchronized void close() {
    try {
      if (this.searchers != null) this.searchers.close();
      if (this.writer != null) this.writer.close();
      if (this.directory != null) this.directory.close();
    } catch (IOException ex) {
      // closing is best effort
    } finally {
      this.searchers = null;
      this.writer = null;
      this.directory = null;
    }
  }

  /**
   * Keeps the changes made so far on disk; does nothing if there are none.
   *
   * @throws IndexException if the index cannot be written
   */
  public final synchronized void commit() throws IndexException {
    IndexWriter w = this.writer;
    if (w == null || !this.uncommitted) return;
    try {
      commit(w);
    } catch (IOException | RuntimeException ex) {
      throw new IndexException("Failed to commit index " + this.id + ": " + ex.getMessage(), ex);
    }
  }

  private void changed() {
    this.unseen = true;
    this.uncommitted = true;
  }

  private void commit(IndexWriter w) throws IOException {
    w.commit();
    this.uncommitted = false;
    this.unseen = true;
  }

  private synchronized Directory directory() throws IOException {
    if (this.directory == null) {
      this.directory = FSDirectory.open(this.location);
    }
    return this.directory;
  }

  private synchronized IndexWriter writer() throws IOException {
    if (this.writer == null || !this.writer.isOpen()) {
      Files.createDirectories(this.location);
      IndexWriterConfig config = new IndexWriterConfig(new CurrentAnalyzer());
      config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
      this.writer = new IndexWriter(directory(), config);
    }
    return this.writer;
  }

  private synchronized SearcherManager searchers() throws IOException {
    if (this.searchers == null) {
      // Searchers follow the writer so that they see each commit.
      this.searchers = new SearcherManager(writer(), null);
    }
    return this.searchers;
  }

  /**
   * Hands each field to the analyser that the index has when the document is written.
   */
  private final class CurrentAnalyzer extends DelegatingAnalyzerWrapper {

    CurrentAnalyzer() {
      super(PER_FIELD_REUSE_STRATEGY);
    }

    @Override
    protected Analyzer getWrappedAnalyzer(String fieldName) {
      return getAnalyzer();
    }
  }

}
