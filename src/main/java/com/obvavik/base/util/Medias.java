package com.obvavik.base.util;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Media types of files, from their extensions.
 */
public final class Medias {

  /** The media type of PSML. */
  private static final String PSML = "application/vnd.obvavik.psml+xml";

  /** The media type when none is known. */
  private static final String DEFAULT = "application/octet-stream";

  /**
   * Keys are lower case and have no dot, and lookups lower-case the extension first, so "PNG" and
   * "png" match. Map.ofEntries throws on a duplicate key, which would fail class initialisation.
   */
  private static final Map<String, String> TYPES = Map.ofEntries(
      Map.entry("psml", PSML), Map.entry("xml", "application/xml"), Map.entry("xsl", "application/xslt+xml"),
      Map.entry("xslt", "application/xslt+xml"), Map.entry("sch", "application/xml"), Map.entry("xsd", "application/xml"),
      Map.entry("dtd", "application/xml-dtd"), Map.entry("html", "text/html"), Map.entry("htm", "text/html"),
      Map.entry("xhtml", "application/xhtml+xml"), Map.entry("css", "text/css"), Map.entry("js", "text/javascript"),
      Map.entry("json", "application/json"), Map.entry("txt", "text/plain"), Map.entry("csv", "text/csv"),
      Map.entry("md", "text/markdown"), Map.entry("properties", "text/plain"), Map.entry("ps", "application/postscript"),
      Map.entry("pdf", "application/pdf"), Map.entry("zip", "application/zip"), Map.entry("jar", "application/java-archive"),
      Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"),
      Map.entry("gif", "image/gif"), Map.entry("svg", "image/svg+xml"), Map.entry("webp", "image/webp"),
      Map.entry("bmp", "image/bmp"), Map.entry("ico", "image/x-icon"), Map.entry("tif", "image/tiff"),
      Map.entry("tiff", "image/tiff"), Map.entry("mp3", "audio/mpeg"), Map.entry("wav", "audio/wav"),
      Map.entry("mp4", "video/mp4"), Map.entry("webm", "video/webm"), Map.entry("doc", "application/msword"),
      Map.entry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
      Map.entry("xls", "application/vnd.ms-excel"),
      Map.entry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
      Map.entry("ppt", "application/vnd.ms-powerpoint"),
      Map.entry("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"),
      Map.entry("dita", "application/dita+xml"), Map.entry("ditamap", "application/dita+xml"),
      Map.entry("woff", "font/woff"), Map.entry("woff2", "font/woff2"), Map.entry("ttf", "font/ttf"),
      Map.entry("rtf", "application/rtf"), Map.entry("ent", "application/xml-external-parsed-entity"));

  private Medias() {
  }

  /**
   * @param extension a file extension, with or without the dot
   * @return the media type for the extension, "application/octet-stream" if unknown
   */
  public static String getMediaType(@Nullable String extension) {
    if (extension == null) return DEFAULT;
    // Only one leading dot is stripped: ".png" gives "png", but "..png" gives ".png", which is
    // unknown.
    String ext = extension.startsWith(".") ? extension.substring(1) : extension;
    // Locale.ROOT keeps the case mapping independent of the default locale, so for example "TIF"
    // still maps under a Turkish locale.
    return TYPES.getOrDefault(ext.toLowerCase(Locale.ROOT), DEFAULT);
  }

  /**
   * @param file a file
   * @return the media type for the file's extension
   */
  public static String getMediaType(File file) {
    return getMediaTypeForPath(file.getName());
  }

  /**
   * @param file         a file
   * @param defaultValue the media type when the extension is unknown
   * @return the media type for the file's extension or the default
   */
  public static String getMediaType(File file, String defaultValue) {
    String type = getMediaType(file);
    // An unknown extension and no extension at all both give the default value here.
    return DEFAULT.equals(type) ? defaultValue : type;
  }

  /**
   * @param path a path or file name
   * @return the media type for the extension of the last segment
   */
  public static String getMediaTypeForPath(String path) {
    // Only '/' separates segments: "a.b/file" gives "file", which has no dot, and so the default
    // type.
    String name = path.substring(path.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    // Only the last extension counts: "x.tar.gz" looks up "gz", which is unknown. A trailing dot
    // looks up "", which is unknown too.
    return dot < 0 ? DEFAULT : getMediaType(name.substring(dot + 1));
  }

  /**
   * @param mediaType a media type
   * @return whether files of this type are text (text/*, XML, JSON, JavaScript)
   */
  public static boolean isText(@Nullable String mediaType) {
    if (mediaType == null) return false;
    // Parameters and case are ignored: "Text/HTML; charset=UTF-8" is checked as "text/html".
    // "/xml" covers both text/xml and application/xml.
    String mt = mediaType.split(";")[0].trim().toLowerCase(Locale.ROOT);
    return mt.startsWith("text/") || mt.endsWith("+xml") || mt.endsWith("/xml") || mt.equals("application/json")
        || mt.equals("application/javascript") || mt.equals("application/xml-dtd")
        || mt.equals("application/xml-external-parsed-entity");
  }
}
