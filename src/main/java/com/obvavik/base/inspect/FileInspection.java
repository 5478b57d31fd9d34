package com.obvavik.base.inspect;

import com.obvavik.base.util.FileAttribute;
import com.obvavik.base.util.Medias;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Reads the attributes of files: name, extension, size and media type, and for PSML (or a file
 * with a PSML metadata file) the attributes of its document info.
 */
public final class FileInspection {

  private FileInspection() {
  }

  /**
   * @param file a file
   * @return its file name, title (name without extension), extension, size and media type
   */
  public static Map<FileAttribute, String> inspect(File file) {
    Map<FileAttribute, String> atts = new EnumMap<>(FileAttribute.class);
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    // The test dot > 0 means a name starting with a dot, such as ".profile", has no extension and
    // keeps its full name as title. "a.tar.gz" gives extension "gz" and title "a.tar"; "a." gives
    // no extension and title "a".
    String extension = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
    atts.put(FileAttribute.FILENAME, name);
    atts.put(FileAttribute.TITLE, dot > 0 ? name.substring(0, dot) : name);
    if (!extension.isEmpty()) atts.put(FileAttribute.EXTENSION, extension);
    atts.put(FileAttribute.SIZE, Long.toString(file.length()));
    // A ".psml" extension always gets the PSML media type, whatever Medias maps.
    String type = "psml".equals(extension) ? PSMLFileInspector.PSML_MEDIA_TYPE : Medias.getMediaType(extension);
    // When no media type is found, TYPE is left out.
    if (type != null) atts.put(FileAttribute.TYPE, type);
    return atts;
  }

  /**
   * @param file     a file
   * @param metadata its PSML metadata file, if any
   * @return the attributes of the file, overridden by those of the PSML (the file itself if it is
   *         PSML, else the metadata file when it exists)
   * @throws IOException if the PSML cannot be read or parsed
   */
  public static Map<FileAttribute, String> inspectPSML(File file, @Nullable File metadata) throws IOException {
    Map<FileAttribute, String> atts = inspect(file);
    // A name ending in ".psml", in any case, makes the file its own PSML; otherwise the metadata
    // file is used, which may be null or not exist.
    File psml = file.getName().toLowerCase().endsWith(".psml") ? file : metadata;
    if (psml != null && psml.isFile()) {
      Map<FileAttribute, String> fromPSML = PSMLFileInspector.inspectFile(psml);
      // Identity test: psml is either this file object or the metadata one.
      if (psml != file) {
        // the metadata describes the file: its type and level are those of the metadata document
        fromPSML.remove(FileAttribute.PSML_LEVEL);
      } else if (fromPSML.containsKey(FileAttribute.DOCUMENT_TYPE)) {
        // the behavior of a PSML document holds its type, as for a created one
        fromPSML.put(FileAttribute.BEHAVIOR, "psml-" + fromPSML.get(FileAttribute.DOCUMENT_TYPE) + "-");
      }
      // PSML values win over those taken from the file, for example its TITLE replaces the name
      // without extension.
      atts.putAll(fromPSML);
    }
    return atts;
  }
}
