package com.obvavik.publisher.utils;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the old temporary files of publishing: the session files (results kept for the member
 * to download) and the working files (intermediate files of the jobs).
 *
 * <p>Folders: {@code WEB-INF/state/publish/session} and {@code WEB-INF/state/publish/working}.
 * Files and folders older than {@code publishSessionFilesMaxAge} (hours, default 24) and
 * {@code publishWorkingFilesMaxAge} (hours, default 48) are deleted, checked every
 * {@code publishCleanerInterval} minutes (default 60).
 */
public final class FilesCleanerThread extends Thread {

  private static final Logger LOGGER = LoggerFactory.getLogger(FilesCleanerThread.class);

  /**
   * Started cleaners, guarded by locking on this list; stopAllFilesCleaner empties it.
   */
  private static final List<FilesCleanerThread> CLEANERS = new ArrayList<>();

  private final File folder;

  private final long maxAge;

  private final long interval;

  private volatile boolean stopped = false;

  /**
   * @param name     the thread name
   * @param folder   the folder to clean
   * @param maxAge   the age after which a file is deleted, in milliseconds
   * @param interval the time between two cleanings, in milliseconds
   */
  FilesCleanerThread(String name, File folder, long maxAge, long interval) {
    super(name);
    // Daemon, so a running cleaner never keeps the JVM alive.
    setDaemon(true);
    this.folder = folder;
    this.maxAge = maxAge;
    this.interval = interval;
  }

  /**
   * Starts cleaning the session files.
   */
  public static void startSessionFilesCleaner() {
    start("session", GlobalSettings.getLong("publishSessionFilesMaxAge", 24));
  }

  /**
   * Starts cleaning the working files.
   */
  public static void startWorkingFilesCleaner() {
    start("working", GlobalSettings.getLong("publishWorkingFilesMaxAge", 48));
  }

  /**
   * Stops every cleaner and waits for them to end.
   */
  public static void stopAllFilesCleaner() {
    List<FilesCleanerThread> cleaners;
    // Copy and clear under the lock, then stop and join outside it so joining never holds the
    // lock. A cleaner started after the copy is not stopped by this call.
    synchronized (CLEANERS) {
      cleaners = new ArrayList<>(CLEANERS);
      CLEANERS.clear();
    }
    for (FilesCleanerThread t : cleaners) {
      // The flag is set before the interrupt, so a cleaner between its sleep and the loop check
      // still ends.
      t.stopped = true;
      t.interrupt();
    }
    for (FilesCleanerThread t : cleaners) {
      try {
        // Waits at most 5 seconds per cleaner, so a cleaner still deleting may outlive this call.
        t.join(5000);
      } catch (InterruptedException ex) {
        // Keeps the interrupt for the caller and leaves the remaining cleaners unjoined.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  private static void start(String kind, long hours) {
    File folder = publishFolder(kind);
    // At least one minute: a setting of 0 or below gives 60000 ms, and the default 60 gives
    // 3600000 ms.
    long interval = TimeUnit.MINUTES.toMillis(Math.max(1, GlobalSettings.getLong("publishCleanerInterval", 60)));
    FilesCleanerThread t = new FilesCleanerThread("ps-files-cleaner-" + kind, folder, TimeUnit.HOURS.toMillis(hours), interval);
    synchronized (CLEANERS) {
      CLEANERS.add(t);
    }
    t.start();
    LOGGER.info("Cleaning {} files older than {} hours in {}", kind, hours, folder);
  }

  private static File publishFolder(String kind) {
    try {
      return Path.of(Settings.getContextPath(), "WEB-INF", "state", "publish", kind).toFile();
    } catch (IllegalStateException ex) {
      // Used when the context path is not available, under the system temporary folder.
      return Path.of(System.getProperty("java.io.tmpdir"), "obvavik-publish", kind).toFile();
    }
  }

  @Override
  public void run() {
    while (!this.stopped) {
      // With maxAge 24 hours (86400000 ms), anything last modified more than a day ago is deleted.
      int deleted = clean(System.currentTimeMillis() - this.maxAge);
      if (deleted > 0) LOGGER.info("Deleted {} old files in {}", deleted, this.folder);
      try {
        Thread.sleep(this.interval);
      } catch (InterruptedException ex) {
        // An interrupt ends the thread even if stopped was never set.
        return;
      }
    }
  }

  /**
   * Deletes the files and folders of the folder last changed before the limit.
   *
   * @param limit the time before which a file is old
   *
   * @return the number of files deleted
   */
  int clean(long limit) {
    File[] children = this.folder.listFiles();
    // listFiles gives null for a missing or unreadable folder, and then nothing is deleted.
    if (children == null) return 0;
    int deleted = 0;
    for (File f : children) deleted += delete(f, limit);
    return deleted;
  }

  private static int delete(File f, long limit) {
    int deleted = 0;
    if (f.isDirectory()) {
      File[] children = f.listFiles();
      // Children go first so that a folder emptied in this pass can be removed in the same pass.
      if (children != null) for (File c : children) deleted += delete(c, limit);
      String[] left = f.list();
      // A folder is removed only if it is now empty and its own last change is before the limit.
      if (left != null && left.length == 0 && f.lastModified() < limit && f.delete()) deleted++;
    } else if (f.lastModified() < limit && f.delete()) {
      deleted++;
    }
    return deleted;
  }

}
