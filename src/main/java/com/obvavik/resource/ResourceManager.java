package com.obvavik.resource;

import com.obvavik.base.util.Medias;
import com.obvavik.common.io.Resource;

import java.io.File;
import java.nio.file.Path;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ResourceManager class.
 *
 * <p>Manages access to resources in the filesystem below the root file given to the manager.
 *
 * <p>Optionally lets a resource be cached for later reuse.
 *
 */
public final class ResourceManager {

  /** The logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(ResourceManager.class);

  /** The maximum size for a cached object (1/2MB). */
  private static final int CACHE_OBJECT_MAX_SIZE = 0x80000;

  /** The file path under which all requests will be rooted in. */
  private final File root;

  /** The cache of resources. */
  private final ResourceCache cache;

  /**
   * Creates a resource manager using the specified file to root all requests.
   *
   * @param root The root folder.
   */
  public ResourceManager(File root) {
    // The root must exist when the manager is created, but it is not required to be a directory.
    this.root = Objects.requireNonNull(root, "Cannot create resource manager from null file.");
    if (!root.exists()) {
      throw new IllegalArgumentException(
              "Cannot create resource manager from " + root.getName() + " - does not exist");
    }
    cache = new ResourceCache();
    LOGGER.debug("Creating a resource manager for {}", root.getAbsolutePath());
  }

  /**
   * @return the root directory for this resource manager.
   */
  public File getRoot() {
    return this.root;
  }

  /**
   * Looks up the specified resource in the cache and returns its cache entry.
   *
   * @param name The resource name (may be null).
   *
   * @return The cache entry or null if the name is null.
   */
  public @Nullable CacheEntry lookupCache(@Nullable String name) {
    // A cache miss always loads the entry, so callers receive a non-null entry for any non-null
    // name.
    if (name == null) return null;
    CacheEntry entry = this.cache.lookup(name);
    if (entry == null) {
      entry = new CacheEntry(name);
      cacheLoad(entry);
    } else {
      // Is it worth reloading?
      if (!validate(entry)) {
       // An expired entry whose file is unchanged is kept and its TTL is extended; otherwise the
       // entry is replaced by a fresh load.
       if (!revalidate(entry)) {
         cacheUnload(entry.getName());
         entry = new CacheEntry(name);
         cacheLoad(entry);
         return entry;
       } else {
         entry.updateTimestamp();
       }
      }

      // Update the access count.  This doesn't have to be exactly correct.
      entry.accessCount++;
    }

    return entry;
  }

  /**
   * Determines whether the resource is valid.
   *
   * <p>If the resource is invalid it means we don't know the state of it.
   *
   * @return true if the resource appears valid; false otherwise.
   */
  boolean validate(CacheEntry entry) {
    // A valid entry is either known to be missing or has content in memory, and it must be within
    // its TTL; an existing file that is too large to cache never validates.
    return (!entry.exists() || (entry.resource != null && entry.resource.getContent() != null)) &&
        (System.currentTimeMillis() < entry.timestamp());
  }

  /**
   * Re-loads the entry from disk and checks it is still valid.
   *
   * @param entry the cache entry
   * @return <code>true</code> if match; <code>false</code> otherwise
   */
  boolean revalidate(CacheEntry entry) {
    if (!entry.exists()) return false;
    if (entry.info == null) return false;
    long lastModified = entry.info.lastModified();
    long contentLength = entry.info.contentLength();
    // An unknown or zero modification time cannot prove the file is unchanged, so the entry is
    // reloaded.
    if (lastModified <= 0) return false;
    ResourceInfo newInfo = loadInfo(entry.resource.getFile());
    long newLastModified = newInfo.lastModified();
    long newContentLength = newInfo.contentLength();
    // File.length and File.lastModified report 0 for a missing file, so in practice only a
    // SecurityException in loadInfo leaves -1 here.
    if (newLastModified == -1 || newContentLength == -1) return false;
    return (lastModified == newLastModified && contentLength == newContentLength);
  }

  /**
   * Loads a resource into the cache.
   *
   * @param entry the cache entry of the resource to cache
   */
  void cacheLoad(CacheEntry entry) {
    LOGGER.debug("Loading cache entry {}", entry);
    String name = entry.getName();

    // Prevent the loading of files outside the base folder
    Path basePath = this.root.toPath().toAbsolutePath().normalize();
    // A leading slash is made relative; otherwise resolve would return the absolute path and
    // bypass the root.
    Path descendantPath = basePath.resolve(name.startsWith("/") ? "." + name : name).normalize();
    if (!descendantPath.startsWith(basePath)) {
      LOGGER.error("Path results in a file outside base folder: {}", name);
      return;
    }
    File file = descendantPath.toFile();
    boolean exists = file.exists() && !file.isDirectory();
    if (exists) {
      // Did we get some or all of the data from a cache?
      if (entry.info == null) {
        entry.info = loadInfo(file);
      }
      if (entry.resource == null) {
        entry.resource = new Resource(file);
      }
      if (entry.resource.getContent() == null) {
        long l = entry.info.contentLength();
        // Only files under 512 KiB (0x80000 bytes) are held in memory, and larger ones are
        // streamed.
        if (l >= 0 && l < CACHE_OBJECT_MAX_SIZE) {
          entry.resource.loadContent();
        }
      }
    }
    entry.exists(exists);
    entry.updateTimestamp();
    synchronized (this.cache) {
      // Another thread may have cached the same name since the lookup, and the first entry stored
      // wins; this entry is still returned uncached.
      if (this.cache.lookup(name) == null) {
        // Ensure there is capacity in the cache, then load the object...
        if (this.cache.allocate(entry.size)) {
          this.cache.load(entry);
        }
      }
    }
  }

  /**
   * Unloads the specified object from the cache.
   *
   * @param name the name of the object to unload
   *
   * @return True if the object was unloaded; false otherwise.
   */
  boolean cacheUnload(String name) {
    LOGGER.debug("Unloading cache entry {}", name);
    boolean unload;
    synchronized (this.cache) {
      unload = this.cache.unload(name);
    }
    return unload;
  }

  private static ResourceInfo loadInfo(File file) {
    // Unknown media types fall back to application/octet-stream.
    String mediaType = Medias.getMediaType(file, "application/octet-stream");
    long lastModified = -1L;
    long contentLength = -1L;
    try {
      lastModified = file.lastModified();
      contentLength = file.length();
    } catch (SecurityException ex) {
      LOGGER.warn("Security exception while loading resource information", ex);
    }
    return new ResourceInfo(file.getName(), mediaType, lastModified, contentLength);
  }

}
