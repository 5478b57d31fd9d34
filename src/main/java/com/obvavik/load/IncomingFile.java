package com.obvavik.load;

import com.obvavik.base.document.PSMLMetadata;
import com.obvavik.base.inspect.FileInspection;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.Medias;
import com.obvavik.common.io.Files;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.util.PatternResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IncomingFile implements UniversallyPrintable {

  private final static Logger LOGGER = LoggerFactory.getLogger(IncomingFile.class);

  /**
   * The file to import
   */
  private @Nullable File file;

  /**
   * The path of the file relative to the ZIP file or base dir.
   */
  private final String originalPath;

  /**
   * The mediatype for this file
   */
  private final String mediatype;

  /**
   * Other attributes such as usertitle, document id, etc...
   */
  private final Map<FileAttribute, String> attributes = new EnumMap<>(FileAttribute.class);

  /**
   * The normalised path of the file relative to the ZIP file or base dir (may be updated)
   */
  private String path;

  /**
   * The URIID for this file.
   */
  private @Nullable Long uriid = null;

  public IncomingFile(File original, @Nullable String originalpath, LoadingZone zone) {
    this.file = original;
    // Apply patterns to attributes if they contain tokens
    this.setFilename(this.file.getName());
    String p;
    try {
      p = Files.path(zone.baseDirectory(), original);
    } catch (IOException ex) {
      // A file outside the base directory (or one whose path cannot be computed) leaves path null;
      // equals, hashCode, toString and isMetadataPSML would then throw.
      p = null;
    }
    this.path = p;
    if (originalpath != null) {
      // A trailing slash or backslash is dropped, so a folder given as "docs/" keeps the original
      // path "docs", comparable with the normalised path.
      this.originalPath = originalpath.replaceFirst("(/|\\\\)$", "");
    } else {
      this.originalPath = p;
    }
    // Work out media type
    if (this.file.isDirectory()) {
      this.mediatype = "folder";
    } else {
      String extension = URIRule.getExtension(original.getName());
      if (!extension.isEmpty()) {
        this.attributes.put(FileAttribute.EXTENSION, extension);
        this.mediatype = Medias.getMediaType(extension);
      } else {
        // No extension means no EXTENSION attribute, so getExtension returns null for such files.
        this.mediatype = "application/octet-stream";
      }
    }
    // If file exists, look up some attributes
    if (this.file.exists()) {
      // Inspection reads attributes already present in the map, so EXTENSION set above is kept
      // over any inspected value.
      this.inspect(zone);
    }
  }

  /**
   * @return whether this file is a PSML file to be used for metadata.
   */
  public boolean isMetadataPSML() {
    String p = this.path.toLowerCase();
    // Compared in lower case, so "META-INF/a.psml" and "meta-inf" (the folder itself) both count
    // as metadata.
    return p.startsWith("meta-inf/") || "meta-inf".equals(p);
  }

  /**
   * @return <code>true</code> if the paths are equal.
   */
  @Override
  public boolean equals(Object obj) {
    // Identity rests on the current path only, which updatePath and resolve can change; an
    // instance already in a hash set or map key would then be lost there.
    return (obj instanceof IncomingFile) && this.path.equals(((IncomingFile)obj).getPath());
  }

  @Override
  public String toString() {
    return this.path;
  }

  public boolean exists() {
    return this.file != null && this.file.exists();
  }

  /**
   * @return The path of the file as it was originally, before any transformation of the metadata file.
   */
  public String getOriginalPath() {
    return this.originalPath;
  }

  @Override
  public int hashCode() {
    return this.path.hashCode();
  }

  public String getExtension() {
    return this.attributes.get(FileAttribute.EXTENSION);
  }

  public String getMediatype() {
    return this.mediatype;
  }

  public @Nullable File getFile() {
    return this.file;
  }

  public void setFile(File f) {
    this.file = f;
  }

  public String getFilename() {
    return this.attributes.get(FileAttribute.FILENAME);
  }

  public void setFilename(String filename) {
    // Apply patterns if they contain tokens
    if (PatternResolver.hasTokens(filename))
      this.attributes.put(FileAttribute.FILENAME, filename);
  }

  public String getBehavior() {
    return this.attributes.get(FileAttribute.BEHAVIOR);
  }

  public String getDescription() {
    return this.attributes.get(FileAttribute.DESCRIPTION);
  }

  public @Nullable String getDocumentid() {
    return this.attributes.get(FileAttribute.DOCUMENT_ID);
  }

  public String @Nullable [] getLabels() {
    String labels = this.attributes.get(FileAttribute.LABELS);
    if (labels == null) return null;
    return Strings.split(labels, ',');
  }

  public String getPath() {
    return this.path;
  }

  public String getType() {
    return this.attributes.get(FileAttribute.TYPE);
  }

  public String getUsertitle() {
    return this.attributes.get(FileAttribute.TITLE);
  }

  /**
   * Set the attribute.
   *
   * @param key   the attribute
   * @param value the value of the attribute (if null or empty, remove it)
   */
  public void setAttribute(FileAttribute key, @Nullable String value) {
    // Null and empty are treated alike: either removes the attribute, so no attribute is ever
    // stored with an empty value.
    if (value != null && !value.isEmpty())
      this.attributes.put(key, value);
    else
      this.attributes.remove(key);
  }

  public void setDescription(String description) {
    setAttribute(FileAttribute.DESCRIPTION, description);
  }

  public void setDocumentid(String documentid) {
    setAttribute(FileAttribute.DOCUMENT_ID, documentid);
  }

  public void setLabels(String @Nullable [] labels) {
    // Labels are stored joined by commas, so a label that itself contains a comma comes back split
    // in two from getLabels.
    if (labels == null || labels.length == 0)
      this.attributes.remove(FileAttribute.LABELS);
    else
      this.attributes.put(FileAttribute.LABELS, String.join(",", labels));
  }

  public void setType(String type) {
    setAttribute(FileAttribute.TYPE, type);
  }

  public void setUsertitle(String usertitle) {
    setAttribute(FileAttribute.TITLE, usertitle);
  }

  public void setUriID(Long uid) {
    this.uriid = uid;
  }

  public @Nullable Long getUriID() {
    return this.uriid;
  }

  public Map<FileAttribute, String> getAttributes() {
    return this.attributes;
  }

  public @Nullable String getAttribute(FileAttribute attribute) {
    return this.attributes.get(attribute);
  }

  public Collection<FileAttribute> getAttributeNames() {
    return this.attributes.keySet();
  }

  /**
   * This method tries to inspect the file and get additional metadata
   * like usertitle and version.
   *
   * @param zone Loading zone whose metadata file is tested.
   * @return the updated incoming file
   */
  public IncomingFile inspect(LoadingZone zone) {

    // Attributes cached on the file are used as they are; the metadata PSML is only parsed when
    // nothing is cached yet.
    Map<FileAttribute, String> atts = FileAttributes.getAttributes(this.file);
    if (atts == null) {
      try {
        File metadata = getMetadataFile(zone);
        atts = FileInspection.inspectPSML(this.file, metadata);
        // Update title if needed
        if (!atts.containsKey(FileAttribute.TITLE) && !this.originalPath.equals(this.path)) {
          atts.put(FileAttribute.TITLE, URIRule.getFilenameAsString(this.originalPath));
        }
        // Save the file attributes in the file
        FileAttributes.putAttributes(this.file, atts);
      } catch (IOException ex) {
        // We still want to proceed the load if a metadata file cannot be found.
        LOGGER.error("Failed to load metadata file for {}", this.path, ex);
      }
    }
    // Load from file
    if (atts != null) {
      // Attributes already set on this object win over inspected ones; inspection only fills gaps.
      for (Map.Entry<FileAttribute, String> att : atts.entrySet()) {
        if (!this.attributes.containsKey(att.getKey()))
            this.attributes.put(att.getKey(), att.getValue());
      }
    }
    return this;
  }

  /**
   * Saves file
   *
   * @param in the stream of incoming data
   * @throws IOException if thrown by any method
   */
  public void save(InputStream in) throws IOException {
    // Parent folders are created as needed; the caller keeps ownership of the input stream, which
    // is not closed here.
    FileOutputStream out = FileUtils.openOutputStream(this.file);
    try {
      IOUtils.copy(in, out);
    } finally {
      out.close();
    }
  }

  /**
   * Convenience method for update paths with the values set when resolving patterns
   * such as filename or userpath.
   *
   * @param newpath The complete path of the file
   */
  public void updatePath(String newpath) {
    this.path = newpath;
  }

  /**
   * Resolve the patterns for the user path, the title and the document id.
   */
  public void resolve() {
    Map<String, String> tokens = buildTokens();
    // Resolve usertitle, document id and userpath using tokens
    setUsertitle(PatternResolver.resolve(getUsertitle(), tokens));
    // Title and document id are resolved before the filename, yet the tokens were built once
    // beforehand, so a newly resolved title is not visible to the filename pattern.
    setDocumentid(PatternResolver.resolve(getDocumentid(), tokens));
    // Update file name using pattern
    String newfilename = PatternResolver.resolve(getFilename(), tokens);
    // If filename has changed, need to update userpath so that it matches the new filename
    if (newfilename != null && !newfilename.equals(getFilename())) {
      // Only the last segment is replaced: "docs/{filename}.xml" resolving to "x.xml" gives
      // "docs/x.xml"; a path with no slash becomes the new name itself.
      int lastSlash = this.path.lastIndexOf('/');
      if (lastSlash == -1)
        this.path = newfilename;
      else
        this.path = this.path.substring(0, lastSlash + 1) + newfilename;
    }
  }

  /**
   * Get the metadata file for this file.
   *
   * @return The metadata file for this file. Never null.
   */
  private File getMetadataFile(LoadingZone zone) throws IOException {
    File base = new File(zone.baseDirectory(), "META-INF");
    File metadata = new File(base, this.path + ".psml");
    // Guards against paths such as "../x" that would place the metadata file outside META-INF.
    // This is a prefix test, so a sibling folder whose name starts with "META-INF" would also
    // pass.
    if (!metadata.getCanonicalPath().startsWith(base.getCanonicalPath())) {
      LOGGER.error("Path results in a file outside base folder: {}", this.path);
      throw new IOException("Path results in a file outside base folder");
    }
    return metadata;
  }

  /**
   * Check if this file has an associated metadata file, in this case the
   * metadata file for this zone.
   *
   * @return <code>true</code> if the metadata file exists; <code>false</code> otherwise.
   */
  public boolean hasMetadataFile(LoadingZone zone) throws IOException {
    return getMetadataFile(zone).exists();
  }

  /**
   * Check if this file has an associated metadata file, and create one if necessary.
   *
   * @param zone Loading zone whose metadata file is tested.
   *
   * @return <code>true</code> if the metadata file was created; <code>false</code> otherwise.
   */
  public boolean checkMetadataFile(LoadingZone zone) throws IOException {
    File metadata = getMetadataFile(zone);
    // Don't generate metadata if the file doesn't exist, or if it is a folder or url.
    // Also do not generate metadata for PSML document.
    if (!metadata.exists() && this.file.isFile() && !"psml".equals(getExtension())) {
      // Create metadata file
      try {
        metadata.getParentFile().mkdirs();
        metadata.createNewFile();
        // createNewFile returns false when the file already exists, so existence is checked
        // instead of the return value.
        if (!metadata.exists()) {
          LOGGER.error("Failed to create metadata file for {} in {}", this.path, zone.groupName());
          return false;
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to create metadata file for {} in {}: {}", this.path, zone.groupName(), ex.getLocalizedMessage(), ex);
        return false;
      }
      // Write metadata file
      try (FileOutputStream stream = new FileOutputStream(metadata)) {
        if (PSMLMetadata.generateMetadataFile(this.file, zone.groupTemplate(), zone.groupName(), stream)) {
          // The new metadata file joins the zone too, so it is loaded with the other incoming
          // files.
          zone.addIncomingFile(new IncomingFile(metadata, null, zone));
          // clear attributes of original file, to ensure new ones are loaded.
          FileAttributes.clear(this.file);
          return true;
        }
        // Generation produced nothing, so the empty file is closed and removed; this way a later
        // call tries again.
        stream.close();
        metadata.delete();
      } catch (IOException ex) {
        LOGGER.error("Failed to write metadata file for {} in {}: {}", this.path, zone.groupName(), ex.getLocalizedMessage(), ex);
      }
    }
    return false;
  }

// OUTPUT METHODS >>>----------------------------------------------------------------------------------------

  public void print(OutputPrinter out) {
    print(out, true);
  }

  public void print(OutputPrinter out, boolean close) {
    out.startObject("file");
    // The name is the last path segment; lastIndexOf returning -1 yields the whole path.
    out.field("name", this.path.substring(this.path.lastIndexOf('/') + 1));
    out.field("path", this.path);
    boolean isUrl = getAttribute(FileAttribute.URL) != null;
    // Print stored attributes, except reserved ones
    List<String> reserved = new ArrayList<>(List.of("name", "path", "type", "original", "length", "modified", "text", "status", "mediatype"));
    if (isUrl) {
      // For URLs the extension is left out, since the media type is fixed to the URL type below.
      reserved.add("extension");
    }
    for (Map.Entry<FileAttribute, String> att : this.attributes.entrySet()) {
      // Print attributes, but skip empty labels
      if ("labels".equals(att.getKey().attribute())) {
        String labels = att.getValue();
        if (!labels.isEmpty())
          out.field("labels", labels.split(","));
      } else if (!reserved.contains(att.getKey().attribute()))
        out.field(att.getKey().attribute(), att.getValue());
    }

    // The file is assumed non-null here; a file cleared through setFile(null) would throw.
    if (this.file.exists()) {
      if (this.file.isDirectory()) {
        out.field("type", "folder");
      } else if (isUrl) {
        out.field("original", this.originalPath);
        out.field("type", "url");
        out.field("mediatype", "application/vnd.obvavik.url+xml");
      } else {
        out.field("original", this.originalPath);
        out.field("type", "file");
        // Mediatype (optional)
        String type = Medias.getMediaType(this.file);
        if (type != null)
          out.field("mediatype", type);
        // File length and modified date
        out.field("length", Long.toString(this.file.length()));
        out.field("modified", ISO8601.format(this.file.lastModified(), ISO8601.DATETIME));
        // Text field
        out.field("text", Boolean.toString(Medias.isText(type)));
      }
    } else {
      out.field("status", "not-found");
      // Mediatype (optional)
      String type = Medias.getMediaType(this.file);
      if (type != null) {
        boolean isText = Medias.isText(type);
        out.field("mediatype", type);
        out.field("text", Boolean.toString(isText));
      }
    }
    if (close) {
      out.endObject();
    }
  }

  /**
   * Create HashMap and add the statically defined var used in the UI
   *
   * @return the map of tokens
   */
  private Map<String, String> buildTokens() {
    Map<String, String> tokens = new HashMap<>();
    // The path and filename
    String filename = URIRule.getFilenameAsString(this.path);
    String extension = this.attributes.get(FileAttribute.EXTENSION);
    // The extension and anything after the first dot are removed: "report.v2.docx" gives the token
    // "report".
    tokens.put(FileAttribute.FILENAME.attribute(), filename.replaceFirst("\\..*?$", ""));
    tokens.put(FileAttribute.EXTENSION.attribute(), extension);
    // Attributes
    addNonToken(FileAttribute.TITLE, getUsertitle(), tokens);
    addNonToken(FileAttribute.DOCUMENT_ID, getDocumentid(), tokens);
    addNonToken(FileAttribute.DOCUMENT_TYPE, getAttribute(FileAttribute.DOCUMENT_TYPE), tokens);
    // The date
    Calendar now = Calendar.getInstance();
    tokens.put("year",  leftPadding(now.get(Calendar.YEAR)));
    // Calendar months start at 0, hence the +1; all date parts are two digits, e.g. March 5 gives
    // "03" and "05".
    tokens.put("month", leftPadding(now.get(Calendar.MONTH) + 1));
    tokens.put("date",  leftPadding(now.get(Calendar.DAY_OF_MONTH)));
    return tokens;
  }

  /**
   * Returns the string representation of the specified integer number with a "0" to the
   * left of the string if the number is less than 10
   *
   * @param nb The number
   * @return The string representation of the number
   */
  private static String leftPadding(int nb) {
    return nb < 10 ? "0" + nb : String.valueOf(nb);
  }

  /**
   * Add a file attribute to the token map if it does not contain any token
   *
   * @param key    The file attribute
   * @param value  value to be resolved if it contains any token
   * @param tokens The map of tokens
   */
  private static void addNonToken(@Nullable FileAttribute key, @Nullable String value, Map<String, String> tokens) {
    if (value == null || key == null) return;
    if (!PatternResolver.hasTokens(value))
      tokens.put(key.attribute(), value);
  }

}
