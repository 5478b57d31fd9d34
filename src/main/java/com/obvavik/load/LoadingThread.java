package com.obvavik.load;

import com.obvavik.base.publication.Publications;
import com.obvavik.base.security.ClamAVCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.Nullable;

/**
 * Loads the files of a member's loading zone as URIs into a folder of a group.
 *
 * <p>The steps, each a {@link LoadingThreadAction} reporting to this thread's status, are: the
 * scripts of the upload request ({@link AntScript}), validation ({@link ValidatePSML}), the
 * overwrite check and registration ({@link Register}), the edits of the documents
 * ({@link MediateFragments}), the workflow ({@link AddWorkflow}), indexing ({@link Index}),
 * synchronising the folder ({@link SyncFolder}) and the notification ({@link SendNotification}).
 * A failure stops the load; registration undoes its own changes.
 *
 * <p>The files loaded are those selected in the zone (by an upload request), or all the files of
 * the zone when none was selected. The files under "META-INF" are metadata: "META-INF/a.pdf.psml"
 * is the metadata of "a.pdf" and the files under "META-INF/_urls/" are URLs to register.
 */
public final class LoadingThread extends ProcessThread {

  /**
   * What to do when a file to load already exists in the destination.
   */
  public enum OverwriteBehavior {

    /** Overwrite the existing files. */
    OVERWRITE,

    /** Load under a new name ("name-1.ext", "name-2.ext"...). */
    RENAME,

    /** Fail the load. */
    FAIL,

    /** Stop with an overwrite summary when some files exist; load when none does. */
    SUMMARY_IF_NEEDED,

    /** Always stop with an overwrite summary, so that the load can be confirmed. */
    SUMMARY_ALWAYS,

    /** Stop with an overwrite summary when some files exist; existing files are then renamed. */
    SUMMARY_RENAME
  }

  /** The prefix of the paths of URL files in a zone. */
  private static final String URLS_PREFIX = "meta-inf/_urls/";

  private final LoadingZone zone;

  private final @Nullable Long groupId;

  private @Nullable String groupOwner;

  private @Nullable URL destination = null;

  private boolean index = true;

  private boolean createXRefs = true;

  private boolean validateSchematron = true;

  private OverwriteBehavior overwrite = OverwriteBehavior.FAIL;

  private boolean overwriteExistingProperties = false;

  private boolean removeLoadingZone = false;

  private boolean malwareScan = false;

  private boolean syncFolder = false;

  private @Nullable AddWorkflow workflow = null;

  private SendNotification notification = new SendNotification(this);

  private final List<AntScript> scripts = new ArrayList<>();

  /** The steps started so far, for the status. */
  private final List<LoadingThreadAction> actions = new ArrayList<>();

  /** The overwrite summary when the load stopped for confirmation. */
  private @Nullable OverwriteSummary summary = null;

  /**
   * @param username      the username of the member loading the files
   * @param isContributor whether the member is a contributor of the group (the caller has made the
   *                      permission checks)
   * @param group         the group
   * @param zone          the loading zone
   */
  public LoadingThread(String username, boolean isContributor, Group group, LoadingZone zone) {
    super(username, "Loading files", group);
    this.zone = zone;
    // The group is kept by ID only, so both constructors behave the same after this.
    this.groupId = group.getId();
    this.groupOwner = zone.groupTemplate();
  }

  /**
   * @param username      the username of the member loading the files
   * @param isContributor whether the member is a contributor of the group (the caller has made the
   *                      permission checks)
   * @param groupid       the ID of the group
   * @param groupname     the name of the group
   * @param zone          the loading zone
   */
  public LoadingThread(String username, boolean isContributor, Long groupid, String groupname,
      LoadingZone zone) {
    // No group object is passed to the base thread, only its name in the thread name.
    super(username, "Loading files into " + groupname, null);
    this.zone = zone;
    this.groupId = groupid;
    this.groupOwner = zone.groupTemplate();
  }

  // Settings
  // ----------------------------------------------------------------------------------------------

  /**
   * Sets the defaults of a load without upload request: validate, index and create the XRefs,
   * fail when a file exists, keep the properties of existing files, no workflow, a silent
   * notification.
   */
  public void setDefaults() {
    // Only the settings listed are reset. The destination, scripts, malware scan, folder sync and
    // zone removal keep their values.
    this.index = true;
    this.createXRefs = true;
    this.validateSchematron = true;
    this.overwrite = OverwriteBehavior.FAIL;
    this.overwriteExistingProperties = false;
    this.workflow = null;
    this.notification = new SendNotification(this);
  }

  /**
   * @return the ID of the group the files are loaded into.
   */
  @Override
  public @Nullable Long getGroupID() {
    return this.groupId;
  }

  /**
   * @return the template of the group (its owner directory), null for the default.
   */
  public @Nullable String getGroupOwner() {
    return this.groupOwner;
  }

  /**
   * @param owner the template of the group (its owner directory), null for the default
   */
  public void setGroupowner(@Nullable String owner) {
    this.groupOwner = owner;
  }

  /**
   * @param url the URL of the folder the files are loaded into
   */
  public void setDestination(URL url) {
    this.destination = url;
    // The thread name changes to the destination path.
    setName("Loading files into " + url.getPath());
  }

  /**
   * @param index whether to index the URIs loaded
   */
  public void setIndex(boolean index) {
    this.index = index;
  }

  /**
   * @param createXRefs whether to create the XRefs of the documents
   */
  public void setCreateXRefs(boolean createXRefs) {
    this.createXRefs = createXRefs;
  }

  /**
   * @param validate whether invalid XML or PSML fails the load; otherwise errors are warnings
   */
  public void setValidateSchematron(boolean validate) {
    this.validateSchematron = validate;
  }

  /**
   * @param behavior what to do with existing files
   */
  public void setOverwrite(OverwriteBehavior behavior) {
    this.overwrite = behavior;
  }

  /**
   * @param overwrite whether the properties (title, labels, metadata...) of existing files are
   *                  replaced by those loaded
   */
  public void setOverwriteExistingProperties(boolean overwrite) {
    this.overwriteExistingProperties = overwrite;
  }

  /**
   * @param remove whether to delete the loading zone after a successful load
   */
  public void setRemoveLoadingZone(boolean remove) {
    this.removeLoadingZone = remove;
  }

  /**
   * @param scan whether the files must be scanned for malware before they are loaded
   */
  public void setMalwareScan(boolean scan) {
    this.malwareScan = scan;
  }

  /**
   * @param sync whether the URIs of the destination folder that are not loaded are archived
   */
  public void setSyncFolder(boolean sync) {
    this.syncFolder = sync;
  }

  /**
   * @param workflow the workflow to add to the documents loaded, null for none
   */
  public void setWorkflow(@Nullable AddWorkflow workflow) {
    this.workflow = workflow;
  }

  /**
   * @param sender the notification of the load
   */
  public void setNotificationSender(SendNotification sender) {
    this.notification = sender;
  }

  /**
   * @return the notification of the load.
   */
  public SendNotification getNotificationSender() {
    return this.notification;
  }

  /**
   * @param script a script to run on an uploaded file before the files are loaded
   */
  public void addAntScript(AntScript script) {
    this.scripts.add(script);
  }

  // Process
  // ----------------------------------------------------------------------------------------------

  @Override
  public void cancel() {
    // The base cancel comes first, so an action started after this sees the cancellation in
    // start().
    super.cancel();
    // actions is guarded by its own lock because cancel and writeThreadElements run on other
    // threads.
    synchronized (this.actions) {
      for (LoadingThreadAction action : this.actions) action.cancel();
    }
  }

  @Override
  public void process() {
    URL url = this.destination;
    // Fails before any step, so the zone is left untouched.
    if (url == null) {
      fail("No destination folder for the load");
      return;
    }
    updateStatus(ProcessStage.Status.INPROGRESS, "Loading files from the loading zone");

    // Scripts first, as they may add files to the zone
    for (AntScript script : this.scripts) {
      start(script);
      script.run();
      if (stopped()) return;
    }

    // The files selected, or the whole zone
    if (this.zone.getIncomingFiles().isEmpty() && this.zone.getMetadataFiles().isEmpty()) {
      // Files added by the scripts count as a selection, so the whole zone is loaded only when
      // nothing was selected.
      this.zone.loadExistingFiles();
    }
    List<IncomingFile> files = new ArrayList<>();
    for (IncomingFile f : this.zone.getIncomingFiles()) {
      // Selected files that no longer exist on disk are dropped without a warning.
      if (f.exists()) files.add(f);
    }
    // Folders before their content
    files.sort(Comparator.comparing(IncomingFile::getPath));
    // Keyed by object identity, so lookups must use the same IncomingFile objects as files and
    // register.
    Map<IncomingFile, File> metadataFiles = new IdentityHashMap<>();
    for (IncomingFile f : files) {
      File m = metadataFileOf(f);
      if (m != null) metadataFiles.put(f, m);
    }
    List<IncomingFile> urls = new ArrayList<>();
    // Drops a file selected twice and keeps the order, so each file is validated once.
    Set<IncomingFile> toValidate = new LinkedHashSet<>(files);
    for (IncomingFile m : this.zone.getMetadataFiles()) {
      if (!m.exists() || m.getFile().isDirectory()) continue;
      toValidate.add(m);
      String path = m.getPath().toLowerCase(Locale.ROOT);
      // Paths are lower-cased, so "META-INF/_URLs/x.psml" is a URL file too.
      if (path.startsWith(URLS_PREFIX) && path.endsWith(".psml")) urls.add(m);
    }
    for (File m : metadataFiles.values()) {
      // Selected in the zone, so that the validation result stays on the same object
      IncomingFile mf = this.zone.existingFile(relative(m));
      // The metadata file becomes part of the selection that is loaded.
      this.zone.addIncomingFile(mf);
      toValidate.add(mf);
    }
    // Metadata without any file or URL to load fails the load.
    if (files.isEmpty() && urls.isEmpty()) {
      fail("There are no files to load in the loading zone");
      return;
    }
    // The scan covers everything validated: the files, their metadata and the URL files.
    if (this.malwareScan && !checkMalwareScan(toValidate)) return;

    // Validate
    ValidatePSML validate = new ValidatePSML(this);
    // When validation is off, errors only become warnings. Validation still runs.
    validate.setErrorsAsWarnings(!this.validateSchematron);
    start(validate);
    validate.run(new ArrayList<>(toValidate));
    if (stopped()) return;

    // Check for existing files, then register
    String[] eventLabels = this.notification.getLabels();
    Register register = new Register(this, this.zone, url, this.overwrite, true, eventLabels);
    register.setOverwriteProperties(this.overwriteExistingProperties);
    register.addFiles(files);
    for (IncomingFile u : urls) register.addURL(u);
    start(register);
    OverwriteSummary result = register.checkOverwrite();
    // No summary, a conflict summary or a stop ends the load. The generated metadata is removed
    // with it.
    if (result == null || result == OverwriteSummary.CONFLICT_SUMMARY || stopped()) {
      removeGeneratedMetadata(register);
      return;
    }
    // SUMMARY_ALWAYS stops even with an empty summary. The two other summary modes stop only when
    // some file exists.
    if (this.overwrite == OverwriteBehavior.SUMMARY_ALWAYS
        || ((this.overwrite == OverwriteBehavior.SUMMARY_IF_NEEDED || this.overwrite == OverwriteBehavior.SUMMARY_RENAME)
            && !result.isEmpty())) {
      // The thread completes rather than fails. writeThreadElements then shows the summary.
      this.summary = result;
      removeGeneratedMetadata(register);
      complete("Overwrite summary ready: load again to confirm");
      return;
    }
    // The overwrite check generates the metadata of new files, under their path in the destination
    for (IncomingFile f : register.getFilesWithMetadataCreated()) {
      // putIfAbsent keeps uploaded metadata over the generated metadata.
      File m = metadataFileOf(f);
      if (m != null) metadataFiles.putIfAbsent(f, m);
    }
    register.perform();
    if (stopped()) {
      removeGeneratedMetadata(register);
      return;
    }

    // Edits of the documents and their metadata
    List<IncomingFile> loaded = new ArrayList<>();
    // Only files that registration gave a URI ID are edited, indexed and notified.
    for (IncomingFile f : files) if (f.getUriID() != null) loaded.add(f);
    for (IncomingFile u : urls) if (u.getUriID() != null) loaded.add(u);
    MediateFragments mediate = new MediateFragments(this, this.createXRefs, this.overwriteExistingProperties,
        eventLabels, register.getReverts(), url);
    for (IncomingFile f : loaded) {
      // A URL file is its own metadata.
      File metadata = urls.contains(f) ? f.getFile() : metadataFiles.get(f);
      // Metadata that failed validation is not applied
      boolean skip = metadata != null && isInvalidMetadata(metadata);
      mediate.addURI(f.getUriID(), register.wasCreated(f.getUriID()), register.getBackupFile(f), metadata, skip);
    }
    start(mediate);
    mediate.run();
    if (stopped()) return;

    // Publications holding the documents changed
    Set<Long> publicationUpdates = new LinkedHashSet<>(register.getPublicationUpdateUris());
    publicationUpdates.addAll(mediate.getPublicationUpdateUris());
    // Publications are updated before indexing, so the index sees the updated publications.
    for (Long uriid : publicationUpdates) Publications.updateURI(uriid);

    // Workflow of the documents
    Index indexer = new Index(this);
    // The indexer exists even when indexing is off, because the workflow is given it.
    if (this.workflow != null) {
      List<IncomingFile> documents = new ArrayList<>();
      for (IncomingFile f : loaded) {
        // Workflows go only on PSML documents, never on URLs.
        if ("psml".equalsIgnoreCase(f.getExtension()) && !urls.contains(f)) documents.add(f);
      }
      start(this.workflow);
      this.workflow.addWorkflow(documents, indexer);
      if (stopped()) return;
    }

    // Index
    if (this.index) {
      for (IncomingFile f : loaded) indexer.addURI(f.getUriID(), register.wasCreated(f.getUriID()));
      // Folders created by registration are indexed as new.
      for (Long folder : register.getCreatedFolderURIIDs()) indexer.addURI(folder, true);
      for (Long xref : register.getXRefUris()) indexer.addXrefURI(xref, false);
      for (Long xref : mediate.getTargetTranscludingUris()) indexer.addXrefURI(xref, false);
      indexer.setPublicationUpdates(register.getPublicationUpdates());
      indexer.setCommentUris(register.getCommentUris());
      start(indexer);
      indexer.run();
      if (stopped()) return;
    }

    // Archive what is no longer in the folder
    if (this.syncFolder) {
      SyncFolder sync = new SyncFolder(this, url);
      start(sync);
      sync.run(loaded);
      if (stopped()) return;
    }

    // Notification
    SendNotification sender = this.notification;
    Long folderId = register.getDestinationFolderURIID();
    if (folderId != null) sender.setDestinationFolderURIID(folderId);
    // Warnings from every earlier step go into the notification.
    for (ProcessStage stage : getStages()) {
      if (stage.status() == ProcessStage.Status.WARNING) sender.addWarning(stage.message());
    }
    List<IncomingFile> attachments = new ArrayList<>();
    // Folders are never attachments.
    for (IncomingFile f : loaded) if (!"folder".equals(f.getMediatype())) attachments.add(f);
    start(sender);
    sender.send(attachments);
    if (stopped()) return;

    // The zone is cleaned only after every step succeeded. Any stop leaves it in place so the load
    // can be run again.
    cleanZone(metadataFiles.values(), urls);
    complete("Loaded " + loaded.size() + (loaded.size() == 1 ? " file" : " files") + " into " + url.getPath());
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    OverwriteSummary s = this.summary;
    // An empty summary is not written.
    if (s != null && !s.getXML().isEmpty()) {
      out.field("overwrite-summary", s.getXML(), OutputPrinter.FieldOption.XML_COPY);
    }
    List<LoadingThreadAction> started;
    synchronized (this.actions) {
      // The list is copied under the lock and printed outside it, so printing does not hold up
      // start or cancel.
      started = List.copyOf(this.actions);
    }
    if (started.isEmpty()) return;
    out.startCollection("actions", OutputPrinter.CollectionOption.JSON_ONLY);
    for (LoadingThreadAction action : started) action.print(out);
    out.endCollection();
  }

  // Helpers
  // ----------------------------------------------------------------------------------------------

  private void start(LoadingThreadAction action) {
    synchronized (this.actions) {
      this.actions.add(action);
    }
    // cancelled while the previous step ran
    if (wasCancelled()) action.cancel();
  }

  /**
   * @return whether the load must stop: cancelled or failed.
   */
  private boolean stopped() {
    // Any fail message, from this thread or from a step, stops the load.
    return wasCancelled() || getFailMessage() != null;
  }

  /**
   * Scans the files with the ClamAV daemon of the global setting "malwareScanner": the load fails
   * on a file that it does not report clean, or when it does not answer. Set to "test", files are
   * loaded unscanned with a warning.
   */
  private boolean checkMalwareScan(Collection<IncomingFile> files) {
    String scanner = GlobalSettings.getString("malwareScanner", "");
    // "test" skips scanning with a warning instead of failing.
    if ("test".equals(scanner)) {
      updateStatus(ProcessStage.Status.WARNING, "Malware scanner in test mode: files were not scanned");
      return true;
    }
    ClamAVCheck clamav = ClamAVCheck.fromProperty(scanner);
    for (IncomingFile f : files) {
      File file = f.getFile();
      // Folders and entries without a file are not scanned.
      if (file == null || !file.isFile()) continue;
      try {
        String answer = clamav.scan(file);
        // Any answer not ending with " OK" refuses the file, and the first refusal stops the scan.
        if (!answer.endsWith(" OK")) {
          fail("File " + f.getPath() + " refused by the malware scanner: " + answer);
          return false;
        }
      } catch (IOException ex) {
        // A scanner that cannot be reached fails the load rather than loading the files unscanned.
        fail("Malware scanner '" + scanner + "' is not available: files were not loaded");
        return false;
      }
    }
    return true;
  }

  /**
   * @return the metadata file of a file in the zone ("META-INF/{path}.psml"), or null if none.
   */
  private @Nullable File metadataFileOf(IncomingFile file) {
    // Folders never have metadata.
    if ("folder".equals(file.getMediatype())) return null;
    // For "a/b.pdf" this is "{zone}/META-INF/a/b.pdf.psml".
    File metadata = new File(new File(this.zone.baseDirectory(), "META-INF"), file.getPath() + ".psml");
    return metadata.isFile() ? metadata : null;
  }

  private String relative(File file) {
    return Files.safePath(this.zone.baseDirectory(), file);
  }

  /**
   * @return whether validation marked this metadata file as invalid.
   */
  private boolean isInvalidMetadata(File metadata) {
    IncomingFile m = this.zone.existingFile(relative(metadata));
    // Only the attribute value "true" marks a file invalid. A missing attribute counts as valid.
    return "true".equals(m.getAttribute(FileAttribute.VALIDATION_FAILED));
  }

  /**
   * Removes the metadata files that the overwrite check generated, so that a later load does not
   * take them for metadata uploaded.
   */
  private void removeGeneratedMetadata(Register register) {
    for (IncomingFile f : register.getFilesWithMetadataCreated()) {
      File m = metadataFileOf(f);
      if (m != null) FileUtils.deleteQuietly(m);
    }
  }

  /**
   * Removes what the load consumed from the zone: the metadata and URL files, then the empty
   * folders; or the whole zone if it must be removed.
   */
  private void cleanZone(Iterable<File> metadata, List<IncomingFile> urls) {
    File base = this.zone.baseDirectory();
    if (this.removeLoadingZone) {
      FileUtils.deleteQuietly(base);
      return;
    }
    for (File m : metadata) FileUtils.deleteQuietly(m);
    for (IncomingFile u : urls) FileUtils.deleteQuietly(u.getFile());
    // Empty folders are removed last, after the files in them are gone.
    deleteEmptyFolders(base);
  }

  private static void deleteEmptyFolders(File folder) {
    // Only subfolders are listed, so files are never deleted here, and the base folder itself is
    // kept.
    File[] children = folder.listFiles(File::isDirectory);
    if (children == null) return;
    for (File child : children) {
      // Depth first: children are emptied before their parent is checked, so a chain of empty
      // folders goes at once.
      deleteEmptyFolders(child);
      String[] left = child.list();
      // A folder that cannot be deleted now is deleted when the JVM exits.
      if (left != null && left.length == 0 && !child.delete()) child.deleteOnExit();
    }
  }

}
