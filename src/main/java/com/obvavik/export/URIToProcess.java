package com.obvavik.export;

import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Represents a URI currently being processed.
 */
public final class URIToProcess {

  /**
   * The URI's ID
   */
  private final Long uriid;
  
  // if it has already been loaded
  private boolean loaded = false;
  
  // load folders for this URI
  private boolean foldersLoaded = false;
  
  // all forward links found and processed
  private boolean forwardLoaded = false;
  
  // all reverse links found and processed
  private boolean reverseLoaded = false;
  
  // whether images have been resolved
  private boolean imagesResolved = false;
  
  // forward uriids to load, mapped to whether loading them increases the depth
  private final Map<Long, Boolean> forwardURIsToLoad = new HashMap<>();
  
  // source uriids of xrefs targeting this URI
  private final List<Long> reverseURIsToLoad = new ArrayList<>();
  
  // ids of xrefs targeting this URI
  private final List<Long> reverseXrefs = new ArrayList<>();
  
  // uri IDs of all parents. It is empty for the start URI, which has no parents
  private List<Long> parentURIs = new ArrayList<>();

  /**
   * Release and compare state set from the export's release settings. A missing ID together with
   * the original-release flag stands for the original release.
   */
  private @Nullable Long releaseID = null;
  private @Nullable Date releaseDate = null;
  private boolean loadOriginalRelease = false;
  
  private @Nullable Long compareID = null;
  private boolean compareOriginalRelease = false;
  
  
  /**
   * Defaults to true. The processor overrides it when the URI is reached only through links or
   * folders.
   */
  private boolean fromExport = true;
  
  /**
   * @param uriid the URI's ID
   */
  public URIToProcess(Long uriid) {
    this.uriid = uriid;
  }
  
  public Long getURIID() {
    return this.uriid;
  }

  public void foldersLoaded() {
    this.foldersLoaded = true;
  }
  
  public void setFromExport(boolean fromExport) {
    this.fromExport = fromExport;
  }
  
  public boolean isFromExport() {
    return this.fromExport;
  }

  public void forwardXRefsLoaded() {
    this.forwardLoaded = true;
  }

  public boolean areFoldersLoaded() {
    return this.foldersLoaded;
  }
  
  public void reverseXRefsLoaded() {
    this.reverseLoaded = true;
  }

  public boolean areForwardXRefsResolved() {
    return this.forwardLoaded;
  }
  
  public boolean areReverseXRefsResolved() {
    return this.reverseLoaded;
  }
  
  public void setLoaded() {
    this.loaded = true;
  }
  
  public boolean isLoaded() {
    return this.loaded;
  }
  
  public void imagesResolved() {
    this.imagesResolved = true;
  }
  
  public boolean areImagesResolved() {
    return this.imagesResolved;
  }

  public void addReverseXRef(Long xlinkid) {
    this.reverseXrefs.add(xlinkid);
  }

  public void setCompareID(Long id) {
    this.compareID = id;
  }
  
  public void setRelease(XLink release) {
    this.releaseID = release.getId();
    this.releaseDate = release.getDate();
  }
  
  public void loadOriginalRelease() {
    this.loadOriginalRelease = true;
  }
  
  public void compareWithOriginalRelease() {
    this.compareOriginalRelease = true;
  }

  public boolean hasCompare() {
    return this.compareID != null || this.compareOriginalRelease;
  }
  
  public @Nullable Long getCompareID() {
    // A value of 0 stands for comparing with the original release.
    return this.compareOriginalRelease ? Long.valueOf(0L) : this.compareID;
  }
  
  public boolean hasRelease() {
    return this.releaseID != null || this.loadOriginalRelease;
  }
  
  public Long getReleaseID() {
    // A value of 0 means no specific release, which also covers the original release.
    return this.releaseID == null ? 0L : this.releaseID;
  }
  
  public @Nullable Date getReleaseDate() {
    return this.releaseDate;
  }

  /**
   * @param uri the URI to load
   * @param increaseDepth whether loading it increases the depth
   */
  public void addForwardURI(URI uri, boolean increaseDepth) {
    // The first entry wins, so a later link cannot change whether this URI increases the depth.
    if (!this.forwardURIsToLoad.containsKey(uri.getId()))
      this.forwardURIsToLoad.put(uri.getId(), increaseDepth);
  }
  
  /**
   * @param uri the URI to load
   */
  public void addReverseURI(URI uri) {
    // allows us to keep the order
    if (!this.reverseURIsToLoad.contains(uri.getId()))
      this.reverseURIsToLoad.add(uri.getId());
  }
  
  public Collection<Long> getForwardURIsToLoad() {
    return this.forwardURIsToLoad.keySet();
  }
  
  public boolean forwardURIIncreaseDepth(Long uriid) {
    // Throws if the uriid was never added through addForwardURI.
    return this.forwardURIsToLoad.get(uriid).booleanValue();
  }
  
  public List<Long> getReverseURIsToLoad() {
    return this.reverseURIsToLoad;
  }

  public List<Long> getReverseXRefs() {
    return this.reverseXrefs;
  }

  public void setParent(@Nullable URIToProcess parent) {
    // do nothing if the parent is null (start URI)
    if (parent == null) return;
    // The parent's chain is copied into a new list, so each branch keeps its own ancestry.
    this.parentURIs = new ArrayList<>();
    if (parent.parentURIs != null)
      this.parentURIs.addAll(parent.parentURIs);
    this.parentURIs.add(parent.uriid);
  }
  
  public boolean isURIAParent(Long uriid) {
    return this.parentURIs != null && this.parentURIs.contains(uriid);
  }
  
}
