package com.obvavik.export;

import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Tool for processing an export from a specific URI.
 */
public final class URIExportProcessor {

  /**
   * The thread this instance is registered into.
   */
  private final ExportThread thread;
  
  /**
   * The context path, stripped from URI paths when looking up their folders.
   */
  private final String context;
  
  /**
   * The types to load.
   */
  private final List<String> types = new ArrayList<>();

  /**
   * The depth of the export. Level 0 is just the item selected, level 1 will include all
   * items linked from this one and so on.
   */
  private int forwardDepth = 0;
  
  /**
   * The reverse depth of the export.
   */
  private int reverseDepth = 0;
  
  /**
   * Load image URIs.
   */
  private boolean loadImages = true;
  
  /**
   * Load images defined as alternates.
   */
  private boolean loadAlternates = false;
  
  /**
   * The name of the release to load.
   */
  private @Nullable String release = null;
  private @Nullable String compare = null;
  
  /**
   * The PublicationID used to look up the publication.
   */
  private @Nullable String publicationid = null;
  
  private @Nullable Publication publication = null;
  
  /**
   * The URIs to process, keyed by path.
   */
  private final Map<String, URIToProcess> loaded = new ConcurrentHashMap<>();

  /**
   * The database object used for queries and permission checks.
   */
  private @Nullable Database database = null;
  private @Nullable Permissions permissions = null;
  private @Nullable Long memberid = null;
  private @Nullable UserDetails userdetails = null;
  private @Nullable Group group = null;
  
  /**
   * Keeps track of which images couldn't be resolved.
   */
  private final List<String> resolveImageErrors = new ArrayList<>();



  public URIExportProcessor(ExportThread dad, String context) {
    this.thread = dad;
    this.context = context;
  }

  public void setRelease(String value) {
    this.release = value;
  }
  
  public void setCompare(@Nullable String value) {
    this.compare = value;
  }

  public void setPublicationID(@Nullable String id) {
    this.publicationid = id;
  }
  
  public void setXRefDepths(int forwardDepth, int reverseDepth) {
    this.forwardDepth = forwardDepth;
    this.reverseDepth = reverseDepth;
  }

  public void setLoadDetails(boolean images, boolean alternates) {
    this.loadImages = images;
    this.loadAlternates = alternates;
  }

  public void setPermissions(Database db, Group group, Permissions perm,
      Long memberid, UserDetails details) {
    this.database = db;
    this.group = group;
    this.permissions = perm;
    this.memberid = memberid;
    this.userdetails = details;
  }

  public void addTypes(List<String> types) {
    this.types.addAll(types);
  }

  public void process(URI uri, int stopAfter) 
      throws DatabaseException, URIException, ExportException {
    if (this.group == null || this.database == null)
      throw new IllegalStateException("Database objects must be set first!");
    // first, prefetch all URIs that we will need
    loadURIs(uri, null, 0, true, stopAfter, true);
    loadURIs(uri, null, 0, false, stopAfter, true);
  }

  public @Nullable Publication getPublication() {
    return this.publication;
  }
  
  public Collection<URIToProcess> getURIs() {
    return this.loaded.values();
  }
  
  public List<String> getResolveImageErrors() {
    return this.resolveImageErrors;
  }
  
  private boolean hasAccess(URI uri) {
    if (this.userdetails == null || this.memberid == null || permissions == null)
      throw new IllegalStateException("Permissions, username and user details cannot be null.");
    return PermissionManager.check(this.memberid, this.userdetails, this.database, this.permissions, new ViewURICheck(uri));
  }

  private List<URI> loadFolders(URI uri) 
      throws QueryFailedException {
    // don't look up folders for external files
    if (URIs.isExternal(uri))
      return Collections.emptyList();
    
    String path = uri.getDecodedPath();
    // When the parent folder path is already loaded, its ancestors were handled on that earlier
    // visit.
    if (this.loaded.containsKey(path.replaceAll("/[^/]+$", "")))
      return Collections.emptyList();
    // Group names map to paths by turning '-' into '/'.
    String groupContext = GlobalSettings.getSitePrefix() + "/" + this.group.getName().replace('-', '/') + "/";
    String prefix;
    if (path.startsWith(this.context+"/")) {
      path = path.substring(this.context.length()+1);
      prefix = this.context+"/";
    } else if (path.startsWith(groupContext)) {
      path = path.substring(groupContext.length());
      prefix = groupContext;
    } else
      prefix = "";
    List<URI> folders = new ArrayList<>();
    // Each loop removes the last path segment and walks up one folder at a time. It stops at the
    // first folder already loaded or not found in the database.
    while (path.indexOf('/') != -1 && !this.thread.wasCancelled()) {
      path = path.replaceAll("/[^/]+$", "");
      if (this.loaded.containsKey(path))
        break;
      URI dad = DatabaseQuery.getURIBySchemeHostPortPath(this.database, 
          uri.getScheme(), uri.getHost().getName(), uri.getPort(), 
          RuleUtils.urlEncodeFilepath(prefix + path));
      if (dad == null)
        break;
      folders.add(dad);
    }
    return folders;
  }

  private void loadURIs(URI uri, @Nullable URIToProcess dad, int currentLevel, boolean forward, int stopAfter, boolean fromExport) 
      throws DatabaseException, ExportException {
    // A positive stopAfter means preloading: only the number of URIs is wanted, so release details
    // are skipped and the walk stops once more than stopAfter URIs are registered.
    boolean preloading = stopAfter > 0;
    URIToProcess utp = getURIToProcess(uri, preloading, fromExport);
    if (this.thread.wasCancelled())
      return;
    // check for circular reference
    if (dad != null && dad.isURIAParent(uri.getId()))
      return;
    utp.setParent(dad);
    // return now if loaded.size > stopafter (means we are preloading and just want the size)
    if (preloading && this.loaded.size() > stopAfter) return;
    // load folders
    if (!URIs.isExternal(uri) && !utp.areFoldersLoaded()) {
      List<URI> folders = loadFolders(uri);
      for (URI folder : folders) {
        getURIToProcess(folder, preloading, false).foldersLoaded();
        if (this.thread.wasCancelled())
          return;
      }
      utp.foldersLoaded();
      if (preloading && this.loaded.size() > stopAfter) return;
    }
    if (this.thread.wasCancelled())
      return;
    
    // Forward depth and reverse depth are separate budgets. With a depth of 0, no linked URIs are
    // followed in that direction.
    boolean processChildren = forward ? currentLevel < this.forwardDepth : currentLevel < this.reverseDepth;
    // A forward pass may still be needed at the depth limit, because images and alternates are
    // fetched from this URI's own xrefs whatever the depth.
    boolean keepGoing = forward ? processChildren || this.loadAlternates || this.loadImages : processChildren;
    
    if (keepGoing) {
      boolean processed = forward ? utp.areForwardXRefsResolved() : utp.areReverseXRefsResolved();
      if (!processed) {
        // keep a list of all the URIs we need to load. Next level will use this list.
        findSubURIsFromXRefs(utp, uri, forward, processChildren);
        if (this.thread.wasCancelled())
          return;
        // don't set images and alternates resolved
        if (forward) {
          // When only images and alternates were fetched, the forward flag stays unset. A later
          // visit at a shallower level can then still load the normal xrefs.
          if (processChildren)
            utp.forwardXRefsLoaded();
        } else
          utp.reverseXRefsLoaded();
      }
      // process children
      Collection<Long> uriids = forward ? utp.getForwardURIsToLoad() : utp.getReverseURIsToLoad();
      for (Long uid : uriids) {
        if (this.thread.wasCancelled())
          return;
        URI toload = DatabaseQuery.getURIById(this.database, uid);
        // only increase level if increase depth flag is set
        int newlevel = currentLevel + (forward && !utp.forwardURIIncreaseDepth(uid) ? 0 : 1);
        // check if we should load at this level before checking access rights
        if (newlevel <= (forward ? this.forwardDepth : this.reverseDepth))
          loadURIs(toload, utp, newlevel, forward, stopAfter, false);
      }
    }

  }

  /**
   * @param uri the URI
   * @param preloading whether only the number of URIs is needed
   * @param fromExport whether the URI is part of the export itself
   * @return The URI to process corresponding to this URI
   * 
   * @throws DatabaseException if a query fails
   * @throws ExportException if the user has no access to the URI
   */
  private URIToProcess getURIToProcess(URI uri, boolean preloading, boolean fromExport)
      throws DatabaseException, ExportException {
    // lookup URI to process in collection.
    boolean external = URIs.isExternal(uri);
    // External URIs are keyed with their host URL in front of the path, so the same path on
    // different hosts gives separate entries.
    String key = (external ? URIRule.getHostURL(uri) : "") + uri.getDecodedPath();
    URIToProcess utp = this.loaded.get(key);
    if (utp == null) {
      // check we have access to this file
      if (!external && !hasAccess(uri))
        throw new ExportException(uri.getId(), uri.getPath());
      utp = new URIToProcess(uri.getId());
      utp.setFromExport(fromExport);
      if ("folder".equals(uri.getType()))
        utp.imagesResolved();
      this.loaded.put(key, utp);
    }
    // Once a URI has been reached directly from the export, it stays marked as such even if it was
    // first registered as a linked URI.
    if (fromExport)
      utp.setFromExport(true);
    // During preloading, release details are still needed when a release is set. Without them, the
    // xref filtering by date would use the wrong release.
    if (!preloading || this.release != null)
      // load release details if necessary
      ensureURIIsLoaded(utp, uri);
    return utp;
  }

  public void ensureURIIsLoaded(URIToProcess utp, URI uri) throws DatabaseException {
    if (utp.isLoaded())
      return;
    boolean shouldLoad = this.release != null || this.compare != null;

    // load details if necessary
    if (shouldLoad && !"folder".equals(uri.getType())) {
      // look up the publication once
      if (!Strings.isEmpty(this.publicationid) && this.publication == null) {
        // If the publication is not found, publicationid is cleared so the lookup is not repeated
        // for every URI.
        this.publication = DatabaseQuery.getPublicationByPublicationIDHost(this.database, this.publicationid, uri.getHost());
        if (this.publication == null)
          this.publicationid = null;
      }

      Long releaseID = XLinkRule.getValidRelease(this.database, uri, null, this.release, this.publication);
      // A release ID of 0 means the original release rather than an XLink.
      if (releaseID != null && releaseID == 0)
        utp.loadOriginalRelease();
      else if (releaseID != null)
        utp.setRelease(DatabaseQuery.getXLinkById(this.database, releaseID));

      // get compare too
      if ("current".equals(this.compare))
        utp.setCompareID(-1L);
      else {
        Long compareID = XLinkRule.getValidRelease(this.database, uri, null, this.compare, this.publication);
        if (compareID != null && compareID == 0)
          utp.compareWithOriginalRelease();
        else if (compareID != null)
          utp.setCompareID(DatabaseQuery.getXLinkById(this.database, compareID).getId());
      }
    }
    utp.setLoaded();
  }



  private void findSubURIsFromXRefs(URIToProcess uo, URI uri, boolean forward, boolean normalXRefs) 
      throws DatabaseException {
    Collection<XLink> xlinks = loadXRefs(uo, uri, forward, normalXRefs);
    Long myID = uo.getURIID();
    for (XLink xlink : xlinks) {
      XRef xref = new XRef(xlink);
      URI target = xref.getTargetURI();
      // Links that target this URI are skipped unless they are reverse links coming from another
      // URI. Self-links are always skipped.
      if (target == null || (myID.equals(target.getId()) && (!xref.getReverseLink() || myID.equals(xref.getSourceURI().getId()))))
        continue;
      
      // this URI is the target, record the source as a reverse link
      if (myID.equals(target.getId())) {
        uo.addReverseURI(xref.getSourceURI());
        uo.addReverseXRef(xlink.getId());
      }
      
      if (myID.equals(xref.getSourceURI().getId()))
        // don't increase level for images and alternates
        uo.addForwardURI(target, !xref.isImage() && !xref.isAlternate());
      
      if (this.thread.wasCancelled())
        return;
    }
  }

  private Collection<XLink> loadXRefs(URIToProcess uo, URI uri, boolean forward, boolean normalXRefs) 
      throws DatabaseException {
    // if it's reverse, make sure the URI is on our server before looking for xrefs
    if (!forward && uri.isExternal())
      return Collections.emptyList();
    
    Date limitDate = null;
    String status = "Documentation-Old";
    if (uo.getReleaseDate() != null) {
      // after date
      limitDate = uo.getReleaseDate();
      // When a release date is set, inactive xrefs up to that date are included instead of
      // filtering by the status.
      status = null; // include inactive xrefs
    } else if (uo.hasRelease()) {
      // get latest date that uri was created (i.e. latest release)
      limitDate = uri.getDateCreated();
      status = null; // include inactive xrefs
    }
    
    // get editing group
    Group gp = GroupRule.getEditGroup(this.database, this.group, uri);
    // included and excluded types
    Collection<String> includeTypes = new ArrayList<>();
    Collection<String> excludeTypes = new ArrayList<>();
    if (forward) {
      // normal xrefs
      if (normalXRefs) {
        // An empty type list leaves includeTypes empty. Images and alternates are then left out
        // only through excludeTypes.
        if (this.types != null && !this.types.isEmpty()) {
          includeTypes.addAll(this.types);
          if (this.loadImages) includeTypes.add("image");
          if (this.loadAlternates) includeTypes.add("alternate");
        }
        if (!this.loadImages) excludeTypes.add("image");
        if (!this.loadAlternates) excludeTypes.add("alternate");
      }
      else {
        if (this.loadImages) includeTypes.add("image");
        if (this.loadAlternates) includeTypes.add("alternate");
      }
    } else {
      // reverse: never images or alternates
      if (this.types != null && !this.types.isEmpty()) {
        includeTypes.addAll(this.types);
      }
      excludeTypes.add("image");
      excludeTypes.add("alternate");
    }
    return DatabaseQuery.getXRefsByGroupsURIContentRoleStatusCreatedStatusChanged(
        this.database, Collections.singleton(gp.getName()), uri, forward, 
        includeTypes, excludeTypes, status, limitDate, limitDate, -1, -1);
  }
}
