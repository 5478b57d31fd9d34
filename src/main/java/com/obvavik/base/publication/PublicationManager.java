package com.obvavik.base.publication;

import com.obvavik.base.cache.LockRegistry;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.psml.toc.XRefLoopException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds, numbers and caches the tables of contents of publications, and holds the publication
 * configurations of the templates ("publication/{type}/publication-config.xml").
 */
public final class PublicationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(PublicationManager.class);

  /** The most documents read for one publication. */
  private static final int MAX_DOCUMENTS = 2000;

  /**
   * Replaced by init() and created lazily by singleton(). It is volatile so the unlocked first
   * read in singleton() sees a fully built manager.
   */
  private static volatile @Nullable PublicationManager singleton;

  /**
   * Cached TOCs by key(): the XLink ID, "/", then the version name, which is empty for the current
   * content. For example, XLink 42 gives "42/" for the current TOC and "42/v2" for version "v2".
   */
  private final Map<String, NumberedTOC> tocs = new ConcurrentHashMap<>();

  /**
   * Configurations by template, "/" and type, for example "tpl/default". An entry stays until
   * reloadPublicationConfig removes it.
   */
  private final Map<String, PublicationConfig> configs = new ConcurrentHashMap<>();

  /**
   * One lock per publication XLink ID, held while a TOC is built or removed, so a removal cannot
   * interleave with a build of the same publication.
   */
  private final LockRegistry<Long> locks = new LockRegistry<>();

  private PublicationManager() {
  }

  /**
   * Creates the manager, with empty caches.
   */
  public static synchronized void init() {
    // Replaces any existing manager, so the caches of the previous one are dropped.
    singleton = new PublicationManager();
  }

  /** @return the manager */
  public static PublicationManager singleton() {
    // The volatile field is read once without the lock. Only when it is null is the class lock
    // taken and the field checked again, so concurrent first calls create a single manager.
    PublicationManager manager = singleton;
    if (manager == null) {
      synchronized (PublicationManager.class) {
        if (singleton == null) singleton = new PublicationManager();
        manager = singleton;
      }
    }
    return manager;
  }

  /**
   * @param db        the database
   * @param root      the root document of a publication
   * @param pubGroup  the default group of the publication
   * @return the group whose edits make the content of the publication
   * @throws DatabaseException if it cannot be read
   */
  public static Group getDocumentGroup(Database db, URI root, @Nullable Group pubGroup) throws DatabaseException {
    return GroupRule.getEditGroup(db, pubGroup, root);
  }

  // Configuration
  // ----------------------------------------------------------------------------------------------

  /**
   * @param group the group (its owner directory is the template)
   * @param type  the publication type
   * @return the configuration of that type in the group's template, or the default configuration
   */
  public PublicationConfig getPublicationConfig(Group group, @Nullable String type) {
    return getPublicationConfig(group.getOwnerDirectory(), type);
  }

  private PublicationConfig getPublicationConfig(@Nullable String template, @Nullable String type) {
    // A null or empty type maps to "default", so it shares one cache entry with an explicit
    // "default".
    String t = type == null || type.isEmpty() ? "default" : type;
    // A null template becomes "null" in the key. computeIfAbsent loads a missing key once, even
    // with concurrent callers.
    return this.configs.computeIfAbsent(template + "/" + t, k -> loadConfig(template, t));
  }

  /**
   * @param group the group (its owner directory is the template)
   * @param type  the publication type
   */
  public void reloadPublicationConfig(Group group, @Nullable String type) {
    reloadPublicationConfig(group.getOwnerDirectory(), type);
  }

  /**
   * @param template the template
   * @param type     the publication type
   */
  public void reloadPublicationConfig(@Nullable String template, @Nullable String type) {
    // Must build the same key as getPublicationConfig, or the entry would never be removed.
    this.configs.remove(template + "/" + (type == null || type.isEmpty() ? "default" : type));
  }

  private static PublicationConfig loadConfig(@Nullable String template, String type) {
    TemplateFiles files = new TemplateFiles(template);
    File file = files.findFile("publication/" + type + "/publication-config.xml");
    // Falls back to the template's default type, then to the built-in default, so a configuration
    // is always returned.
    if (file == null) file = files.findFile("publication/default/publication-config.xml");
    if (file == null) return PublicationConfig.defaultConfig();
    try (InputStream in = new FileInputStream(file)) {
      return PublicationConfig.load(in);
    } catch (IOException ex) {
      // The default returned here is cached like a loaded file until the entry is reloaded.
      LOGGER.error("Invalid publication config {}, using the default", file, ex);
      return PublicationConfig.defaultConfig();
    }
  }

  // Trees
  // ----------------------------------------------------------------------------------------------

  /**
   * Reads the outline of one document.
   *
   * @param db       the database
   * @param uriid    the ID of the document
   * @param group    the group whose edits apply
   * @param current  whether the current content is read (otherwise the version's)
   * @param version  the version name, null or "current" for the current content
   * @param pub      the publication the version belongs to, if any
   * @return the outline, or null if the document cannot be read
   * @throws XRefLoopException never for one document (kept for callers building trees)
   * @throws IOException       if the content cannot be parsed
   */
  public @Nullable DocumentTree parseDocument(Database db, long uriid, Group group, boolean current,
      @Nullable String version, @Nullable Publication pub) throws XRefLoopException, IOException {
    DocumentContentResolver resolver = new DocumentContentResolver(uriid, group.getName());
    resolver.setPSMLFormat(true);
    try {
      // Only a named version other than "current" selects a release. Null, empty and "current" set
      // none.
      if (version != null && !version.isEmpty() && !"current".equals(version)) {
        URI uri = DatabaseQuery.getURIById(db, uriid);
        // An unknown URI leaves the release unset.
        if (uri != null) resolver.setReleaseId(XLinkRule.getValidRelease(db, uri, null, version, pub));
      }
      try (InputStream in = resolver.getContent(db)) {
        return DocumentTree.parse(uriid, in);
      }
    } catch (URIException | DatabaseException ex) {
      LOGGER.warn("Unable to read document {} for its outline: {}", uriid, ex.getMessage());
      return null;
    }
  }

  /**
   * Builds the tree of a publication: its root document and the documents it embeds or
   * transcludes, read once each; the documents are added to the publication, and those no longer
   * in it removed.
   *
   * @param db     the database
   * @param pub    the publication
   * @param group  its default group
   * @param config its configuration
   * @param trees  the outlines already read, by URI ID (filled)
   * @return the tree
   * @throws DatabaseException if the publication cannot be read or updated
   */
  public PublicationTree createPublicationTree(Database db, Publication pub, Group group, PublicationConfig config,
      Map<Long, DocumentTree> trees) throws DatabaseException {
    return createPublicationTree(db, pub, group, config, trees, null);
  }

  private PublicationTree createPublicationTree(Database db, Publication pub, Group group, PublicationConfig config,
      Map<Long, DocumentTree> trees, @Nullable String version) throws DatabaseException {
    long rootId = pub.getRootURIId();
    XLink pubxl = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    DocumentTree root = read(db, rootId, group, version, pub, trees);
    // An unreadable root still gives a tree: an outline with the publication title and no
    // references, so the tree holds only the root.
    if (root == null) root = new DocumentTree(rootId, pub.getTitle() == null ? "" : pub.getTitle(), java.util.List.of());
    PublicationTree tree = new PublicationTree(root.normalize(config.getTocTitleCollapse()));
    Deque<DocumentTree> todo = new ArrayDeque<>();
    todo.add(root);
    associate(db, rootId, pubxl);
    // Breadth-first over references. It stops once trees holds MAX_DOCUMENTS outlines, counting
    // those passed in, and documents still queued are then not read.
    while (!todo.isEmpty() && trees.size() < MAX_DOCUMENTS) {
      for (Long target : todo.poll().references()) {
        // A document already in the tree is skipped, so each is read and queued once and reference
        // cycles end. Loops are reported later by checkLoops.
        if (tree.containsTree(target)) continue;
        DocumentTree doc = read(db, target, group, version, pub, trees);
        // An unreadable document is left out, and so is anything reached only through it.
        if (doc == null) continue;
        tree.add(doc.normalize(config.getTocTitleCollapse()));
        associate(db, target, pubxl);
        todo.add(doc);
      }
    }
    // Membership changes only for the current content. Documents not reached, including those cut
    // off by MAX_DOCUMENTS, leave the publication.
    if (version == null && pubxl != null) {
      // the documents that the current content no longer reaches leave the publication
      for (Locator locator : DatabaseQuery.getLocatorsForPublication(db, pubxl)) {
        if (locator.getURI() == null || !tree.containsTree(locator.getURI().getId())) locator.removePublications(pubxl);
      }
    }
    return tree;
  }

  private @Nullable DocumentTree read(Database db, long uriid, Group group, @Nullable String version, Publication pub,
      Map<Long, DocumentTree> trees) {
    // Reuses outlines read earlier in the same build. A failed read is not stored, so it is tried
    // again when referenced again.
    DocumentTree tree = trees.get(uriid);
    if (tree != null) return tree;
    try {
      tree = parseDocument(db, uriid, group, version == null, version, pub);
    } catch (XRefLoopException | IOException ex) {
      LOGGER.warn("Unable to read document {} of publication {}: {}", uriid, pub.getPublicationId(), ex.getMessage());
    }
    if (tree != null) trees.put(uriid, tree);
    return tree;
  }

  /** Adds the document (its "default" locator) to the publication. */
  private static void associate(Database db, long uriid, @Nullable XLink pubxl) throws DatabaseException {
    if (pubxl == null) return;
    URI uri = DatabaseQuery.getURIById(db, uriid);
    if (uri == null) return;
    Locator locator = LocatorRule.getLocatorByURIFragment(db, uri, "default");
    // The contains check keeps repeated builds from attaching the publication twice.
    if (locator != null && !locator.getPublicationsCol().contains(pubxl)) locator.addPublications(pubxl);
  }

  // Tables of contents
  // ----------------------------------------------------------------------------------------------

  /**
   * @param db    the database
   * @param pub   the publication
   * @param build whether to build it when it is not cached
   * @return the numbered TOC of the current content, or null if not cached and not built
   * @throws XRefLoopException if a document of the publication embeds itself
   */
  public @Nullable NumberedTOC getNumberedTOC(Database db, Publication pub, boolean build) throws XRefLoopException {
    NumberedTOC toc = this.tocs.get(key(pub, null));
    // Without build, a missing TOC gives null and nothing is read.
    if (toc != null || !build) return toc;
    return buildTOC(db, pub, null);
  }

  /**
   * @param db      the database
   * @param pub     the publication
   * @param version the name of the version
   * @param uri     the document whose versions are used
   * @return the numbered TOC of the publication at that version
   * @throws XRefLoopException if a document of the publication embeds itself
   */
  public @Nullable NumberedTOC getNumberedTOC(Database db, Publication pub, String version, URI uri) throws XRefLoopException {
    NumberedTOC toc = this.tocs.get(key(pub, version));
    if (toc != null) return toc;
    return buildTOC(db, pub, version);
  }

  private @Nullable NumberedTOC buildTOC(Database db, Publication pub, @Nullable String version) throws XRefLoopException {
    try (LockRegistry.AutoCloseableLock ignore = lockPublicationCache(pub)) {
      // Checked again under the lock because another thread may have built it while this one
      // waited, so each key is built once.
      NumberedTOC cached = this.tocs.get(key(pub, version));
      if (cached != null) return cached;
      Group group = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
      // Nothing is cached, so the next call tries again.
      if (group == null) return null;
      PublicationConfig config = getPublicationConfig(group, pub.getType());
      PublicationTree tree = createPublicationTree(db, pub, group, config, new HashMap<>(), version);
      // Checked before numbering; on a loop nothing is cached.
      tree.checkLoops();
      FragmentNumbering numbering = new FragmentNumbering(tree, config);
      NumberedTOC toc = new NumberedTOC(tree, numbering, pub.getDefaultGroupId(), pub.getType() == null ? "default" : pub.getType(),
          version == null, new Date(), false);
      this.tocs.put(key(pub, version), toc);
      return toc;
    } catch (DatabaseException | RuntimeException ex) {
      LOGGER.error("Unable to build the TOC of publication {}", pub.getPublicationId(), ex);
      return null;
    }
  }

  /**
   * @param pub a publication
   * @param toc its TOC of the current content
   */
  public void putCachedTOC(Publication pub, NumberedTOC toc) {
    // Replaces any cached TOC of the current content.
    this.tocs.put(key(pub, null), toc);
  }

  /**
   * Removes the cached TOC of the current content of a publication.
   *
   * @param pub the publication
   */
  public void clearCachedTOC(Publication pub) {
    try (LockRegistry.AutoCloseableLock ignore = lockPublicationCache(pub)) {
      this.tocs.remove(key(pub, null));
    }
  }

  /**
   * Removes the cached TOC of a version of a publication.
   *
   * @param pub     the publication
   * @param version the version name
   */
  public void clearCachedTOCVersion(Publication pub, @Nullable String version) {
    try (LockRegistry.AutoCloseableLock ignore = lockPublicationCache(pub)) {
      this.tocs.remove(key(pub, version));
    }
  }

  /**
   * @param pub a publication
   * @return a lock on its cached TOCs, to close when done
   */
  public LockRegistry.AutoCloseableLock lockPublicationCache(Publication pub) {
    // Keyed by XLink ID like the cache keys. Every publication from Publications.blank has XLink
    // ID -1, so they all share one lock and one cache key.
    return this.locks.lock(pub.getXLinkId());
  }

  private static String key(Publication pub, @Nullable String version) {
    // A null and an empty version give the same key, the one for the current content.
    return pub.getXLinkId() + "/" + (version == null ? "" : version);
  }
}
