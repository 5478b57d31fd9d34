package com.obvavik.base.cache;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Health check "cache-disk-space": the disk holding the cache persistence folder has room for the
 * caches to grow to their maximum size, and the folder itself is within the limit.
 */
public final class CacheDiskSpaceCheck extends HealthCheck {

  private static final long MB = 1024L * 1024L;

  /**
   * @return the ID of this check.
   */
  @Override
  public String id() {
    return "cache-disk-space";
  }

  /**
   * Runs the check: error if the free space is below the maximum cache size, warning if the
   * caches use more than the total of their limits.
   *
   * @param level the level asked
   */
  @Override
  public void execute(HealthLevel level) {
    Path dir = CacheProvider.getPersistenceDirectory();
    long max = CacheProvider.getMaxCacheDiskSizeMB();
    try {
      Path existing = dir;
      while (existing != null && !Files.exists(existing)) existing = existing.getParent();
      if (existing == null) {
        result("error", "No folder for the caches: " + dir);
        return;
      }
      // Whole MB, rounded down: 1.9 MB free reads as 1.
      long freeMB = Files.getFileStore(existing).getUsableSpace() / MB;
      // A folder that does not exist yet uses 0 MB.
      long usedMB = Files.isDirectory(dir) ? size(dir) / MB : 0;
      // The maximum size applies to each cache, e.g. 500 MB times 3 caches gives a limit of 1500
      // MB. With no caches it counts as one.
      long limitMB = max * Math.max(1, CacheProvider.cacheNames().size());
      // Free space below one cache's maximum is an error, even when the caches fit their limit.
      if (freeMB < max) {
        result("error", "Only " + freeMB + "MB free for the caches (maximum cache size " + max + "MB)");
      } else if (usedMB > limitMB) {
        result("warning", "The caches use " + usedMB + "MB, more than their limit of " + limitMB + "MB");
      } else {
        result("ok", "The caches use " + usedMB + "MB, " + freeMB + "MB free");
      }
    } catch (IOException ex) {
      result("error", "Unable to read the cache folder: " + ex.getMessage());
    }
  }

  private static long size(Path dir) throws IOException {
    try (Stream<Path> files = Files.walk(dir)) {
      // Only regular files are counted; folders add nothing to the size.
      return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
    }
  }

}
