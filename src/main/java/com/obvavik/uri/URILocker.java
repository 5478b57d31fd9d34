package com.obvavik.uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Maintains the locked files for the current JVM.
 *
 * <p>To check if a file is locked, just use the static function getLocker(). If
 * this function returns null, then there is no active lock for the file.
 *
 */
public final class URILocker {

  /**
   * Keys are stored lower-cased so lookups are case insensitive; every access synchronises on this
   * map because the plain HashMap is not thread safe.
   */
  private final static Map<String, String> LOCKED = new HashMap<>();

  /**
   * Returns the current locker for the given file.
   *
   * <p>A file is also considered locked when one of its parent or child paths is locked.
   *
   * <p>If no locker is found, this function returns <code>null</code>.
   *
   * <p>The key is case insensitive, so "getLocker("coffee.xs") is equivalent to
   * "getLocker("COFFEE.XS").
   *
   * @param path The file locked, not case sensitive.
   * @return The string identifying the locker.
   */
  public static @Nullable String getLocker(@Nullable String path) {
    // A null path is treated as unlocked rather than failing.
    if (path == null) return null;
    // Lower-cased to match the stored keys; callers never need to normalise case themselves.
    String filepath = path.toLowerCase();
    // The scan must hold the lock so a concurrent lock or unlock cannot change the map during
    // iteration.
    synchronized (LOCKED) {
      for (Map.Entry<String, String> locked : LOCKED.entrySet()) {
        String lockedPath = locked.getKey();
        // Matches the path itself, any locked descendant, or any locked ancestor; appending the
        // separator stops "a/b" from matching a sibling such as "a/bc". With several matches,
        // whichever the map iterates first is returned.
        if (lockedPath.equals(filepath)
            || lockedPath.startsWith(filepath + File.separator)
            || filepath.startsWith(lockedPath + File.separator))
          return locked.getValue();
      }
    }
    // No exact, parent or child lock was found.
    return null;
  }

  /**
   * Locks a file by using the given key as the identifier.
   *
   * <p>If a file is already locked, its key is replaced by the one passed in
   * parameter.
   *
   * <p>As with all methods, the file key is not case sensitive.
   * This means that locking "COFFEE.XS" is equivalent to locking "coffee.xs".
   *
   * @param filepath The file name.
   * @param threadid The identifying key.
   */
  public static void lock(String filepath, String threadid) {
    synchronized (LOCKED) {
      // Replaces any existing locker for the same case-folded path; locking only records the key
      // and never checks parent or child locks.
      LOCKED.put(filepath.toLowerCase(), threadid);
    }
  }

  /**
   * Unlocks a file.
   *
   * <p>As with all methods, the file key is not case sensitive.
   * This means that unlocking "COFFEE.XS" is equivalent to unlocking "coffee.xs".
   *
   * @param path The file name to unlock.
   */
  public static void unlock(String path) {
    synchronized (LOCKED) {
      // Removes only the exact path; locks held on parents or children stay in place.
      LOCKED.remove(path.toLowerCase());
    }
  }

}
