package com.obvavik.load;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The loading zone of a member in a group: the folder where the member's uploaded files wait
 * until a {@link LoadingThread} loads them as URIs into the group's folders.
 *
 * <p>Each member has a default zone per group, "{group folder}/.loadingzone/{member ID}", and
 * one zone per upload ID, "{group folder}/.uploads/{member ID}/{upload ID}", where the group
 * folder is the group's folder under the document path ("acme-docs" is "acme/docs"). Upload IDs
 * are 1 to 64 letters, digits, '-' or '_'; the files attached to a draft comment use the upload ID
 * "xlink-{XLink ID}".
 *
 * <p>Files under "META-INF" are metadata files: "META-INF/a/b.pdf.psml" holds the metadata of
 * "a/b.pdf" and the files under "META-INF/_urls/" describe URLs. A zone object also keeps the
 * incoming files selected for a load: all files ({@link #loadExistingFiles()}), the files of a
 * media type ({@link #addMediaType(String, String[], String, String)}) or files added one by one.
 */
public final class LoadingZone {

  /** The folder under the group folder holding the default zones, one per member. */
  private static final String DEFAULT_ZONES = ".loadingzone";

  /** The folder under the group folder holding the zones of upload IDs, one folder per member. */
  private static final String UPLOAD_ZONES = ".uploads";

  /** The folder of metadata files in a zone. */
  private static final String METADATA_FOLDER = "META-INF";

  /** What an upload ID is made of. */
  private static final Pattern UPLOAD_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");

  /** The prefix of the upload IDs of the files attached to a comment. */
  private static final String XLINK_UPLOAD_PREFIX = "xlink-";

  private final String groupName;

  private final @Nullable String groupTemplate;

  private final @Nullable String uploadID;

  private final File base;

  /** The incoming files selected, by path, except the metadata files. */
  private final Map<String, IncomingFile> incoming = new LinkedHashMap<>();

  /** The metadata files selected, by path. */
  private final Map<String, IncomingFile> metadata = new LinkedHashMap<>();

  /** The incoming files selected for each media type. */
  private final Map<String, List<IncomingFile>> byMediaType = new LinkedHashMap<>();

  /**
   * @param groupName     the name of the group
   * @param groupTemplate the group's template (its owner directory), null for the default
   * @param memberId      the ID of the member whose zone it is
   * @param uploadID      the upload ID, null for the member's default zone
   *
   * @throws IllegalArgumentException if the upload ID is not valid
   */
  public LoadingZone(String groupName, @Nullable String groupTemplate, @Nullable Long memberId,
      @Nullable String uploadID) {
    // The upload ID becomes a folder name, so only letters, digits, '-' and '_' are accepted; with
    // no '/' or '.', it stays one folder below the member's folder.
    if (uploadID != null && !isValidUploadID(uploadID))
      throw new IllegalArgumentException("Invalid upload ID: " + uploadID);
    if (memberId == null) throw new IllegalArgumentException("A loading zone needs a member");
    this.groupName = groupName;
    this.groupTemplate = groupTemplate;
    this.uploadID = uploadID;
    // Hyphens in the group name are folders, as in the document path: "acme-docs" is "acme/docs".
    File groupFolder = new File(Settings.getDocumentPath(), groupName.replace('-', File.separatorChar));
    // Example: group "acme-docs", member 12 and upload ID "xlink-5" give "{document
    // path}/acme/docs/.uploads/12/xlink-5"; with no upload ID it is "{document
    // path}/acme/docs/.loadingzone/12".
    this.base = uploadID == null
        ? new File(new File(groupFolder, DEFAULT_ZONES), memberId.toString())
        : new File(new File(new File(groupFolder, UPLOAD_ZONES), memberId.toString()), uploadID);
  }

  // Upload IDs
  // ----------------------------------------------------------------------------------------------

  /**
   * @param uploadid an upload ID
   *
   * @return whether it is 1 to 64 letters, digits, '-' or '_' (so that it is a plain folder name).
   */
  public static boolean isValidUploadID(@Nullable String uploadid) {
    return uploadid != null && UPLOAD_ID.matcher(uploadid).matches();
  }

  /**
   * @param xlinkid the ID of a comment (XLink)
   *
   * @return the upload ID of the files attached to this comment.
   */
  public static String buildUploadID(@Nullable Long xlinkid) {
    if (xlinkid == null) throw new IllegalArgumentException("An XLink ID is required");
    // Example: 42 gives "xlink-42", which itself passes isValidUploadID.
    return XLINK_UPLOAD_PREFIX + xlinkid;
  }

  /**
   * Finds the upload ID of a request from the parameters "uploadid" or "xlinkid" (the files of a
   * comment of the member).
   *
   * @param req the generator request
   * @param res the generator response, where the error goes
   *
   * @return the upload ID; null for the default zone (neither parameter); an empty string if the
   *         parameter was invalid, in which case the error is set on the response.
   *
   * @throws DatabaseException if the comment cannot be loaded
   */
  public static @Nullable String getUploadID(GeneratorRequest req, GeneratorResponse res) throws DatabaseException {
    String uploadid = req.getParameter(StandardParameters.uploadid);
    if (uploadid != null) {
      if (isValidUploadID(uploadid)) return uploadid;
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid uploadid");
      // The empty string is not null, so callers can tell a rejected parameter from the default
      // zone; it never passes isValidUploadID, so it cannot be taken for a zone.
      return "";
    }
    long xlinkid = req.getParameter(StandardParameters.xlinkid, -1L);
    // -1 stands for a missing parameter; any other value, including 0 or a negative one, goes on
    // to the check below and is rejected there.
    if (xlinkid == -1L) return null;
    String fromXLink = fromXLink(xlinkid, req.getDatabase(), req.getMember());
    if (fromXLink == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid xlinkid");
      return "";
    }
    return fromXLink;
  }

  /**
   * Finds the upload ID from the values of the parameters "uploadid" and "xlinkid".
   *
   * @param uploadid the upload ID parameter, may be null
   * @param xlinkid  the XLink ID parameter, may be null
   * @param db       the database
   * @param member   the member whose zone it is
   *
   * @return the upload ID, or null if neither is given or the one given is invalid (an invalid
   *         upload ID, or an XLink that does not exist or is not the member's).
   *
   * @throws DatabaseException if the comment cannot be loaded
   */
  public static @Nullable String getUploadID(@Nullable String uploadid, @Nullable String xlinkid,
      Database db, Member member) throws DatabaseException {
    // "uploadid" wins over "xlinkid"; an invalid upload ID gives null and the XLink ID is not
    // tried.
    if (uploadid != null) return isValidUploadID(uploadid) ? uploadid : null;
    if (xlinkid == null) return null;
    long id;
    try {
      id = Long.parseLong(xlinkid);
    } catch (NumberFormatException ex) {
      // A non-numeric XLink ID is treated like one that does not exist.
      return null;
    }
    return fromXLink(id, db, member);
  }

  /**
   * The files of a comment are in the zone of the member who wrote it.
   */
  private static @Nullable String fromXLink(long xlinkid, Database db, @Nullable Member member)
      throws DatabaseException {
    // IDs of 0 or less and a missing member are rejected without querying the database.
    if (xlinkid <= 0 || member == null) return null;
    XLink xl = DatabaseQuery.getXLinkById(db, xlinkid);
    // Only the author of the comment may use its upload zone, matched by member ID.
    if (xl == null || xl.getMember() == null || !Objects.equals(xl.getMember().getId(), member.getId())) return null;
    return buildUploadID(xlinkid);
  }

  // Zone
  // ----------------------------------------------------------------------------------------------

  /**
   * @return the folder of this zone (it may not exist yet).
   */
  public File baseDirectory() {
    return this.base;
  }

  /**
   * @return the upload ID of this zone, null for the member's default zone.
   */
  public @Nullable String uploadID() {
    return this.uploadID;
  }

  /**
   * @return the name of the group.
   */
  public String groupName() {
    return this.groupName;
  }

  /**
   * @return the template of the group (its owner directory), null for the default.
   */
  public @Nullable String groupTemplate() {
    return this.groupTemplate;
  }

  // Incoming files
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns the incoming file at a path of this zone: the one selected if any, else a new one
   * (which may not exist; check {@link IncomingFile#exists()}).
   *
   * @param path the path in the zone, '/' between names, with or without a leading '/'
   *
   * @return the incoming file
   */
  public IncomingFile existingFile(String path) {
    String p = normalize(path);
    IncomingFile known = this.incoming.get(p);
    // A selected file is returned as the same object, so labels, title and document ID set on it
    // are kept for the load.
    if (known == null) known = this.metadata.get(p);
    // A file made here is not selected; it may also point to nothing on disk.
    return known != null ? known : new IncomingFile(new File(this.base, p), null, this);
  }

  /**
   * Selects all the files and folders of this zone (hidden ones aside).
   */
  public void loadExistingFiles() {
    for (File f : listAll(this.base)) {
      addIncomingFile(new IncomingFile(f, null, this));
    }
  }

  /**
   * Selects an incoming file; metadata files (under "META-INF") are kept apart.
   *
   * @param file the file
   */
  public void addIncomingFile(IncomingFile file) {
    String path = file.getPath();
    // A file outside the zone has no path and is never loaded.
    if (path == null || path.isEmpty()) return;
    // The first file selected for a path is kept, with its settings; selecting the same path again
    // does nothing.
    if (file.isMetadataPSML()) this.metadata.putIfAbsent(path, file);
    else this.incoming.putIfAbsent(path, file);
  }

  /**
   * Selects the files of this zone with a media type, giving them the labels, title and document
   * ID specified.
   *
   * @param mediatype the media type, for example "application/pdf" or "folder"
   * @param labels    the labels of these files, null to leave them
   * @param title     their title, null to leave it
   * @param docid     their document ID, null to leave it
   */
  public void addMediaType(String mediatype, String @Nullable [] labels, @Nullable String title,
      @Nullable String docid) {
    // The key is lower case so that getIncomingFiles(String) matches in any case; the list is made
    // even when no file matches, so that type then has an empty list.
    List<IncomingFile> files = this.byMediaType.computeIfAbsent(mediatype.toLowerCase(Locale.ROOT), k -> new ArrayList<>());
    for (File f : listAll(this.base)) {
      // Going through existingFile reuses a file already selected, so the settings below apply to
      // that object.
      IncomingFile file = existingFile(Files.safePath(this.base, f));
      if (file.isMetadataPSML() || !mediatype.equalsIgnoreCase(file.getMediatype())) continue;
      if (labels != null) file.setLabels(labels);
      if (title != null) file.setUsertitle(title);
      if (docid != null) file.setDocumentid(docid);
      // Calling this twice for the same type adds no file twice to its list.
      if (!files.contains(file)) files.add(file);
      // A file matched by media type is also selected for the load.
      addIncomingFile(file);
    }
  }

  /**
   * @return the incoming files selected, except the metadata files.
   */
  public Collection<IncomingFile> getIncomingFiles() {
    return Collections.unmodifiableCollection(this.incoming.values());
  }

  /**
   * @param mediatype a media type given to {@link #addMediaType(String, String[], String, String)}
   *
   * @return the incoming files selected for this media type (none if it was not given).
   */
  public List<IncomingFile> getIncomingFiles(String mediatype) {
    List<IncomingFile> files = this.byMediaType.get(mediatype.toLowerCase(Locale.ROOT));
    return files == null ? List.of() : Collections.unmodifiableList(files);
  }

  /**
   * @return the metadata files selected (those under "META-INF", and the folder itself).
   */
  public Collection<IncomingFile> getMetadataFiles() {
    return Collections.unmodifiableCollection(this.metadata.values());
  }

  /**
   * Finds the file that a metadata file describes: "META-INF/a/b.pdf.psml" describes "a/b.pdf".
   *
   * @param metadataFile a metadata file of this zone
   *
   * @return the file it describes, or null if there is none in this zone.
   */
  public @Nullable IncomingFile getCorrespondingNonMetadataFile(IncomingFile metadataFile) {
    String path = metadataFile.getPath();
    if (path == null) return null;
    String lower = path.toLowerCase(Locale.ROOT);
    String prefix = METADATA_FOLDER.toLowerCase(Locale.ROOT) + '/';
    if (!lower.startsWith(prefix) || !lower.endsWith(".psml")) return null;
    // The prefix and ".psml" are matched in any case, but the rest keeps its own case:
    // "meta-inf/a/B.pdf.PSML" gives "a/B.pdf".
    String original = path.substring(prefix.length(), path.length() - ".psml".length());
    // "META-INF/.psml" describes no file.
    if (original.isEmpty()) return null;
    IncomingFile file = existingFile(original);
    // The described file must exist on disk and must not be a metadata file itself.
    return file.exists() && !file.isMetadataPSML() ? file : null;
  }

  // Output
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns this zone as a "loadingzone" object: its upload ID, group and files.
   *
   * @param tree       true to print the folders of the zone with their content, as found on disk;
   *                   false for the list of files selected (and metadata files)
   * @param mediatypes whether to print the media types of the files selected, with their count
   *
   * @return what prints it
   */
  public UniversallyPrintable printable(boolean tree, boolean mediatypes) {
    return out -> {
      out.startObject("loadingzone");
      if (this.uploadID != null) out.field("uploadid", this.uploadID);
      out.field("group", this.groupName);
      if (mediatypes) printMediaTypes(out);
      out.startCollection("files", OutputPrinter.CollectionOption.JSON_ONLY);
      if (tree) {
        printTree(this.base, out);
      } else {
        // Both maps merged into one list sorted by path, so metadata files appear among the others
        // rather than after them.
        Map<String, IncomingFile> all = new TreeMap<>(this.incoming);
        all.putAll(this.metadata);
        for (IncomingFile f : all.values()) f.print(out);
      }
      out.endCollection();
      out.endObject();
    };
  }

  private void printMediaTypes(OutputPrinter out) {
    Map<String, Integer> counts = new TreeMap<>();
    for (IncomingFile f : this.incoming.values()) {
      // Metadata files are not counted; the TreeMap prints the media types in order.
      counts.merge(f.getMediatype(), 1, Integer::sum);
    }
    out.startCollection("mediatypes", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Map.Entry<String, Integer> type : counts.entrySet()) {
      out.startObject("mediatype");
      out.field("value", type.getKey());
      out.field("count", type.getValue().intValue());
      out.endObject();
    }
    out.endCollection();
  }

  private void printTree(File folder, OutputPrinter out) {
    for (File child : children(folder)) {
      IncomingFile f = new IncomingFile(child, null, this);
      // With false the object of the file is left open, so that a folder's "files" goes inside it;
      // the endObject below closes it.
      f.print(out, false);
      if (child.isDirectory()) {
        out.startCollection("files", OutputPrinter.CollectionOption.JSON_ONLY);
        printTree(child, out);
        out.endCollection();
      }
      out.endObject();
    }
  }

  // Helpers
  // ----------------------------------------------------------------------------------------------

  private static String normalize(String path) {
    // Backslashes become '/', and leading and trailing '/' are removed, so "\a\b/" and "a/b" are
    // the same key.
    String p = path.replace('\\', '/');
    while (p.startsWith("/")) p = p.substring(1);
    while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
    return p;
  }

  /**
   * @return the files and folders below a folder, parents before their content, hidden ones aside.
   */
  private static List<File> listAll(File folder) {
    List<File> all = new ArrayList<>();
    for (File child : children(folder)) {
      all.add(child);
      // Depth first, parents before their content, so a folder is selected before its files.
      if (child.isDirectory()) all.addAll(listAll(child));
    }
    return all;
  }

  private static List<File> children(File folder) {
    // Names starting with '.' are hidden and never listed or selected.
    File[] children = folder.listFiles(f -> !f.getName().startsWith("."));
    // listFiles gives null for a folder that does not exist or cannot be read, so a zone not yet
    // created has no files.
    if (children == null) return List.of();
    // Sorted so that listings and selection order are the same from one call to the next.
    Arrays.sort(children);
    return Arrays.asList(children);
  }

}
