/*
 * Builds a summary of what an upload will do to a destination folder: which files are created,
 * which are overwritten, and which URL entries under META-INF/_urls change. Callers add each
 * incoming file with addExistingObject or addObjectToCreate. These tag the file and record every
 * ancestor path in a parent-to-children map, listing existing subfolders from disk the first time
 * each folder is seen. printToXML then walks that map from the root, printing folders before
 * files. It caps the listed entries at 100 per folder and 1000 in total for each kind, and keeps
 * the result for getXML.
 */
package com.obvavik.load;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public final class OverwriteSummary {

  /**
   * Accepts only directories whose name does not start with a dot, so plain files on disk are
   * never listed as existing entries.
   */
  private static final FileFilter VISIBLE_FOLDERS = f -> f.isDirectory() && f.getName().charAt(0) != '.';

  /**
   * Shared instance with neither a destination folder nor a destination path.
   */
  public static final OverwriteSummary CONFLICT_SUMMARY = new OverwriteSummary(null, null);

  private static final int MAX_PER_FOLDER = 100;
  private static final int MAX_TOTAL = 1000;

  /**
   * Running totals shared by the whole recursive print, so MAX_TOTAL limits the complete summary
   * rather than a single folder.
   */
  private int totalOverwritesAdded = 0;
  private int totalNewAdded = 0;
  private int totalExistingAdded = 0;

  private final @Nullable File destinationFolder;
  private final @Nullable String destinationPath;

  private final Map<String, IncomingFile> filesToOverwrite = new HashMap<>();
  /**
   * Folders already on disk, keyed by path relative to the destination (top-level ones by bare
   * name); entries that are being overwritten are removed from it.
   */
  private final Map<String, File> existingFiles = new HashMap<>();

  private final Map<String, IncomingFile> filesToCreate = new HashMap<>();

  /**
   * Every folder path under META-INF/_urls that holds a URL entry; for example,
   * META-INF/_urls/a/b/c adds META-INF/_urls/a and META-INF/_urls/a/b.
   */
  private final Set<String> urlFolders = new HashSet<>();
  private final Collection<IncomingFile> urlsToOverwrite = new ArrayList<>();
  private final Collection<IncomingFile> urlsToCreate = new ArrayList<>();

  /**
   * Maps each folder path to its direct children. The root key is "/" and child paths carry no
   * leading slash, for example "/" maps to a, and a maps to a/b.
   */
  private final Map<String, List<String>> paths = new HashMap<>();

  /**
   * Stays empty until printToXML has run.
   */
  private String xml = "";

  public OverwriteSummary(@Nullable File destinationfolder, @Nullable String destinationpath) {
    this.destinationPath = destinationpath;
    this.destinationFolder = destinationfolder;
    // Save all the existing children of the destination folder
    if (this.destinationFolder != null) {
      List<String> subpaths = new ArrayList<>();
      // listFiles returns null when the folder is missing or cannot be read, which leaves the root
      // with no children.
      File[] children = this.destinationFolder.listFiles(VISIBLE_FOLDERS);
      if (children != null) {
        for (File f : children) {
          this.existingFiles.put(f.getName(), f);
          subpaths.add(f.getName());
        }
      }
      this.paths.put("/", subpaths);
    }
  }

  public void addExistingObject(IncomingFile f) {
    f.setAttribute(FileAttribute.OVERWRITE, "true");
    // URL entries are recognised by their path prefix and kept out of the file tree.
    final boolean isUrl = f.getPath().startsWith("META-INF/_urls/");
    if (isUrl) {
      this.urlsToOverwrite.add(f);
      storeUrlPath(f.getPath());
    } else {
      this.filesToOverwrite.put(f.getPath(), f);
      // Removing the path here keeps the folder from also being printed as an untouched existing
      // folder.
      this.existingFiles.remove(f.getPath());
      storePath(f.getPath());
    }
  }

  public void addObjectToCreate(IncomingFile f) {
    f.setAttribute(FileAttribute.CREATE, "true");
    final boolean isUrl = f.getPath().startsWith("META-INF/_urls/");
    if (isUrl) {
      this.urlsToCreate.add(f);
      storeUrlPath(f.getPath());
    } else {
      this.filesToCreate.put(f.getPath(), f);
      storePath(f.getPath());
    }
  }

  private void storeUrlPath(String path) {
    // Drops the 15-character META-INF/_urls/ prefix, then adds one folder path for each remaining
    // slash; the last segment is the entry itself and is not added.
    String relative = path.substring(15);
    int slash = relative.indexOf('/');
    String current = "META-INF/_urls";
    while (slash != -1) {
      current = current + "/" + relative.substring(0, slash);
      this.urlFolders.add(current);
      relative = relative.substring(slash + 1);
      slash = relative.indexOf('/');
    }
  }

  private void storePath(String path) {
    // Find all files and folders in the path
    int slash = -1;
    String before = "/";
    // Walks the path one slash at a time, linking each prefix to its parent. For a/b/c.psml, "/"
    // gets a, a gets a/b, and a/b gets a/b/c.psml; the loop then ends because no slash is left.
    do {
      List<String> subpaths = this.paths.computeIfAbsent(before, k -> new ArrayList<>());
      slash = path.indexOf('/', slash + 1);
      before = slash == -1 ? path : path.substring(0, slash);
      if (!subpaths.contains(before))
        subpaths.add(before);
      List<String> thissubpaths = this.paths.get(before);
      // The first time a prefix is seen and it is a folder on disk, its visible subfolders are
      // loaded as existing children so that they appear beside the new entries.
      if (thissubpaths == null) {
        // Look over the folder if it's a directory
        File target = new File(this.destinationFolder, before);
        if (target.isDirectory()) {
          thissubpaths = new ArrayList<>();
          this.paths.put(before, thissubpaths);
          File[] children = target.listFiles(VISIBLE_FOLDERS);
          if (children != null) {
            for (File f : children) {
              final String thispath = ("/".equals(before) ? "" : before + "/") + f.getName();
              this.existingFiles.put(thispath, f);
              if (!thissubpaths.contains(thispath))
                thissubpaths.add(thispath);
            }
          }
        }
      }
    } while (slash != -1);
  }

  public boolean isEmpty() {
    return this.filesToCreate.isEmpty() && this.filesToOverwrite.isEmpty()
        && this.urlsToOverwrite.isEmpty() && this.urlsToCreate.isEmpty();
  }

  public String getXML() {
    return this.xml;
  }

  public void printToXML(Database db) throws QueryFailedException {
    XMLOutputPrinter out = new XMLOutputPrinter();
    print(out, db);
    this.xml = out.toString();
  }

  public void print(OutputPrinter out, Database db) throws QueryFailedException {
    if (!isEmpty()) {
      out.startObject("overwrite-summary");
      out.field("destination", this.destinationPath);

      // Entries with the folder media type are left out of the file counts.
      int nbOverwrites = 0;
      for (IncomingFile f : this.filesToOverwrite.values()) {
        if (!"folder".equals(f.getMediatype()))
          nbOverwrites++;
      }

      out.field("file-overwrites", nbOverwrites);
      int nbNew = 0;
      for (IncomingFile f : this.filesToCreate.values()) {
        if (!"folder".equals(f.getMediatype()))
          nbNew++;
      }
      out.field("file-new", nbNew);
      out.field("url-overwrites", this.urlsToOverwrite.size());
      out.field("url-new", this.urlsToCreate.size());

      out.startObject("files");
      // The root folder entry is written only when at least one non-folder file is created or
      // overwritten.
      if (nbNew > 0 || nbOverwrites > 0) {
        out.startObject("file");
        out.field("name", this.destinationFolder.getName());
        out.field("path", "/");
        out.field("type", "folder");
        printFolder("/", out, db);
        out.endObject();
      }
      out.endObject();
      out.startObject("urls");
      if (!this.urlsToOverwrite.isEmpty() || !this.urlsToCreate.isEmpty()) {
        out.startObject("file");
        out.field("name", "URLs");
        out.field("path", "/META-INF/_urls");
        out.field("type", "folder");
        printUrlsFolder("META-INF/_urls", out);
        out.endObject();
      }
      out.endObject();

      out.endObject();
    }
  }

  /**
   * Prints one URL folder level. It counts the direct entries, keeps at most 100 of each kind
   * within the overall 1000, recurses into direct subfolders taken from urlFolders in set order,
   * then prints the kept entries that are not directories.
   */
  private void printUrlsFolder(String path, OutputPrinter out) {
    int nbOverwrites = 0;
    List<IncomingFile> overwriteChildren = new ArrayList<>();
    for (IncomingFile f : this.urlsToOverwrite) {
      if (f.getPath().startsWith(path + "/")) {
        String sub = f.getPath().substring(path.length() + 1);
        // Only direct children count; for the path META-INF/_urls, the entry META-INF/_urls/x
        // counts, but META-INF/_urls/a/x is left to the a subfolder.
        if (sub.indexOf('/') == -1) {
          nbOverwrites++;
          // Entries beyond the caps are still counted but not listed.
          if (overwriteChildren.size() < MAX_PER_FOLDER && this.totalOverwritesAdded < MAX_TOTAL) {
            this.totalOverwritesAdded++;
            overwriteChildren.add(f);
          }
        }
      }
    }
    int nbCreate = 0;
    List<IncomingFile> createChildren = new ArrayList<>();
    for (IncomingFile f : this.urlsToCreate) {
      if (f.getPath().startsWith(path + "/")) {
        String sub = f.getPath().substring(path.length() + 1);
        if (sub.indexOf('/') == -1) {
          nbCreate++;
          if (createChildren.size() < MAX_PER_FOLDER && this.totalNewAdded < MAX_TOTAL) {
            this.totalNewAdded++;
            createChildren.add(f);
          }
        }
      }
    }
    out.field("overwrites", nbOverwrites);
    out.field("new", nbCreate);

    for (String subpath : this.urlFolders) {
      if (subpath.startsWith(path + "/")) {
        String sub = subpath.substring(path.length() + 1);
        if (sub.indexOf('/') == -1) {
          String[] elems = subpath.split("/");
          out.startObject("file");
          out.field("name", elems[elems.length - 1]);
          out.field("path", subpath);
          out.field("type", "folder");
          printUrlsFolder(subpath, out);
          out.endObject();
        }
      }
    }

    for (IncomingFile f : overwriteChildren) {
      if (!f.getFile().isDirectory()) {
        f.print(out);
      }
    }
    for (IncomingFile f : createChildren) {
      if (!f.getFile().isDirectory()) {
        f.print(out);
      }
    }
  }

  private void printFolder(String path, OutputPrinter out, Database db) throws QueryFailedException {
    File folder = new File(this.destinationFolder, path);
    // Check how many files we have in the database
    int children = DatabaseQuery.getNumberURIFilesByParentPath(db, this.destinationPath + ("/".equals(path) ? "" : "/" + path));
    if (children > 0) {
      out.field("existing", children);
    }
    List<String> subpaths = this.paths.get(path);
    if (subpaths != null) {
      int nbOverwrites = 0;
      int nbNew = 0;
      for (String subpath : subpaths) {
        // Only direct children are counted here; a path present in both maps counts as new, and
        // folder entries are excluded.
        if (this.filesToCreate.containsKey(subpath) && !"folder".equals(this.filesToCreate.get(subpath).getMediatype())) {
          nbNew++;
        } else if (this.filesToOverwrite.containsKey(subpath) && !"folder".equals(this.filesToOverwrite.get(subpath).getMediatype())) {
          nbOverwrites++;
        }
      }
      out.field("overwrites", nbOverwrites);
      out.field("new", nbNew);
      // Sorting the stored list in place gives both passes below the same alphabetical order.
      Collections.sort(subpaths);
      int overwritesAdded = 0;
      int newAdded = 0;
      int existingAdded = 0;
      // First pass: subfolders being created or overwritten are opened, filled by recursion and
      // closed. Existing disk folders are written through UniversalPrinter under their own cap,
      // and plain files are left for the second pass.
      for (String subpath : subpaths) {
        boolean overwrite = this.filesToOverwrite.containsKey(subpath);
        // Add to the XML a maximum of x elements
        if (!"/".equals(path)) {
          if (!((overwrite && overwritesAdded < MAX_PER_FOLDER && this.totalOverwritesAdded < MAX_TOTAL) ||
              (!overwrite && newAdded < MAX_PER_FOLDER && this.totalNewAdded < MAX_TOTAL))) {
            continue;
          }
        }
        // Print the subfolders first, with their contents
        IncomingFile f = this.filesToCreate.get(subpath);
        if (f == null) {
          f = this.filesToOverwrite.get(subpath);
        }
        if (f != null) {
          if (f.getFile().isDirectory()) {
            // Passing false leaves the object open, so the recursive call writes the folder's
            // contents inside it before the endObject below closes it.
            f.print(out, false);
            // Recurse into the subfolder
            printFolder(f.getPath(), out, db);
            out.endObject();
            if (overwrite) {
              overwritesAdded++;
              this.totalOverwritesAdded++;
            } else {
              newAdded++;
              this.totalNewAdded++;
            }
          }
        } else {
          // Existing folder
          File folder2 = this.existingFiles.get(subpath);
          if (folder2 != null) {
            if (existingAdded < MAX_PER_FOLDER && this.totalExistingAdded < MAX_TOTAL) {
              new UniversalPrinter(out).writeFile(folder2, this.destinationFolder, 0, false, null);
              existingAdded++;
              this.totalExistingAdded++;
            }
          }
        }
      }
      // Second pass: plain files are printed under the same caps, counted on top of the folders
      // already added in the first pass.
      for (String subpath : subpaths) {
        boolean overwrite = this.filesToOverwrite.containsKey(subpath);
        // Add to the XML a maximum of x elements
        if ((overwrite && (overwritesAdded >= MAX_PER_FOLDER || this.totalOverwritesAdded >= MAX_TOTAL)) ||
            (!overwrite && (newAdded >= MAX_PER_FOLDER || this.totalNewAdded >= MAX_TOTAL))) {
          continue;
        }
        // Print the files
        IncomingFile f = this.filesToCreate.get(subpath);
        if (f == null) {
          f = this.filesToOverwrite.get(subpath);
        }
        if (f != null) {
          if (!f.getFile().isDirectory()) {
            f.print(out);
            if (overwrite) {
              overwritesAdded++;
              this.totalOverwritesAdded++;
            } else {
              newAdded++;
              this.totalNewAdded++;
            }
          }
        }
      }
    }
  }
}
