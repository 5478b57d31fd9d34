package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.obvavik.common.util.ISO8601;

/**
 * Packs the files of a template into a ZIP file, to export them.
 *
 * <p>Entries are named by their location from the web application folder, without the leading
 * '/', so that the ZIP can be unpacked over another web application folder: for example
 * "WEB-INF/config/template/acme/psml/default/document-config.xml" and "woconfig/acme/style.css".
 * The ZIP comment says who packed it and when.
 */
public final class TemplatePacker {

  private final File webapp;

  /**
   * @param webapp the web application folder
   */
  public TemplatePacker(File webapp) {
    this.webapp = webapp;
  }

  /**
   * Packs both zones of the template (see {@link TemplateFiles.Zone}), without hidden files.
   *
   * @param template the template
   * @param zip      the ZIP file to create or replace
   * @param username who packs it
   * @throws IOException if a file cannot be read or the ZIP written
   */
  public void pack(Template template, File zip, String username) throws IOException {
    // Opening the stream creates the ZIP or truncates an existing one.
    try (OutputStream out = java.nio.file.Files.newOutputStream(zip.toPath());
         ZipOutputStream zout = new ZipOutputStream(out)) {
      zout.setComment("Template " + template.name() + " packed by " + username + " on " + ISO8601.now());
      for (TemplateFiles.Zone zone : TemplateFiles.Zone.values()) {
        File root = new File(this.webapp, zone.folder(template));
        // Files only, so empty folders get no entry, and a zone folder that does not exist adds
        // nothing.
        for (File f : Files.descendants(root, false)) {
          // The ZIP may sit inside a zone folder and would otherwise be packed into itself.
          if (f.isHidden() || f.getName().startsWith(".") || f.equals(zip)) continue;
          // Files.path gives the '/' separators that ZIP entry names need; it throws for a file
          // whose canonical path leaves the web application folder, for example through a link.
          ZipEntry entry = new ZipEntry(Files.path(this.webapp, f));
          entry.setTime(f.lastModified());
          zout.putNextEntry(entry);
          // Files.copy leaves the stream open so the entry can be closed and the next one written.
          Files.copy(f, zout);
          zout.closeEntry();
        }
      }
    }
  }

}
