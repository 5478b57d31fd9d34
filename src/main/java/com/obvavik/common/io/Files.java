package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * File helpers: copying, deleting, listing, and relating files to a base folder without leaving
 * it.
 *
 * <p>Relative paths use '/' as separator and have no leading '/': the path of
 * "/srv/webapp/WEB-INF/config" from "/srv/webapp" is "WEB-INF/config".
 */
public final class Files {

  private Files() {
  }

  /**
   * Copies a file, replacing the target; the target's folder is created if needed.
   *
   * @param source the file to copy
   * @param target the copy
   * @throws IOException if the copy fails
   */
  public static void copy(File source, File target) throws IOException {
    // getParentFile is null for a bare name, so no folder is created for it.
    File parent = target.getParentFile();
    if (parent != null) FileUtils.forceMkdir(parent);
    // COPY_ATTRIBUTES keeps the source's last-modified time on the copy.
    java.nio.file.Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.COPY_ATTRIBUTES);
  }

  /**
   * Writes the content of a file to a stream, which is left open.
   *
   * @param source the file
   * @param out    the stream
   * @throws IOException if the file cannot be read or the stream written
   */
  public static void copy(File source, OutputStream out) throws IOException {
    java.nio.file.Files.copy(source.toPath(), out);
  }

  /**
   * Deletes a file or a folder with everything in it; a failure is logged as a warning.
   *
   * @param file   the file or folder
   * @param logger where to report a failure
   */
  public static void delete(File file, Logger logger) {
    // A missing file is not a failure, so nothing is logged for it.
    if (!file.exists()) return;
    try {
      FileUtils.forceDelete(file);
    } catch (IOException ex) {
      logger.warn("Unable to delete {}: {}", file.getAbsolutePath(), ex.getMessage());
    }
  }

  /**
   * Lists the files in a folder and in all its subfolders.
   *
   * @param dir            the folder
   * @param includeFolders whether subfolders are listed too (each before its content)
   * @return the descendants, empty if the folder does not exist
   */
  public static List<File> descendants(File dir, boolean includeFolders) {
    List<File> found = new ArrayList<>();
    collect(dir, includeFolders, found);
    return found;
  }

  /**
   * @param dir  a folder
   * @param file a file
   * @return <code>true</code> if the file is inside the folder or one of its subfolders (not the
   *         folder itself), after resolving "." and ".." and links
   * @throws IOException if the canonical paths cannot be computed
   */
  public static boolean isDescendantOf(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    String path = file.getCanonicalPath();
    // The separator stops "/srv/webapp2/x" from counting as inside "/srv/webapp"; a root base such
    // as "/" already ends with one.
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    // The length test only matters for a root base, whose own canonical path equals the prefix.
    return path.startsWith(prefix) && path.length() > prefix.length();
  }

  /**
   * Resolves a path under a base folder, refusing any path that leads outside it.
   *
   * @param base the base folder
   * @param path the path, '/' or the platform's separator between names
   * @return the file, at or below the base folder
   * @throws IOException if the path leads outside the base folder
   */
  public static File descendantFile(File base, String path) throws IOException {
    File file = new File(base, path);
    // The base folder itself is accepted; anything else must be canonically below it, so "../x" or
    // a link leading out is refused.
    if (!file.getCanonicalFile().equals(base.getCanonicalFile()) && !isDescendantOf(base, file)) {
      throw new IOException("Path leads outside its base folder: " + path);
    }
    // The file is returned as built, not in canonical form.
    return file;
  }

  /**
   * Like {@link #descendantFile(File, String)}, with unchecked exceptions.
   *
   * @param base the base folder
   * @param path the path
   * @return the file, at or below the base folder
   * @throws IllegalArgumentException if the path leads outside the base folder or cannot be
   *         resolved
   */
  public static File safeDescendantFile(File base, String path) {
    try {
      return descendantFile(base, path);
    } catch (IOException ex) {
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
  }

  /**
   * @param base a folder
   * @param file a file at or below it
   * @return the path of the file from the folder, "" for the folder itself
   * @throws IOException if the file is not in the folder or the paths cannot be computed
   */
  public static String path(File base, File file) throws IOException {
    File b = base.getCanonicalFile();
    File f = file.getCanonicalFile();
    if (!f.equals(b) && !isDescendantOf(b, f)) {
      throw new IOException(file.getPath() + " is not in " + base.getPath());
    }
    // relativize gives "" when both are the same folder.
    return b.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
  }

  /**
   * Like {@link #path(File, File)}, but never fails: gives the absolute path of a file that is
   * not in the folder.
   *
   * @param base a folder
   * @param file a file
   * @return the path of the file from the folder, or its absolute path
   */
  public static String safePath(File base, File file) {
    try {
      return path(base, file);
    } catch (IOException ex) {
      return file.getAbsolutePath();
    }
  }

  private static void collect(File dir, boolean includeFolders, List<File> found) {
    // listFiles gives null when dir is not a folder, does not exist or cannot be read; the order
    // of children is not defined.
    File[] children = dir.listFiles();
    if (children == null) return;
    for (File child : children) {
      if (child.isDirectory()) {
        // The folder is added before recursing, so each folder comes before its content.
        if (includeFolders) found.add(child);
        collect(child, includeFolders, found);
      } else {
        found.add(child);
      }
    }
  }

}
