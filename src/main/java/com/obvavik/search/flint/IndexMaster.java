package com.obvavik.search.flint;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.Medias;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;
import com.obvavik.search.GroupIndexingThread;
import com.obvavik.search.queries.ObvaVikQuery;
import com.obvavik.search.utils.IndexingThreadBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.indexing.IndexBatch;
import org.obvavik.flint.indexing.IndexJob;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchResults;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps the indexes of the groups and of the help, and runs the indexing jobs that callers queue,
 * one at a time, on a thread of its own.
 *
 * <p>Indexes are folders of "WEB-INF/state/index" in the web application: one per group, named
 * after the group ID, and "help". A group's index holds its documents and folders (kind "uri"),
 * its comments and tasks (kind "xlink") and the external URLs that it uses (kind "url").
 */
public final class IndexMaster {

  private static final Logger LOGGER = LoggerFactory.getLogger(IndexMaster.class);

  /** The kinds of content, as in the field {@link GroupIndex#KIND_FIELD}. */
  static final String URI = "uri", URL = "url", XLINK = "xlink", HELP = "help", ALL = "all";

  /** The number of jobs and the time (ms) after which changes are committed during a long run of jobs. */
  private static final int COMMIT_JOBS = 1000;
  /**
   * During a long run of jobs, changes are committed every 1000 jobs or once more than 30 s have
   * passed since the last commit.
   */
  private static final long COMMIT_TIME = 30_000;

  /** The largest file whose text is indexed. */
  private static final long MAX_TEXT_SIZE = 10L * 1024 * 1024;

  private static volatile @Nullable IndexMaster instance;

  private final Path root;

  /**
   * Keyed by group ID. An entry is created by the first getIndex call, before any folder exists.
   */
  private final Map<Long, GroupIndex> indexes = new ConcurrentHashMap<>();

  private final GroupIndex help;

  private final BlockingQueue<IndexJob> queue = new LinkedBlockingQueue<>();

  /**
   * Set only while a job runs, so that getIndexJobs can list it.
   */
  private volatile @Nullable IndexJob current;

  private final Thread worker;

  private volatile boolean running = true;

  private IndexMaster(Path root) {
    this.root = root;
    // The help index has no template, so it uses the "default" catalog and its group ID is -1.
    this.help = new GroupIndex(HELP, HELP, null, root.resolve(HELP));
    this.worker = new Thread(this::work, "obvavik-indexing");
    // A daemon thread, so it does not keep the JVM running.
    this.worker.setDaemon(true);
  }

  /**
   * Starts the indexing, with the indexes in "WEB-INF/state/index" of the web application.
   *
   * @param webapp the web application folder
   */
  public static synchronized void initialise(File webapp) {
    IndexMaster previous = instance;
    // Initialising again stops the previous master first, and the jobs it still had queued are
    // dropped.
    if (previous != null) previous.destroy();
    IndexMaster master = new IndexMaster(new File(webapp, "WEB-INF/state/index").toPath());
    master.worker.start();
    // The instance is published only after its worker has started.
    instance = master;
    LOGGER.info("Indexes in {}", master.root);
  }

  /**
   * @return the index master
   * @throws IllegalStateException if the indexing was not initialised
   */
  public static IndexMaster getInstance() {
    IndexMaster master = instance;
    if (master == null) throw new IllegalStateException("Indexing is not initialised");
    return master;
  }

  /**
   * Stops the indexing thread (jobs still queued are dropped) and closes the indexes.
   */
  public void destroy() {
    // running is cleared first so that queue() drops new jobs and the loop ends. The interrupt
    // wakes the worker from poll.
    this.running = false;
    this.worker.interrupt();
    try {
      this.worker.join(10_000);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    if (!this.queue.isEmpty()) LOGGER.warn("{} indexing jobs dropped at shutdown", this.queue.size());
    this.queue.clear();
    this.indexes.values().forEach(Index::close);
    this.indexes.clear();
    this.help.close();
    // The static instance is cleared only if it still points to this master.
    if (instance == this) instance = null;
  }

  /**
   * @param db    the database
   * @param group a group
   * @return the index of the group (its folder is made when first written)
   */
  public GroupIndex getIndex(Database db, Group group) {
    Long id = group.getId();
    if (id == null) throw new IllegalArgumentException("Group not saved");
    // computeIfAbsent on the concurrent map gives one GroupIndex per ID, even with concurrent
    // calls.
    GroupIndex index = this.indexes.computeIfAbsent(id, k -> new GroupIndex(group, this.root.resolve(String.valueOf(k))));
    String template = GroupRule.getTemplate(group);
    // The template is compared on every call, so a group whose template has changed switches
    // catalog on its next use.
    if (!java.util.Objects.equals(template, index.template())) index.setTemplate(template);
    return index;
  }

  /**
   * @param db    the database
   * @param group a group
   * @return the jobs waiting or running on the index of the group, and those whose indexes are not known yet
   */
  public List<IndexJob> getIndexJobs(Database db, Group group) {
    List<IndexJob> jobs = new ArrayList<>();
    IndexJob running = this.current;
    if (running != null) jobs.add(running);
    jobs.addAll(this.queue);
    String id = String.valueOf(group.getId());
    // Jobs without an index (URL jobs and those from changed()) are kept, since the groups they
    // touch are only worked out when they run.
    jobs.removeIf(job -> job.getIndex() != null && !id.equals(job.getIndex().getIndexID()));
    return jobs;
  }

  /**
   * @return <code>true</code> until the indexing is stopped
   */
  public boolean isRunning() {
    return this.running;
  }

  /**
   * Searches the index of a group.
   *
   * @param db       the database
   * @param group    the group
   * @param query    the query
   * @param pageSize the number of results per page
   * @param page     the page, from 1
   * @return the results (to be terminated), or null if the group has no index yet
   * @throws IndexException if the index cannot be searched
   */
  public @Nullable SearchResults search(Database db, Group group, ObvaVikQuery query, int pageSize, int page)
      throws IndexException {
    GroupIndex index = getIndex(db, group);
    if (!index.exists()) return null;
    return LuceneIndexQueries.query(List.of(index), query, new SearchPaging(page, pageSize));
  }

  /**
   * Queues the indexing of an external URL (with the comments on it) in the indexes of the groups
   * that use it or comment on it.
   *
   * @param id        the ID of the URL
   * @param delete    <code>true</code> to remove it from the indexes instead
   * @param batch     the batch of the job, or null
   * @param requester who asks
   */
  public void indexURL(Long id, boolean delete, @Nullable IndexBatch batch, PSRequester requester) {
    // No index is given: the groups are found when the job runs.
    queue(new IndexJob(null, String.valueOf(id), URL, delete ? IndexJob.Action.DELETE : IndexJob.Action.UPDATE,
        batch, requester.toString()));
  }

  /**
   * Queues the indexing of content that changed, as the changes manager records it: the content is
   * indexed again in the indexes of the groups it is in, or removed from the indexes if it is gone
   * or archived. Other types of change, and changes while the indexing is not initialised, are
   * ignored.
   *
   * @param type the type of content: "document", "folder", "url", "comment" or "task"
   * @param id   its ID
   */
  public static void changed(String type, @Nullable String id) {
    IndexMaster master = instance;
    // Only all-digit IDs are queued, because run parses the ID with Long.valueOf. "12a" is
    // ignored.
    if (master == null || id == null || !id.matches("\\d+")) return;
    String kind = switch (type) {
      case "document", "folder" -> URI;
      case "url" -> URL;
      case "comment", "task" -> XLINK;
      default -> null;
    };
    if (kind != null) master.queue(new IndexJob(null, id, kind, IndexJob.Action.UPDATE, null, "Change of " + type + " " + id));
  }

  /**
   * Queues the indexing of a document or folder in a group's index.
   *
   * @param index     the index of the group
   * @param id        the ID of the URI
   * @param batch     the batch of the job, or null
   * @param requester who asks
   */
  public void indexURI(GroupIndex index, Long id, @Nullable IndexBatch batch, PSRequester requester) {
    queue(new IndexJob(index, String.valueOf(id), URI, IndexJob.Action.UPDATE, batch, requester.toString()));
  }

  /**
   * Queues the indexing of a comment or task in a group's index.
   *
   * @param index     the index of the group
   * @param id        the ID of the XLink
   * @param batch     the batch of the job, or null
   * @param requester who asks
   */
  public void indexComment(GroupIndex index, Long id, @Nullable IndexBatch batch, PSRequester requester) {
    queue(new IndexJob(index, String.valueOf(id), XLINK, IndexJob.Action.UPDATE, batch, requester.toString()));
  }

  /**
   * Queues the removal of a kind of content from an index.
   *
   * @param index     the index
   * @param kind      "uri", "xlink", or "all" for everything
   * @param batch     the batch of the job, or null
   * @param requester who asks
   */
  public void clearIndex(GroupIndex index, String kind, @Nullable IndexBatch batch, PSRequester requester) {
    // The kind is passed as both the content ID and the content type; run reads the content type.
    queue(new IndexJob(index, kind, kind, IndexJob.Action.CLEAR, batch, requester.toString()));
  }

  /**
   * Queues the removal of every help document.
   *
   * @param batch     the batch of the job
   * @param requester who asks
   */
  public void clearHelpIndex(IndexBatch batch, PSRequester requester) {
    clearIndex(this.help, ALL, batch, requester);
  }

  /**
   * Queues the indexing of a help file.
   *
   * @param path      the path of the file in the help folder
   * @param batch     the batch of the job
   * @param requester who asks
   * @return <code>false</code> if there is no such help file (nothing queued)
   */
  public boolean indexHelpDocument(String path, IndexBatch batch, PSRequester requester) {
    File file = new File(PSHelpContent.CONTENT_ROOT, path);
    // Nothing is queued for a path that is not a file or that contains "..".
    if (!file.isFile() || path.contains("..")) return false;
    queue(new IndexJob(this.help, path, HELP, IndexJob.Action.UPDATE, batch, requester.toString()));
    return true;
  }

  /**
   * Re-indexes a group in the background: its index is cleared and its documents and comments indexed again.
   *
   * @param group the group
   * @param db    the database
   */
  public void updateIndex(Group group, Database db) {
    GroupIndexingThread thread = GroupIndexingThread.newInstance(null, "Re-indexing group " + group.getName(), group);
    thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.DOCUMENT);
    thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.COMMENT);
    thread.setClear(true);
    com.obvavik.base.thread.ProcessManager.getInstance().start(thread);
  }

  /**
   * Re-indexes, in the background, every group (not project) that uses a template.
   *
   * @param template the name of the template
   * @param db       the database
   */
  public void updateTemplateIndexes(String template, Database db) {
    try {
      // Only groups whose template is exactly this one, and which are not projects, are
      // re-indexed.
      for (Group group : DatabaseQuery.getGroupsByNameStartsWith(db, template)) {
        if (template.equals(GroupRule.getTemplate(group)) && !GroupRule.isProject(group)) {
          // The index's catalog must take in the new field types.
          getIndex(db, group).setTemplate(template);
          updateIndex(group, db);
        }
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to list the groups of template {} to re-index them", template, ex);
    }
  }

  /**
   * Closes and deletes the index of a group.
   *
   * @param groupId the ID of the group
   */
  public void removeIndex(long groupId) {
    // The entry is removed first, so a later getIndex makes a new GroupIndex. Queued jobs for the
    // group are dropped, but the job running now is not.
    GroupIndex index = this.indexes.remove(groupId);
    if (index != null) index.close();
    this.queue.removeIf(job -> job.getIndex() != null && String.valueOf(groupId).equals(job.getIndex().getIndexID()));
    try {
      FileUtils.deleteDirectory(this.root.resolve(String.valueOf(groupId)).toFile());
    } catch (IOException ex) {
      LOGGER.error("Unable to delete the index of group {}", groupId, ex);
    }
  }

  private void queue(IndexJob job) {
    // After destroy, new jobs are dropped with a warning rather than queued.
    if (!this.running) {
      LOGGER.warn("Indexing stopped, job dropped: {}", job);
      return;
    }
    this.queue.add(job);
  }

  /**
   * The indexing thread: runs the jobs in the order they came.
   */
  private void work() {
    int uncommitted = 0;
    long lastCommit = System.currentTimeMillis();
    while (this.running) {
      IndexJob job;
      try {
        // The 1 s timeout lets the loop check running again and commit once the queue is empty.
        job = this.queue.poll(1, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        break;
      }
      // Changes are kept on disk when the queue is empty, and during long batches from time to time.
      if (uncommitted > 0 && (job == null || uncommitted >= COMMIT_JOBS || System.currentTimeMillis() - lastCommit > COMMIT_TIME)) {
        commitAll();
        uncommitted = 0;
        lastCommit = System.currentTimeMillis();
      }
      if (job == null) continue;
      // Counted before running, so failed jobs also count toward the next commit.
      uncommitted++;
      this.current = job;
      try {
        run(job);
      } catch (IndexException | DatabaseException | RuntimeException ex) {
        LOGGER.error("Indexing job failed: {}", job, ex);
      } finally {
        this.current = null;
        // The batch counts the job as processed even when it failed.
        IndexBatch batch = job.getBatch();
        if (batch != null) {
          batch.increaseProcessed();
          if (batch.isFinished()) {
            LOGGER.info("Indexing batch {} done in {}ms", batch, System.currentTimeMillis() - batch.getCreated());
          }
        }
        // The version of the help index is the time its last change (or batch of changes) ended.
        if (job.getIndex() == this.help && (batch == null || batch.isFinished())) {
          try {
            markHelpVersion();
          } catch (IndexException ex) {
            LOGGER.error("Unable to record the version of the help index", ex);
          }
        }
      }
    }
  }

  private void commitAll() {
    List<GroupIndex> all = new ArrayList<>(this.indexes.values());
    // The help index is not in the map, so it is added here.
    all.add(this.help);
    for (GroupIndex index : all) {
      try {
        index.commit();
      } catch (IndexException ex) {
        LOGGER.error("Unable to commit index {}", index.getIndexID(), ex);
      }
    }
  }

  /**
   * Runs a job.
   */
  void run(IndexJob job) throws IndexException, DatabaseException {
    GroupIndex index = (GroupIndex) job.getIndex();
    if (job.getAction() == IndexJob.Action.CLEAR && index != null) {
      // "all" clears the index. Any other kind deletes the documents whose _kind term equals it,
      // such as "_kind:uri".
      if (ALL.equals(job.getContentType())) index.clear();
      else index.deleteDocuments(new TermQuery(new Term(GroupIndex.KIND_FIELD, job.getContentType())));
      return;
    }
    // Help jobs work from the help folder and open no database.
    if (HELP.equals(job.getContentType())) {
      // The document with that _id is replaced. A file that no longer exists gives an empty list,
      // which removes it.
      this.help.updateDocuments(id(HELP, job.getContentID()), helpDocuments(job.getContentID()));
      return;
    }
    try (Database db = Database.open()) {
      // A content ID that is not a number throws, and the job is logged as failed.
      Long id = Long.valueOf(job.getContentID());
      boolean delete = job.getAction() == IndexJob.Action.DELETE;
      switch (job.getContentType()) {
        case URI -> {
          URI uri = DatabaseQuery.getURIById(db, id);
          // Content that is missing, archived or being deleted is removed rather than indexed.
          boolean indexable = !delete && uri != null && !uri.isArchived();
          // Content that no longer exists has no groups; targets then supplies every group index
          // on disk for the removal.
          for (GroupIndex gi : targets(db, index, uri == null ? List.of() : DatabaseQuery.getGroupsByURIIdCol(db, id), indexable)) {
            gi.updateDocuments(id(URI, job.getContentID()), indexable ? List.of(toDocument(db, gi, uri)) : List.of());
          }
        }
        case XLINK -> {
          XLink xl = getXLink(db, id);
          // Only comments that are neither archived nor drafts are indexed; any other XLink is
          // removed from the indexes.
          boolean indexable = !delete && xl != null && XLinks.isComment(xl) && !XLinks.isArchived(xl) && !XLinks.isDraft(xl);
          for (GroupIndex gi : targets(db, index, xl == null ? List.of() : xl.getGroupsCol(), indexable)) {
            gi.updateDocuments(id(XLINK, job.getContentID()), indexable ? List.of(toDocument(db, gi, xl)) : List.of());
          }
        }
        case URL -> {
          URI url = DatabaseQuery.getURIById(db, id);
          boolean indexable = !delete && url != null && !url.isArchived();
          // URL jobs always pass no index, so the indexes come from the groups found for the URL's
          // comments.
          for (GroupIndex gi : targets(db, null, DatabaseQuery.getGroupsByURIReverseXRefsComments(db, id), indexable)) {
            gi.updateDocuments(id(URL, job.getContentID()), indexable ? List.of(toURLDocument(db, gi, url)) : List.of());
          }
        }
        default -> LOGGER.warn("Unknown indexing job {}", job);
      }
    }
  }

  /**
   * @param index     the index of the job, if it names one
   * @param groups    the groups that the content is in now
   * @param indexable whether the content is to be indexed (else removed)
   * @return the indexes to update: that of the job, else those of the groups, and when removing,
   *         every group index written so far (content gone has no groups)
   */
  private Collection<GroupIndex> targets(Database db, @Nullable GroupIndex index, Collection<Group> groups,
      boolean indexable) throws DatabaseException {
    // The job's own index takes the place of the groups, for removals as well.
    if (index != null) return List.of(index);
    Set<GroupIndex> targets = new LinkedHashSet<>();
    for (Group group : groups) targets.add(getIndex(db, group));
    if (!indexable) {
      // The all-digit folders are group indexes. Folders of groups no longer in the database are
      // skipped. Each removal costs one group lookup per folder.
      File[] folders = this.root.toFile().listFiles(f -> f.isDirectory() && f.getName().matches("\\d+"));
      for (int i = 0; folders != null && i < folders.length; i++) {
        Group group = DatabaseQuery.getGroupById(db, Long.valueOf(folders[i].getName()));
        if (group != null) targets.add(getIndex(db, group));
      }
    }
    return targets;
  }

  private void markHelpVersion() throws IndexException {
    // The commit data holds the time in milliseconds, as text.
    this.help.setCommitData(Map.of(HELP_VERSION, Long.toString(System.currentTimeMillis())));
  }

  /** The key of the time the help index was last changed, in the commit data. */
  static final String HELP_VERSION = "version";

  /**
   * @return the time the help index was last changed, the epoch if it was never built
   */
  public Instant getHelpVersion() {
    String version = this.help.getCommitData().get(HELP_VERSION);
    // Read back as milliseconds. An index without that key gives Instant.EPOCH.
    return version == null ? Instant.EPOCH : Instant.ofEpochMilli(Long.parseLong(version));
  }

  private static Term id(String kind, String id) {
    // A URI with ID 42 gives the term "uri:42", the same value that start writes into _id, so each
    // update replaces the earlier document.
    return new Term(GroupIndex.ID_FIELD, kind + ":" + id);
  }

  private static Document start(GroupIndex index, String kind, String id, String type) {
    Document doc = new Document();
    index.addField(doc, GroupIndex.ID_FIELD, kind + ":" + id);
    index.addField(doc, GroupIndex.KIND_FIELD, kind);
    index.addField(doc, "psid", id);
    index.addField(doc, "pstype", type);
    // Indexes without a group name get no psgroup field, because addField ignores null.
    index.addField(doc, "psgroup", index.getGroupName());
    return doc;
  }

  /**
   * @return the index document of a document or folder
   */
  private Document toDocument(Database db, GroupIndex index, URI uri) {
    String type = uri.isFolder() ? "folder" : "document";
    Document doc = start(index, URI, String.valueOf(uri.getId()), type);
    // For "/ps/a/b/c.xml": psfilename is "c.xml", psfolder is "/ps/a/b", and the ancestors are
    // "/ps", "/ps/a" and "/ps/a/b". The encoded path adds its own ancestors, and the set keeps
    // each only once.
    String decoded = uri.getDecodedPath() == null ? "" : uri.getDecodedPath();
    String path = uri.getPath() == null ? decoded : uri.getPath();
    int slash = decoded.lastIndexOf('/');
    index.addField(doc, "pspath", decoded);
    index.addField(doc, "psfilename", decoded.substring(slash + 1));
    // A path with its only slash at 0, such as "/x", gives an empty folder, which addField leaves
    // out.
    index.addField(doc, "psfolder", slash > 0 ? decoded.substring(0, slash) : "");
    Set<String> ancestors = new LinkedHashSet<>();
    for (String p : new String[] {decoded, path}) {
      for (int i = p.indexOf('/', 1); i > 0; i = p.indexOf('/', i + 1)) ancestors.add(p.substring(0, i));
    }
    ancestors.forEach(a -> index.addField(doc, "psancestor", a));
    // Folders get no media type, and so no text either.
    String mediatype = uri.isFolder() ? null : Medias.getMediaTypeForPath(decoded);
    index.addField(doc, "psmediatype", mediatype);
    index.addField(doc, "psdocumenttype", uri.getDocumentType());
    index.addField(doc, "psdocid", uri.getDocID());
    index.addField(doc, "pstitle", uri.getDisplayTitle());
    index.addField(doc, "psdescription", uri.getDescription());
    labels(index, doc, uri.getLabels());
    index.addDate(doc, "pscreateddate", uri.getDateCreated());
    index.addDate(doc, "psmodifieddate", uri.getLastModified());
    // The size goes through addField, which indexes pssize as a number, so it can be sorted and
    // queried by range.
    if (uri.getSize() != null) index.addField(doc, "pssize", String.valueOf(uri.getSize()));
    for (Locator locator : uri.getLocatorsCol()) {
      for (XLink pub : locator.getPublicationsCol()) {
        for (Publication p : list(db, Publication.class, "this.xLinkId == :x", pub.getId())) {
          index.addField(doc, "pspublicationid", p.getPublicationId());
        }
      }
    }
    // Text is read only for internal documents of a text media type. For PSML, the current content
    // with its edits is parsed instead of the file.
    if (mediatype != null && !uri.isExternal() && Medias.isText(mediatype)) {
      File file = documentFile(decoded);
      if (file != null) addFileText(index, doc, file, URIRule.isPSML(uri) ? currentContent(db, uri) : null, mediatype);
    }
    return doc;
  }

  /**
   * @return the index document of an external URL, with the comments on it
   */
  private Document toURLDocument(Database db, GroupIndex index, URI url) {
    Document doc = start(index, URL, String.valueOf(url.getId()), "url");
    index.addField(doc, "pspath", com.obvavik.db.util.URIs.getURIString(url));
    index.addField(doc, "pstitle", url.getDisplayTitle());
    index.addField(doc, "psdescription", url.getDescription());
    index.addField(doc, "psdocumenttype", url.getDocumentType());
    labels(index, doc, url.getLabels());
    index.addDate(doc, "pscreateddate", url.getDateCreated());
    index.addDate(doc, "psmodifieddate", url.getLastModified());
    StringBuilder comments = new StringBuilder();
    for (XLink xl : list(db, XLink.class, "this.uri.id == :x", url.getId())) {
      // Only accepted comments that are not archived add their text to the URL's document.
      if (XLinks.isComment(xl) && !XLinks.isArchived(xl) && xl.isAccepted()) {
        comments.append(xl.getContentTitle() == null ? "" : xl.getContentTitle()).append('\n').append(contentText(xl)).append('\n');
      }
    }
    // Each comment contributes its title and text, each followed by a newline. The text is
    // searchable but not stored.
    index.addText(doc, "pscomment", comments.toString());
    return doc;
  }

  /**
   * @return the index document of a comment or task
   */
  private Document toDocument(Database db, GroupIndex index, XLink xl) {
    // An XLink counts as a task when it has an assignee, a due date, or a status that is not a
    // workflow status.
    boolean task = xl.getAssignedTo() != null || xl.getDueDate() != null || (xl.getStatus() != null && !XLinks.isWorkflow(xl));
    Document doc = start(index, XLINK, String.valueOf(xl.getId()), task ? "task" : "comment");
    index.addField(doc, "pstitle", xl.getContentTitle());
    index.addText(doc, "pscontent", contentText(xl));
    index.addField(doc, "psstatus", xl.getStatus());
    index.addField(doc, "pspriority", xl.getPriority());
    labels(index, doc, xl.getLabels());
    Member author = xl.getMember();
    index.addField(doc, "psauthor", author != null ? author.getUsername() : xl.getAuthorName());
    Member assigned = xl.getAssignedTo();
    if (assigned != null) index.addField(doc, "psassignedto", assigned.getUsername());
    index.addDate(doc, "pscreateddate", xl.getDate());
    // The modified date falls back to the creation date.
    index.addDate(doc, "psmodifieddate", xl.getModifiedDate() != null ? xl.getModifiedDate() : xl.getDate());
    index.addDate(doc, "psduedate", xl.getDueDate());
    URI context = xl.getUri();
    // Without a direct URI, the context is the first locator that has one.
    if (context == null) {
      for (LocatorForXLink lfx : xl.getLocatorsForXLinkCol()) {
        if (lfx.getLocator() != null && lfx.getLocator().getURI() != null) {
          context = lfx.getLocator().getURI();
          break;
        }
      }
    }
    if (context != null) index.addField(doc, "psuriid", String.valueOf(context.getId()));
    return doc;
  }

  /**
   * @return the index document of a help file
   */
  private List<Document> helpDocuments(String path) {
    File file = new File(PSHelpContent.CONTENT_ROOT, path);
    if (!file.isFile()) return List.of();
    Document doc = start(this.help, HELP, path, "help");
    this.help.addField(doc, "pspath", path);
    this.help.addField(doc, "psfilename", file.getName());
    this.help.addDate(doc, "psmodifieddate", new java.util.Date(file.lastModified()));
    addFileText(this.help, doc, file, null, Medias.getMediaType(file));
    return List.of(doc);
  }

  private static void labels(GroupIndex index, Document doc, @Nullable String labels) {
    if (labels == null) return;
    // "a, b" gives the labels "a" and "b". An empty label, as in "a,,b", is dropped by addField.
    for (String label : labels.split(",")) index.addField(doc, "pslabel", label.trim());
  }

  private static String contentText(XLink xl) {
    StringBuilder text = new StringBuilder();
    for (Content c : xl.getContentsCol()) {
      // Tags are replaced by a space so that words on either side stay apart: "<p>a</p><p>b</p>"
      // gives " a  b ".
      if (c.getData() != null) text.append(c.getData().replaceAll("<[^>]*>", " ")).append('\n');
    }
    return text.toString();
  }

  /**
   * @param decoded the decoded path of a document
   * @return its file in the document folder, or null if it is not there
   */
  private static @Nullable File documentFile(String decoded) {
    String prefix = GlobalSettings.getSitePrefix();
    // Only paths under the site prefix map to files. With a prefix "/ps", "/ps/a/b.xml" maps to
    // "a/b.xml" in the document folder.
    if (!decoded.startsWith(prefix + "/")) return null;
    File file = new File(Settings.getDocumentPath(), decoded.substring(prefix.length()));
    return file.isFile() ? file : null;
  }

  /**
   * @return the current content of a PSML document (its file with the edits made since), or null
   *         if it cannot be resolved
   */
  private static @Nullable String currentContent(Database db, URI uri) {
    try (InputStream in = new DocumentContentResolver(uri.getId(), (String) null).getContent(db)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (URIException | IOException ex) {
      LOGGER.warn("Unable to resolve the content of URI {} for the index: {}", uri.getId(), ex.getMessage());
      return null;
    }
  }

  /**
   * Adds the text of a file (or of the content given for it) to an index document: for PSML and
   * XML, the text of the elements, the title of the document and its properties as fields
   * "psproperty-{name}".
   */
  private static void addFileText(GroupIndex index, Document doc, File file, @Nullable String content, String mediatype) {
    // The size of the file on disk is checked even when content is given in its place.
    if (file.length() > MAX_TEXT_SIZE) return;
    try {
      if (mediatype.endsWith("+xml") || mediatype.endsWith("/xml")) {
        StringBuilder text = new StringBuilder();
        StringBuilder title = new StringBuilder();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Content that is given is parsed instead of the file. Otherwise the file URI serves as
        // the system ID.
        InputSource source = content == null ? new InputSource(file.toURI().toString()) : new InputSource(new StringReader(content));
        factory.newSAXParser().parse(source, new DefaultHandler() {
          // A depth counter, so that nested title elements end correctly.
          private int inTitle = 0;

          @Override
          public void startElement(String u, String l, String name, Attributes atts) {
            if ("property".equals(name) && atts.getValue("name") != null) {
              String value = atts.getValue("value");
              // A property without a value adds nothing, because addField ignores null.
              index.addField(doc, GroupIndex.PROPERTY_PREFIX + atts.getValue("name"), value);
            } else if ("title".equals(name) || "displaytitle".equals(name)) {
              this.inTitle++;
            }
            // A space at every tag boundary keeps the text of adjacent elements from merging into
            // one word.
            text.append(' ');
          }

          @Override
          public void endElement(String u, String l, String name) {
            if (("title".equals(name) || "displaytitle".equals(name)) && this.inTitle > 0) this.inTitle--;
            text.append(' ');
          }

          @Override
          public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
            // The check comes before each append, so the title can pass 1000 chars by one chunk.
            if (this.inTitle > 0 && title.length() < 1000) title.append(ch, start, length);
          }
        });
        // The title from the XML is used only when none was set before: documents already have
        // their display title, while help files take it from here.
        if (doc.get("pstitle") == null) index.addField(doc, "pstitle", title.toString().trim());
        index.addText(doc, "pscontent", text.toString());
      } else {
        // Files.readString reads UTF-8 and throws on malformed input; that failure is logged below
        // and no text is added.
        index.addText(doc, "pscontent", Files.readString(file.toPath()));
      }
    } catch (Exception ex) {
      // On failure, the property fields added during parsing stay, but no pscontent is added.
      LOGGER.warn("Unable to read the text of {} for the index: {}", file, ex.getMessage());
    }
  }

  private static @Nullable XLink getXLink(Database db, Long id) {
    List<XLink> found = list(db, XLink.class, "this.id == :x", id);
    return found.isEmpty() ? null : found.getFirst();
  }

  /**
   * Runs a JDOQL query with one parameter.
   */
  static <T> List<T> list(Database db, Class<T> type, String filter, @Nullable Object parameter) {
    PersistenceManager pm = db.getPersistenceManager();
    Query<T> q = pm.newQuery(type, filter);
    try {
      q.setParameters(parameter);
      // The results are copied before closeAll closes the query.
      return new ArrayList<>(q.executeList());
    } finally {
      q.closeAll();
    }
  }

  /**
   * @param db    the database
   * @param group a group
   * @return the IDs of the comments and tasks of the group
   */
  public static List<Long> listComments(Database db, Group group) {
    List<Long> ids = new ArrayList<>();
    // g is an implicit JDOQL variable that ranges over the XLink's groups.
    for (XLink xl : list(db, XLink.class, "this.groups.contains(g) && g.id == :x", group.getId())) {
      if (XLinks.isComment(xl) && !XLinks.isArchived(xl)) ids.add(xl.getId());
    }
    return ids;
  }

  /**
   * @param db    the database
   * @param group a group
   * @return the IDs of the documents and folders (not archived) in the folders of the group
   * @throws DatabaseException if the database fails
   */
  public static Collection<Long> listURIs(Database db, Group group) throws DatabaseException {
    Set<Long> ids = new LinkedHashSet<>();
    for (com.obvavik.db.model.GroupURI guri : group.getGroupURIsCol()) {
      for (URI uri : DatabaseQuery.getURIsByGroupURI(db, guri)) {
        if (!uri.isArchived()) ids.add(uri.getId());
      }
    }
    return ids;
  }

}
