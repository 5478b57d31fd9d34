package com.obvavik.load;

import com.obvavik.base.document.StructureBuilder;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputPrinter.FieldOption;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage.Status;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.ObjectStateException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Labels;
import com.obvavik.load.LoadingThread.OverwriteBehavior;
import com.obvavik.url.DefaultURLCreator;
import com.obvavik.url.URLException;
import com.obvavik.util.MemberTempFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.Nullable;
import org.obvavik.psml.process.ProcessException;
import org.obvavik.psml.process.util.XMLUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registration step of a loading thread.
 * <p>Once the files are moved and ready in a specific folder on the server, this
 * component will perform the actual registration.
 *
 * <p><ul>
 * <li>Check if the file/URI already exists. If yes, see the overwrite behavior for
 * the current loading thread.</li>
 * <li>Register the URI {@link URIRule#createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(com.obvavik.db.Database, com.obvavik.db.Transaction, String, String, int, String, String, String, String, String, String, boolean, java.util.Collection)}</li>
 * <li>Register the History XLink for created folders.</li>
 * </ul>
 */
public final class Register implements LoadingThreadAction {

  /**
   * Denotes the type of publication update.
   */
  public enum UpdateType {
    CREATED,
    DELETED,
    MODIFIED,
    MODIFIED_ID
  }

  /**
   * A publication update.
   */
  public static final class PublicationUpdate {

    public final Publication publication;

    public final UpdateType type;

    /**
     *
     * @param pub The publication updated.
     * @param t the type of change.
     */
    public PublicationUpdate(Publication pub, UpdateType t) {
      this.publication = pub;
      this.type = t;
    }
  }

  private static final Logger GENERAL_LOGGER = LoggerFactory.getLogger(Register.class);

  // marks a path for which no existing URI was found
  private static final String STAR = "*";

  private static final String SLASH = "/";
  private static final char SLASH_CHAR = '/';

  /**
   * Name of file listing all files uploaded, both those created (or modified) and those
   * unchanged but part of the upload.
   */
  public static final String MANIFEST_FILE_NAME = "uploaded-uris.xml";

  /**
   * List of files contained by this loading thread, which may or may not need registration.
   */
  private final List<IncomingFile> filesToRegister = new ArrayList<>();

  /**
   * List of urls contained by this loading thread, which may or may not need registration.
   */
  private final List<IncomingFile> urlsToRegister = new ArrayList<>();

  /**
   * Files converted and which will need to go back to their root folders
   * if something goes wrong.
   */
  private final Map<Long, IncomingFile> toRevert = new HashMap<>();

  /**
   * Publications for which we should index
   */
  private final List<PublicationUpdate> publicationUpdates = new ArrayList<>();

  /**
   * The loading thread which started this processing.
   */
  private final LoadingThread parent;

  /**
   * The loading zone for the loading thread.
   */
  private final LoadingZone loadingZone;

  /**
   * URL of the destination folder.
   */
  private final URL url;

  /**
   * Defines how to handle overwritting of existing files?
   */
  private final OverwriteBehavior overwrite;

  private final String @Nullable [] uriHistoryEventLabels;

  /**
   * Does this register step overwrite URI properties?
   * By default, only update properties which were missing.
   */
  private boolean overwriteProperties = false;

  private boolean createManifest = true;

  /**
   * Parent group uris for the thread group id.
   */
  private final List<GroupURI> guris = new ArrayList<>();

  /**
   * Map of files to file backups.
   */
  private final Map<String, File> backups = new HashMap<>();

  /**
   * PSML files newly stored, deleted on cleanup.
   */
  private final List<File> stored = new ArrayList<>();

  /**
   * Number of files and URLs processed so far, for status.
   */
  private int currentFile = 0;

  /**
   * Whether the current loading thread was cancelled.
   */
  private boolean cancelled = false;

  /**
   * Whether the overwrite check was done.
   */
  private boolean overwriteChecked = false;

  /**
   * Documents for which metadata file was created.
   */
  private final List<IncomingFile> filesWithMetadataCreated = new ArrayList<>();

  /**
   * IDs of the folder URIs created.
   */
  private final List<Long> createdFolderURIID = new ArrayList<>();

  /**
   * Destination folder for the current loading.
   */
  private @Nullable Long destinationFolderURIID = null;

  /**
   * Keeps track of all uploaded files writing them to a (temporary) manifest file.
   */
  private @Nullable XMLWriter urisOutput = null;

  private final Collection<Long> created = new ArrayList<>();

  private final Map<String, String> realPaths = new HashMap<>();

  /**
   * URIs whose XRefs were updated.
   */
  private final Set<Long> xrefUris = new HashSet<>();

  /**
   * URIs whose title or type changed.
   */
  private final Set<Long> commentUris = new HashSet<>();

  /**
   * URIs which were changed during registration.
   */
  private final Set<Long> publicationUpdateUris = new HashSet<>();

  /**
   * Create a new Register component.
   *
   * @param dad The parent loading thread.
   * @param zone The loading thread directory.
   * @param folderurl The destination folder.
   * @param behavior The overwrite behavior.
   * @param manifest whether to create a manifest.
   * @param eventLabels The labels for URI history events.
   */
  public Register(LoadingThread dad, LoadingZone zone, URL folderurl,
      OverwriteBehavior behavior, boolean manifest, String @Nullable [] eventLabels) {
    this.parent = dad;
    this.loadingZone = zone;
    this.url = folderurl;
    this.overwrite = behavior;
    this.createManifest = manifest;
    this.uriHistoryEventLabels = eventLabels;
  }

  /**
   * Sets whether this register step overwrites properties.
   *
   */
  public void setOverwriteProperties(boolean overwriteProp) {
    this.overwriteProperties = overwriteProp;
  }

  @Override
  public String name() {
    return "Register";
  }

  @Override
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    out.field("current", this.currentFile);
    out.field("total", this.filesToRegister.size() + this.urlsToRegister.size());
    out.field("name", name(), FieldOption.XML_TEXT);
    out.endObject();
  }

  /**
   * Set the cancellation flag.
   */
  @Override
  public void cancel() {
    this.cancelled = true;
  }

  public boolean wasCreated(Long uriid) {
    return this.created.contains(uriid);
  }

  /**
   * Check whether the source folder contains files which would overwrite
   * files which are already stored by the CMS.
   *
   */
  public @Nullable OverwriteSummary checkOverwrite() {
    // A second call returns an empty summary rather than repeating the checks, since the first
    // call already mutated file paths and metadata state.
    if (this.overwriteChecked)
      return new OverwriteSummary(null, null);

    try (Database db = Database.open()) {

      // check if aborted...
      if (this.cancelled) return null;

      Transaction tr = new Transaction(db);
      try {

        tr.begin();

        OverwriteSummary result = checkOverwrite(db);
        this.overwriteChecked = true;

        // returned null because something failed and parent was notified..
        if (result == null || result == OverwriteSummary.CONFLICT_SUMMARY) {
          tr.abort();
        } else {
          result.printToXML(db);
          tr.commit();
        }
        return result;

      } catch (Exception e) {
        this.parent.fail("Failed to check for overwrite: "+e.getMessage());
        tr.abort();
        return null;
      }
    } catch (OpenDatabaseException e) {
      parent.fail("Failed to open the database:"+e.getMessage());
      return null;
    }
  }

  /**
   * Real registration.
   *
   */
  public void perform() {
    // perform relies on paths resolved and metadata files created by checkOverwrite, so it refuses
    // to run before it.
    if (!this.overwriteChecked) {
      this.parent.fail("Should check for overwrite first!");
      return;
    }
    try (Database db = Database.open()) {

      // check if aborted...
      if (this.cancelled) return;

      Transaction tr = new Transaction(db);
      try {
        // Start transaction
        tr.begin();

        Group group = DatabaseQuery.getGroupById(db, this.parent.getGroupID());

        // make sure we have the required groupURIs
        if (!ensureValidParentGroupURIs(db)) {
          tr.abort();
          return;
        }

        Member author = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());

        // Creates missing folder URIs in the same transaction, so an abort also drops them.
        if (!ensureFolderURIExists(db, tr, author)) {
          tr.abort();
          return;
        }

        FileOutputStream urisOutputStream = prepareManifestFile(author, group);

        int counter = 0;
        // First process folders and files...
        for (IncomingFile toRegister : this.filesToRegister) {
          // check if aborted...
          if (this.cancelled) break;

          try {
            // read info from file attributes
            String originalFullPath = toRegister.getFile().getAbsolutePath();
            toRegister.resolve();

            // Each failure branch undoes moved files and backups before aborting the transaction,
            // in that order, so files on disk match the rolled-back database.
            if (invalidDocID(toRegister, db, false, author)) {
              revert();
              cleanup();
              tr.abort();
              closeManifestFile(urisOutputStream);
              return;
            }

            if (!moveFile(toRegister, db)) {
              revert();
              cleanup();
              tr.abort();
              closeManifestFile(urisOutputStream);
              return;
            }

            // Go on and register this file as a URI
            URI uri = registerFile(db, toRegister, group, author);

            // need uri to be set for rolling back register
            this.toRevert.put(uri.getId(), toRegister);

            // if PSML doc, create structure
            if (URIRule.isPSML(uri) && !uri.isExternal()) {
              if (!createStructure(toRegister.getFile(), uri, group, author, db)) {
                revert();
                cleanup();
                tr.abort();
                closeManifestFile(urisOutputStream);
                return;
              }
            }

            toRegister.setUriID(uri.getId());

            // Delete any PS attributes from the file now that it's registered ok (ie in the db, on the server)
            FileAttributes.clear(new File(originalFullPath));

            // files registered, cool!
            this.currentFile++;
            this.parent.updateStatus(Status.INPROGRESS, "Registered file "+toRegister.getFile().getName()+" as URI "+uri.getId());

            addURIToManifestFile(uri);

            // Commits every 1001 items to keep transactions bounded; rows committed this way are
            // not undone by a later abort, although revert still moves the files back.
            if (counter++ == 1000) {
              tr.commitAndStart();
              counter = 0;
            }
          } catch (Exception ex) {
            closeManifestFile(urisOutputStream);
            revertOverwritten(toRegister);
            revert();
            cleanup();
            tr.abort();
            this.parent.fail("Failed to register file "+toRegister.getFile().getName()+": "+ex.getMessage());
            GENERAL_LOGGER.error("Failed to register file", ex);
            return;
          }
        }

        // Second process urls...
        for (IncomingFile toRegister : this.urlsToRegister) {
          // check if aborted...
          if (this.cancelled) break;

          toRegister.resolve();
          URI uri = registerURL(db, toRegister, author);
          // A URL that cannot be registered is skipped with a warning and never fails the whole
          // load.
          if (uri != null) {

            this.toRevert.put(uri.getId(), toRegister);

            toRegister.setUriID(uri.getId());

            this.parent.updateStatus(Status.INPROGRESS, "Registered URL "+toRegister.getFile().getName()+" as URI "+uri.getId());

            addURLToManifestFile(uri);
          }
          // files registered, cool!
          this.currentFile++;
          if (counter++ == 1000) {
            tr.commitAndStart();
            counter = 0;
          }
        }

        // Check if aborted
        if (this.cancelled) {
          revert();
          cleanup();
          tr.abort();
          closeManifestFile(urisOutputStream);
          return;
        }

        // Clean up
        tr.commit();
        // The manifest is closed only after commit so that it lists URIs that were actually
        // stored.
        closeManifestFile(urisOutputStream);

        // Empties the loading zone only on success; on failure revert moves the files back into
        // it.
        cleanupFolders();

      } catch (Throwable ex) {
        revert();
        cleanup();
        this.parent.fail("Failed to run register action : "+ex.getMessage());
        GENERAL_LOGGER.error("Failed to run register action", ex);
        tr.abort();
        return;
      }

    } catch (OpenDatabaseException e) {
      this.parent.fail("Failed to open the database:"+e.getMessage());
    }
  }

  public void addFiles(Collection<IncomingFile> files) {
    this.filesToRegister.addAll(files);
  }

  public void addURL(IncomingFile url) {
    if (!this.urlsToRegister.contains(url))
      this.urlsToRegister.add(url);
  }

  public @Nullable File getBackupFile(IncomingFile original) {
    return this.backups.get(original.getPath());
  }

  public List<IncomingFile> getFilesWithMetadataCreated() {
    return this.filesWithMetadataCreated;
  }

  public List<PublicationUpdate> getPublicationUpdates() {
    return this.publicationUpdates;
  }

  public Map<Long, IncomingFile> getReverts() {
    return this.toRevert;
  }

  /**
   * Returns null when no manifest is wanted or it could not be created; all manifest methods then
   * do nothing, and a failure here only warns.
   */
  private @Nullable FileOutputStream prepareManifestFile(@Nullable Member author, @Nullable Group group) throws IOException {
    if (author == null || group == null || !this.createManifest)
      return null;
    File tempFolder = MemberTempFiles.getTempFolder(author, group);
    String uploadid = this.loadingZone.uploadID();
    // Prefixing the upload ID keeps manifests of separate uploads for the same member and group
    // from overwriting each other.
    String manifestName = (uploadid != null ? uploadid+"-" : "")+MANIFEST_FILE_NAME;
    File outputFile = new File(tempFolder, manifestName);
    try {
      if (!outputFile.exists() && !outputFile.createNewFile()) {
        this.parent.updateStatus(Status.WARNING, "Failed to create manifest file "+outputFile.getAbsolutePath());
        return null;
      }
      FileOutputStream urisOutputStream = new FileOutputStream(outputFile);
      this.urisOutput = new XMLWriterImpl(new OutputStreamWriter(urisOutputStream, StandardCharsets.UTF_8));
      this.urisOutput.openElement("uris");
      return urisOutputStream;
    } catch (IOException e) {
      this.parent.updateStatus(Status.WARNING, "Failed to create/write to manifest file: "+e.getMessage());
    }
    return null;
  }

  private void addURLToManifestFile(@Nullable URI uri) {
    if (this.urisOutput != null && uri != null) {
      try (UniversalPrinter p = UniversalPrinter.newWriter(OutputType.XML)) {
        p.writeExternalURI(uri);
        this.urisOutput.writeXML(p.toString());
      } catch (IOException e) {
        this.parent.updateStatus(Status.WARNING, "Failed to write URL "+uri.getId()+" to manifest file: "+e.getMessage());
      }
    }
  }
  private void addURIToManifestFile(@Nullable URI uri) {
    if (this.urisOutput != null && uri != null) {
      try (UniversalPrinter p = UniversalPrinter.newWriter(OutputType.XML)) {
        p.writeURI(uri);
        this.urisOutput.writeXML(p.toString());
      } catch (IOException e) {
        this.parent.updateStatus(Status.WARNING, "Failed to write URI "+uri.getId()+" to manifest file: "+e.getMessage());
      }
    }
  }

  /**
   * Closes the root "uris" element before closing the writer so the manifest is well-formed XML.
   */
  private void closeManifestFile(@Nullable FileOutputStream stream) {
    if (this.urisOutput != null && stream != null) {
      try {
        this.urisOutput.closeElement();
        this.urisOutput.close();
        stream.close();
      } catch (IOException e) {
        this.parent.updateStatus(Status.WARNING, "Failed to close manifest file: "+e.getMessage());
      }
    }
  }

  private @Nullable OverwriteSummary checkOverwrite(Database db) throws QueryFailedException, IOException {

    String destinationFolder = this.url.getPath();
    File afolder = new File(URIRule.getRealPath(destinationFolder));
    OverwriteSummary summary = new OverwriteSummary(afolder, destinationFolder);
    boolean foundExisting = false;
    for (IncomingFile file : this.filesToRegister) {
      File destination = computeDestination(file, db);
      // special case when overwriting with descriptor file - we really don't care about
      // the destination - just that metadata file gets created and then dealt with later
      if (this.overwrite == OverwriteBehavior.OVERWRITE
          || this.overwrite == OverwriteBehavior.RENAME
          || this.overwrite == OverwriteBehavior.FAIL
          || this.overwrite == OverwriteBehavior.SUMMARY_IF_NEEDED) {
        if ((this.overwriteProperties || !destination.exists()) && file.checkMetadataFile(this.loadingZone)) {
          this.filesWithMetadataCreated.add(file);
        }
        if (this.overwrite == OverwriteBehavior.OVERWRITE || this.overwrite == OverwriteBehavior.RENAME) {
          continue;
        }
      }

      // Does the file exists or is it likely to exists?
      boolean found = destination.exists();
      // A missing PSML file in an existing folder may still be a registered URI, so the database
      // is checked before treating it as new.
      if (!found && URIRule.isPSML(destination) && destination.getParentFile().exists()) {
        // we can check if it's a used filename
        URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db,
            url.getProtocol(), url.getHost(),
            url.getPort() == -1? Rules.getDefaultPort(url.getProtocol()) : url.getPort(),
            buildPath(file.getPath()));
        found = uri != null ;
      }

      if (found) {
        if (this.overwrite == OverwriteBehavior.FAIL) {
          this.parent.fail("Document "+file.getPath()+" already exists and overwrite is disabled.");
          return OverwriteSummary.CONFLICT_SUMMARY;
        }
        summary.addExistingObject(file);
        foundExisting = true;
      } else {
        summary.addObjectToCreate(file);
      }
    }
    // With OVERWRITE, URLs are not checked at all and do not appear in the summary.
    if (this.overwrite != OverwriteBehavior.OVERWRITE) {
      for (IncomingFile toRegister : this.urlsToRegister) {
        String urlString = toRegister.getAttribute(FileAttribute.URL);
        if (urlString == null) {
          this.parent.fail("Missing URL for url "+toRegister.getPath());
          return null;
        }
        URL url;
        try {
          url = RuleUtils.urlEncodeNormalize(urlString);
        } catch (MalformedURLException ex) {
          this.parent.fail("Failed to compute normalized URL for url "+toRegister.getPath()+": "+ex.getMessage());
          return null;
        }
        URI uri;
        try {
          uri = URIRule.getURIByURL(db, url);
        } catch (DatabaseException ex) {
          this.parent.fail("Failed to check for existing URI for url "+toRegister.getPath()+": "+ex.getMessage());
          return null;
        }
        if (uri != null) {
          if (this.overwrite == OverwriteBehavior.FAIL) {
            this.parent.fail("URL "+toRegister.getPath()+" already exists and overwrite is disabled.");
            return OverwriteSummary.CONFLICT_SUMMARY;
          }
          summary.addExistingObject(toRegister);
          foundExisting = true;
        } else {
          summary.addObjectToCreate(toRegister);
        }
      }
    }
    // When nothing already exists, an empty summary is returned instead so that the caller sees
    // there is nothing to confirm.
    if ((this.overwrite == OverwriteBehavior.SUMMARY_IF_NEEDED || this.overwrite == OverwriteBehavior.FAIL) && !foundExisting) {
      return new OverwriteSummary(afolder, destinationFolder);
    }
    return summary;
  }

  /**
   * The structure XLink is only rewritten when the computed structure differs from the stored one;
   * a URI created in this upload takes its creation date.
   */
  private boolean createStructure(File file, URI uri, Group group, Member author, Database db) {
    try  {
      group = GroupRule.getEditGroup(db, group, uri);
      XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, group, null);
      @Nullable String existingStructure = structure == null? null : ((Content) structure.getContents().next()).getData();
      StructureBuilder builder =  new StructureBuilder();
      List<String> frags = URIRule.loadFragments(uri, group, false, db);
      if (frags != null) {
        for (String frag : frags) {
          builder.addExistingFragmentID(frag);
        }
      }
      builder.setOldStructure(existingStructure);
      // Existing fragment IDs are registered first so the builder can keep them stable when
      // reparsing the file.
      XMLUtils.parse(new FileInputStream(file), builder);
      String newStructure = builder.getStructureXML();
      if (existingStructure == null || !existingStructure.equals(newStructure)) {
        boolean justCreated = this.created.contains(uri.getId());
        Date creationDate = justCreated? new Date(uri.getDateCreated().getTime()) : null;
        XLinkRule.createStructureXLink(uri, group, db, newStructure, author, creationDate,
            "Document Upload", !justCreated);
      }
      return true;
    } catch (DatabaseException | IOException | ProcessException ex) {
      this.parent.fail("Failed to create structure: "+ex.getMessage()+".");
      return false;
    }
  }

  /**
   * Called both from the overwrite check and again from moveFile; with RENAME the second call may
   * pick a different name if files appeared in between.
   */
  private File computeDestination(IncomingFile file, Database db) {
    String filepath = file.getPath();
    String realpath = realPath(filepath, db);
    // Mutates the incoming file's path to the real path, so later calls to getPath see the
    // resolved path.
    file.updatePath(realpath);

    File afolder = new File(URIRule.getRealPath(RuleUtils.urlEncodeFilepath(this.url.getPath())));

    File destination = new File(afolder, realpath);
    if (destination.exists() &&
      (this.overwrite == OverwriteBehavior.RENAME ||
       this.overwrite == OverwriteBehavior.SUMMARY_RENAME)) {
      // we must rename our file! find a new name
      int lastDot = filepath.lastIndexOf('.');
      String originalPath;
      String extension;
      // lastDot > 0 keeps a leading dot as part of the name rather than treating it as the
      // extension.
      if (lastDot > 0) {
        originalPath = filepath.substring(0, lastDot);
        extension = filepath.substring(lastDot);
      } else {
        originalPath = filepath;
        extension = "";
      }
      String newpath = null;
      int counter = 1;
      // Tries "name-1.ext", "name-2.ext" and so on until an unused real path is found; a name
      // whose only dot is at index 0, such as ".psml", gets the counter appended after the whole
      // name.
      while (destination.exists()) {
        // try next available
        newpath = originalPath+"-"+(counter++)+extension;
        destination = new File(afolder, realPath(newpath, db));
      }
      // Only reached when renaming, so newpath is always set by the loop at least once here.
      file.updatePath(newpath);
    }
    return destination;
  }

  private void cleanupFolders() {
    File[] remainings = this.loadingZone.baseDirectory().listFiles();
    if (remainings != null) {
      for (File file : remainings) {
        if (!file.delete()) {
          file.deleteOnExit();
        }
      }
    }
  }

  public void cleanup() {
    // Draining the map one entry at a time lets cleanBackup run for each backup even though it
    // does not touch the map.
    while (!this.backups.isEmpty()) {
      File backup = this.backups.remove(this.backups.keySet().iterator().next());
      cleanBackup(backup);
    }
    // Newly stored PSML files had no prior version, so cleanup deletes them outright.
    for (File file : this.stored) {
      if (file.exists() && !file.delete()) {
        this.parent.updateStatus(Status.WARNING, "Failed to delete old file: "+file.getAbsolutePath());
        file.deleteOnExit();
      }
    }
  }

  public void cleanBackup(File backup) {
    if (backup.exists()) {
      // A ".psml.bak" backup is moved back over the new file, restoring the previous PSML; any
      // other backup is simply deleted.
      if (backup.getName().toLowerCase().endsWith(".psml.bak")) {
        String path = backup.getAbsolutePath();
        // Removing the 4 characters of ".bak", for example "doc.psml.bak" becomes "doc.psml".
        File newOne = new File(path.substring(0, path.length() - 4));
        FileUtils.deleteQuietly(newOne);
        try {
          FileUtils.moveFile(backup, newOne);
        } catch (IOException ex) {
          this.parent.updateStatus(Status.WARNING, "Failed to move backup to original location: "+ex.getMessage());
        }
      } else if (!backup.delete()) {
        backup.deleteOnExit();
      }
    }
  }

  public List<Long> getCreatedFolderURIIDs() {
    return this.createdFolderURIID;
  }

  public Set<Long> getXRefUris() {
    return this.xrefUris;
  }

  public Set<Long> getCommentUris() {
    return this.commentUris;
  }

  public Set<Long> getPublicationUpdateUris() {
    return this.publicationUpdateUris;
  }

  public Long getDestinationFolderURIID() {
    return this.destinationFolderURIID;
  }

  /**
   * Moves registered files back into the loading zone and restores their backups, then removes
   * folders that were created.
   */
  public void revert() {
    // put folders in a list which will be sorted by reverse order of depth
    // so that they will be deleted in the correct order
    Map<String, File> folders = new HashMap<>();

    for (IncomingFile toRegister : this.toRevert.values()) {
      String path = toRegister.getPath();
      if (toRegister.getFile().isDirectory()) {
        folders.put(path, toRegister.getFile());
      } else {
        if (path.indexOf(SLASH_CHAR) != -1) {
          String parentPath = path.substring(0, path.lastIndexOf(SLASH_CHAR));
          if (!folders.containsKey(parentPath)) {
            folders.put(parentPath, toRegister.getFile().getParentFile());
          }
        }
        File original = new File(this.loadingZone.baseDirectory(), path);
        // Skips files whose original location is occupied, so a file already back in the zone is
        // never overwritten.
        if (!original.exists()) {
          if (!moveFile(toRegister.getFile(), original)) {
            this.parent.updateStatus(Status.WARNING, "Failed to revert to original file "+original.getAbsolutePath());
          }
          if (this.backups.containsKey(path)) {
            File backup = this.backups.get(path);
            if (!backup.renameTo(new File(toRegister.getFile().getAbsolutePath()))) {
              this.parent.updateStatus(Status.WARNING, "Failed to revert backup file "+backup.getAbsolutePath());
            }
            this.backups.remove(path);
          }
        }
      }
    }
    List<String> paths = new ArrayList<>(folders.keySet());
    // Longest paths first, so child folders are deleted before their parents; delete fails
    // silently on folders that still hold files.
    paths.sort(Comparator.comparing((String s) -> s.length()).reversed());
    for (String path : paths) {
      File dir = folders.get(path);
      dir.delete();
    }
  }

  /**
   * Moves an overwriting file back into the loading zone and restores its backup.
   */
  private void revertOverwritten(IncomingFile file) {
    File backup = this.backups.get(file.getPath());
    File original = new File(this.loadingZone.baseDirectory(), file.getPath());
    if (backup == null || original.exists()) return;
    if (!moveFile(file.getFile(), original)) {
      this.parent.updateStatus(Status.WARNING, "Failed to revert to original file "+original.getAbsolutePath());
    }
    if (!backup.renameTo(new File(file.getFile().getAbsolutePath()))) {
      this.parent.updateStatus(Status.WARNING, "Failed to revert backup file "+backup.getAbsolutePath());
    }
    this.backups.remove(file.getPath());
  }

  /**
   * Computes the real path of a file, using the paths of existing folder URIs.
   *
   * @param filepath the file path relative to the destination folder
   * @param db the database
   * @return the real path
   */
  private String realPath(String filepath, Database db) {

    // Built up folder by folder: each existing folder URI replaces the result with its stored
    // decoded path, so a folder renamed on the server keeps its real name; the first unknown
    // folder ends the walk.
    String realDestination = "";
    String[] folders = filepath.split(Register.SLASH);
    for (int i = 0, l = folders.length; i < l; i++) {
      if (!folders[i].isEmpty()) {
        String subfolder = Register.join(folders, 0, i);
        String path = buildPath(subfolder);

        // Do we have values for that folder?
        String realPath = this.realPaths.get(path);
        if (realPath == null) {
          URI uri = null;
          try {
            int port = this.url.getPort();
            if  (port == -1) port = Rules.getDefaultPort(this.url.getProtocol());
            uri = DatabaseQuery.getURIBySchemeHostPortPath(db, this.url.getProtocol(), this.url.getHost(), port, path);
          } catch (QueryFailedException e) {
            this.parent.updateStatus(Status.WARNING, "Failed to retrieve URI for file "+subfolder);
          }
          if (uri != null)
            realPath = buildPathFromURI(subfolder, uri);
          else
            realPath = Register.STAR;

          // Cached per encoded path, including misses as STAR, so each folder is queried at most
          // once per register step.
          this.realPaths.put(path, realPath);
        }
        // Once a folder has no URI, nothing below it can have one, so the remaining segments are
        // appended unchanged. Example: for "a/b/c.psml", if "a" exists as "A" and "a/b" does not,
        // the result is "A/b/c.psml".
        if (Register.STAR.equals(realPath)) {
          // the rest is as is. return
          realDestination += (i == 0 ? "" : SLASH)+join(folders, i, folders.length - 1);
          return realDestination;
        } else {
          realDestination = realPath;
        }
      }
    }
    return realDestination;
  }

  /**
   * Joins strings[from..until] inclusive with slashes; for from greater than until the result is
   * empty.
   */
  private static String join(String[] strings, int from, int until) {
    StringBuilder s = new StringBuilder();
    for (int i = from; i <= until; i++) {
      s.append((i == from? "" : SLASH)+strings[i]);
    }
    return s.toString();
  }

  /**
   * Do we have correct group URIs setup for our group... and folder?
   *
   * @param db        database.
   *
   * @return true if we have the correct information.
   */
  private boolean ensureValidParentGroupURIs(Database db) {
    String scheme     = this.url.getProtocol();
    String host       = this.url.getHost();
    int    port       = this.url.getPort();
    if (port == -1) port = Rules.getDefaultPort(scheme);
    String newPath = RuleUtils.replaceNonFolderCharsKeepSlashes(this.url.getPath());
    String encodedPath = RuleUtils.urlEncodeFilepath(newPath);

    try {
      // Collects group URIs both above and below the destination path; no match at all means the
      // destination is not inside any group folder.
      this.guris.addAll(URIRule.matchGroupURIs(db, scheme, host, Integer.valueOf(port), encodedPath));
      this.guris.addAll(DatabaseQuery.getGroupURIsBySchemeHostPortSubpathCol(db, scheme, host, Integer.valueOf(port), encodedPath));

      if (this.guris.isEmpty()) {
        this.parent.fail("Invalid destination URL: no parent group folders found.");
      }
      return !this.guris.isEmpty();
    } catch (DatabaseException ex) {
      this.parent.fail("Failed to load parent group folders: "+ex.getMessage()+".");
    }
    return false;
  }

  /**
   * Retrieve the list of group uris whose path starts the given path.
   *
   * @param path the path
   * @return the matching group uris
   */
  private List<GroupURI> filterGroupURIs(@Nullable String path) {
    List<GroupURI> filtered = new ArrayList<>();
    if (path == null)
      return filtered;
    for (GroupURI guri : this.guris) {
      // Compares case-insensitively, so group folders match regardless of path case.
      if (path.toLowerCase().startsWith(GroupURIs.truncatePath(guri.getPath().toLowerCase()))) {
        filtered.add(guri);
      }
    }
    return filtered;
  }

  /**
   * Makes sure the URI for the destination folder exists, creating it if needed.
   *
   * <p>This will also create intermediary folder URIs up to a group folder.
   *
   * @param db        database.
   *
   * @return true if the folder URI exists or was created.
   */
  private boolean ensureFolderURIExists(Database db, Transaction tr, Member member) {
    String scheme     = this.url.getProtocol();
    String host       = this.url.getHost();
    int    port       = this.url.getPort();
    if (port == -1) port = Rules.getDefaultPort(scheme);
    String destinationFolder = this.url.getPath();
    // Walks up the destination path one folder at a time, creating each missing folder URI, until
    // an existing URI or a group folder is reached.
    while (true) {
      try {
        String newPath = RuleUtils.replaceNonFolderCharsKeepSlashes(destinationFolder);
        String encodedPath = RuleUtils.urlEncodeFilepath(newPath);
        // check the actual URI
        URI folderURI = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, encodedPath);
        if (folderURI != null) {
          if (this.destinationFolderURIID == null)
            this.destinationFolderURIID = folderURI.getId();
          return true;
        } else {
          // A user title is only set when the folder name had characters replaced, so the original
          // name is still shown.
          String usertitle = newPath.equals(destinationFolder)? null : URIRule.getFilenameAsString(newPath);
          folderURI = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(
              db, tr, scheme, host, port, encodedPath, null, null, usertitle,
              "folder", null, false,  // no labels
              filterGroupURIs(newPath));
          URIRule.addURIHistoryXLink(folderURI, member, folderURI.getDateCreated(), "upload", null, db);
          this.createdFolderURIID.add(folderURI.getId());
          if (this.destinationFolderURIID == null)
            this.destinationFolderURIID = folderURI.getId();

          boolean foundGURI = false;
          for (GroupURI guri : this.guris) {
            if (GroupURIs.truncatePath(guri.getPath()).equals(encodedPath.toLowerCase())) {
              foundGURI = true;
              break;
            }
          }
          // Stops at a group folder, which is expected to have its own URI.
          if (foundGURI) return true;
        }
      } catch (DatabaseException ex) {
        // If already exists, we'll get the exception
        if (ex.getMessage() == null || !ex.getMessage().startsWith("URI already exist:")) {
          this.parent.fail("Failed to create URI for folder "+destinationFolder+": "+ex.getMessage());
          return false;
        }
      }
      int slash = destinationFolder.lastIndexOf(SLASH);
      // Reached once the path has no slash left; it is treated as success.
      if (slash == -1) return true;
      destinationFolder = destinationFolder.substring(0, slash);
    }
  }

  /**
   * Check if the specified file has Document ID valid/not used.
   *
   * <p>If an error is found, then the parent loading thread is notified of the failure.
   *
   * @param file The file description simulating uploading the file.
   * @param db the database.
   * @param isUrl whether the file is an URL.
   *
   * @return true if it's not valid - fail was called.
   */
  private boolean invalidDocID(IncomingFile file, Database db, boolean isUrl, Member author) {
    String docid = file.getDocumentid();
    if (docid != null) {
      URI otherURI;
      try {
        otherURI = DatabaseQuery.getUriByHostDocumentID(db, this.url.getHost(), docid);
      } catch (QueryFailedException e) {
        this.parent.fail("Failed to connect to database: "+e.getMessage());
        return true;
      }
      // A document ID already used by another URI or URL is rejected only when the author cannot
      // edit that other URI.
      boolean different = otherURI != null;
      if (isUrl && otherURI != null) {
        String urlString = file.getAttribute(FileAttribute.URL);
        different = urlString != null && !urlString.equals(URIRule.getURIString(otherURI));
      } else if (otherURI != null) {
        String path = buildPath(file.getPath());
        different = !path.equals(otherURI.getPath());
      }
      if (different) {
        Permissions perm = new Permissions();
        UserDetails details = new UserDetailsManager().get(db, author.getId(), false);
        if (!PermissionManager.check(author.getId(), details, db, perm, new EditURICheck(otherURI))) {
          this.parent.fail("There is already a URI with the Document ID "+docid+" ("+otherURI.getDecodedPath()+")");
          return true;
        }
      }
      if (!URIRule.isValidDocumentID(docid)) {
        this.parent.fail("Invalid Document ID "+docid);
        return true;
      }
    }
    return false;
  }

  /**
   * Move file.
   * <ol>
   * <li>Backup the original file if it already exists</li>
   * <li>Move the file to it's destination</li>
   * </ol>
   *
   * @param file the file to move
   * @param db the database
   */
  private boolean moveFile(IncomingFile file, Database db) {
    File destination = computeDestination(file, db);

    if (!destination.getParentFile().exists()) {
      if (!destination.getParentFile().mkdirs()) {
        this.parent.fail("Failed to create parent directory "+destination.getParent());
        return false;
      }
    }
    if (file.getFile().isDirectory()) {
      file.setFile(destination);
      if (!destination.exists() && !destination.mkdir()) {
        this.parent.fail("Failed to create directory "+file.getPath());
        return false;
      }
      return true;
    }
    // An existing destination is moved to ".bak" first so that revert or cleanup can restore it.
    if (destination.exists()) {
      // already exist?
      // 1. backup
      String absPath = destination.getAbsolutePath();
      File backup = new File(absPath+".bak");
      // Clears any earlier backup at the same path before writing the new one.
      cleanBackup(backup);
      if (!moveFile(destination, backup)) {
        this.parent.fail("Failed to save backup file "+backup.getAbsolutePath());
        return false;
      }
      this.backups.put(file.getPath(), backup);
      destination = new File(absPath);
    } else {
      if (URIRule.isPSML(destination)) {
        this.stored.add(destination);
      }
    }
    if (!moveFile(file.getFile(), destination)) {
      this.parent.fail("Failed to move file "+file.getPath());
      return false;
    }
    file.setFile(destination);
    return true;
  }

  /**
   * Tries up to 4 times with 100 ms between attempts, to ride out files briefly locked by other
   * processes.
   */
  private boolean moveFile(File source, File target) {
    int tries = 1;
    while (true) {
      try {
        FileUtils.moveFile(source, target);
        return true;
      } catch (IOException ex) {
        if (tries > 3) return false;
        try {
          Thread.sleep(100);
          tries++;
        } catch (InterruptedException interrupted) {
          this.parent.updateStatus(Status.ERROR, "Failed to wait after trying to move file "+interrupted.getMessage());
          return false;
        }
      }
    }
  }

  /**
   * Register or update the files's URI.
   *
   * @param db the database.
   * @param toRegister the file to register.
   * @param group the group.
   * @param author the login
   *
   * @return the URI, if updated or created.
   * @throws IOException
   */
  private URI registerFile(Database db, IncomingFile toRegister, Group group, Member author) throws DatabaseException, IOException {

    String scheme = this.url.getProtocol();
    String host   = this.url.getHost();
    int    port   = this.url.getPort();
    if (port == -1) port = Rules.getDefaultPort(scheme);

    String path = buildPath(realPath(toRegister.getPath(), db));
    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);
    String type = toRegister.getMediatype();

    if (type == null)
      type = Medias.getMediaType(toRegister.getExtension());

    String behavior = toRegister.getBehavior();
    // Properties are only overwritten from PSML files or from a descriptor uploaded by the user,
    // never from a metadata file generated during the overwrite check.
    boolean overwriteProps = this.overwriteProperties
        && ("psml".equalsIgnoreCase(toRegister.getExtension())
        || (toRegister.hasMetadataFile(this.loadingZone) && !this.filesWithMetadataCreated.contains(toRegister)));

    boolean changed = false;
    boolean created = false;
    // A URI created concurrently is looked up again instead of failing; it is still recorded as
    // created here.
    if (uri == null) {
      try {
        uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(db, null,
            scheme, host, port, path,
            behavior, toRegister.getDescription(), toRegister.getUsertitle(),
            type, toRegister.getLabels(), false,
            filterGroupURIs(path));
            // we have the labels here!!
        changed = true;
        created = true;
      } catch (DatabaseException e) {
        // check if it's an existing URI
        if (e.getMessage() != null && e.getMessage().startsWith("URI already exist:")) {
          uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);
        } else {
          throw e;
        }
      }
      this.created.add(uri.getId());
    } else {
      boolean oldTitleSpecified = !Strings.isEmpty(uri.getUserTitle());
      boolean newTitleSpecified = !Strings.isEmpty(toRegister.getUsertitle());
      // A new title always fills a missing one; replacing or clearing an existing title needs
      // overwriteProps.
      if ((newTitleSpecified && !oldTitleSpecified)
        || overwriteProps && ((!newTitleSpecified && oldTitleSpecified)
            || (newTitleSpecified && !toRegister.getUsertitle().equals(uri.getUserTitle())))) {
        uri.setUserTitle(toRegister.getUsertitle());
        changed = true;
      }
      if (type != null && !type.equals(uri.getType()))
        changed = true;
      if (changed)
        this.commentUris.add(uri.getId());

      String[] existingLabels = Labels.getLabels(uri);
      if ((toRegister.getLabels() != null && (existingLabels == null || existingLabels.length == 0))
        || (overwriteProps && Labels.labelsAreDifferent(existingLabels, toRegister.getLabels()))) {
        Labels.setLabels(uri, toRegister.getLabels());
        changed = true;
      }
      if (changed)
        this.xrefUris.addAll(URIRule.updateLastModifiedForXRefs(uri, new Date(), db));
      boolean oldDescriptionSpecified = !Strings.isEmpty(uri.getDescription());
      boolean newDescriptionSpecified = !Strings.isEmpty(toRegister.getDescription());
      if (((newDescriptionSpecified && !oldDescriptionSpecified)
          || (overwriteProps && ((!newDescriptionSpecified && oldDescriptionSpecified)
              || (newDescriptionSpecified && !toRegister.getDescription().equals(uri.getDescription())))))) {
        uri.setDescription(toRegister.getDescription());
        changed = true;
      }
    }

    if (type != null && !type.equals(uri.getType())) {
      uri.setType(type);
      changed = true;
    }

    if (behavior != null && !behavior.equals(uri.getBehavior())) {
      uri.setBehavior(behavior);
      changed = true;
    }
    // Non-PSML files other than folders always count as changed, so their last-modified date is
    // refreshed on every upload.
    if (!URIRule.isPSML(uri) && !"folder".equals(type)) {
      // set size
      long size = toRegister.getFile().length();
      if (uri.getSize() == null || uri.getSize().longValue() != size)
        uri.setSize(Long.valueOf(size));
      changed = true;
    }

    // Just set the document ID now

    changed = setDocumentID(toRegister, uri, author, overwriteProps, db) || changed;

    // Set the publication ID
    changed = setPublication(toRegister, uri, author, group, overwriteProps, db) || changed;

    if (changed) {
      uri.setLastModified(new Date());
      this.publicationUpdateUris.add(uri.getId());
    }

    return uri;
  }

  /**
   * Set/Overwrite document ID.
   *
   * <p>The current code prevent the creation of a URI which is using an existing Document ID
   * of another URI.
   *
   * @param toRegister
   * @param uri
   * @param db
   * @return
   */
  private boolean setDocumentID(IncomingFile toRegister, URI uri, Member author, boolean overwriteProps, Database db) {
    // Document ID...
    String docid = toRegister.getDocumentid();
    // Without overwriteProps a missing document ID leaves the current one alone; with it, a null
    // ID clears the current one.
    if (docid == null && !overwriteProps)
      return false; // don't setup null if not overwriting
    if (!URIRule.isValidDocumentID(docid)) {
      // Bad docid
      this.parent.updateStatus(Status.WARNING, "Ignoring invalid document ID \""+docid+"\"");
      return false;
    }
    try {

      // Change docid? remove?
      String oldDocID = uri.getDocID();
      // Without overwriteProps an existing document ID is never replaced; an identical ID is never
      // rewritten.
      if (oldDocID != null && (!overwriteProps || oldDocID.equals(docid)))
        return false; // never null -> null or remove former
      // Is the new docid used already? by another URI?
      URI otherURI;
      try {
        otherURI = docid == null? null : DatabaseQuery.getUriByHostDocumentID(db, uri.getHost().getName(), docid);
      } catch (QueryFailedException ex) {
        this.parent.updateStatus(Status.WARNING, "Failed to set document ID: "+ex.getMessage());
        return false;
      }

      if (!overwriteProps && (otherURI != null || oldDocID != null)) {
        // no changes, either null or not-null points to same URI
        if (otherURI != null && oldDocID == null) {
          // changing null -> not-null - only when new value points to another uri!
          this.parent.updateStatus(Status.WARNING, "Ignoring Document ID ("+docid+") as it's already used by document \""+otherURI.getDecodedPath()+"\" and overwrite-properties is false" );
        }
        return false;
      }
      boolean allowed = true;
      // An ID owned by another URI is taken from it only if the author has contributor flag "c" on
      // that URI.
      if (otherURI != null) {
        // need to make sure we have access!
        UserDetails details = new UserDetailsManager().get(db, author.getId(), false);
        allowed = MemberRule.isContributorForURIIdFlag(db, details.flags(), otherURI.getId(), "c");
        // invalid access to other URI
        if (!allowed) {
          this.parent.updateStatus(Status.WARNING, "Invalid access to move existing Document ID ("+docid+") of document \""+otherURI.getDisplayTitle()+"\" to document \""+uri.getDisplayTitle()+"\"");
        } else {
          // remove former - allow using this docid
          this.parent.updateStatus(Status.WARNING, "Removing existing Document ID ("+docid+") of document \""+otherURI.getDecodedPath()+"\"");
          otherURI.setDocID(null);
          otherURI.setLastModified(new Date());
        }
      }
      if (!allowed) {
        // unable to use method doc ID
        return false;
      }
      uri.setDocID(docid);
      // we know this is a change change of docid
      if (oldDocID != null && docid == null) {
        this.parent.updateStatus(Status.WARNING, "Removing existing Document ID ("+oldDocID+") of document \""+uri.getDisplayTitle()+"\"");
      } else if (oldDocID != null && !docid.equals(oldDocID)) {
        this.parent.updateStatus(Status.WARNING, "Changing the existing Document ID ("+oldDocID+") of document \""+uri.getDisplayTitle()+"\" to the new Document ID \""+docid+"\"");
      }
      return true;
    } catch (DatabaseException ex) {
      this.parent.updateStatus(Status.WARNING, "Failed to handle document ID: "+ex.getMessage());
      return false;
    }
  }

  /**
   * Set/Overwrite publication ID.
   *
   * <p>The current code prevent the creation of a URI which is using an existing publication ID
   * of another URI.
   *
   * @param toRegister
   * @param uri
   * @param db
   * @return
   */
  private boolean setPublication(IncomingFile toRegister, URI uri, Member author, Group group, boolean overwriteProps, Database db) {
    // Documents under an "/archive/" path never get publications.
    if (uri.getPath().contains("/archive/")) {
      return false;
    }
    // Publication ID...
    String publicationid = toRegister.getAttribute(FileAttribute.PUBLICATION_ID);
    if (publicationid == null)
      return false;
    if (!Publications.isValidPublicationID(publicationid)) {
      // Bad publication ID
      this.parent.updateStatus(Status.WARNING, "Ignoring invalid publication ID \""+publicationid+"\"");
      return false;
    }

    String attributeType = toRegister.getAttribute(FileAttribute.PUBLICATION_TYPE);
    // A missing or empty type defaults to "default"; an invalid one also falls back to it with a
    // warning.
    String publicationtype = attributeType != null && !attributeType.isEmpty()? attributeType : "default";
    if (!Publications.isValidPublicationType(publicationtype)) {
      this.parent.updateStatus(Status.WARNING, "Invalid publication type \""+publicationtype+"\", using \"default\" instead");
      publicationtype = "default";
    }

    try {
      // Change pubid? remove?
      Publication existingPub = DatabaseQuery.getPublicationByRootURI(db, uri);
      // Is the new pubid used already? by another URI?
      Publication otherPub;
      try {
        otherPub = DatabaseQuery.getPublicationByPublicationIDHost(db, publicationid, uri.getHost());
      } catch (ObjectStateException ex) {
        this.parent.updateStatus(Status.WARNING, "Cannot set publication "+publicationid+" on document \""+uri.getDisplayTitle()+"\" as it was already used by another document in this upload");
        return false;
      }
      URI otherURI = otherPub == null? null : DatabaseQuery.getURIById(db, Long.valueOf(otherPub.getRootURIId()));
      if (otherPub != null && existingPub != null && !publicationid.equals(existingPub.getId())) {
        this.parent.updateStatus(Status.WARNING, "Cannot set publication "+publicationid+" on document \""+uri.getDisplayTitle()+"\" as it is already used by document \""+otherURI.getDecodedPath()+"\", existing publication must be removed first" );
        return false;
      }
      // Same ID on the same root: only the type can change, and only with overwriteProps; this is
      // not reported as a URI change.
      if (otherPub != null && existingPub != null && publicationid.equals(existingPub.getId())) {
        // we just want to change the publication type
        if (!publicationtype.equals(existingPub.getType()) && overwriteProps) {
          Publications.edit(db, existingPub, publicationid, publicationtype);
          this.publicationUpdates.add(new PublicationUpdate(existingPub, UpdateType.MODIFIED));
          return false;
        }
      }
      if (existingPub != null && (!overwriteProps || publicationid.equals(existingPub.getId()))) {
        return false;
      }
      if (!overwriteProps && otherPub != null) {
        this.parent.updateStatus(Status.WARNING, "Cannot set publication "+publicationid+" on document \""+uri.getDisplayTitle()+"\" as it is already used by document \""+otherURI.getDecodedPath()+"\" and overwrite-properties is false" );
        return false;
      }
      if (!overwriteProps && existingPub != null) {
        // existingPub == uri
        return false;
      }
      boolean allowed = true;
      if (otherPub != null) {
        // need to make sure we have access!
        UserDetails details = new UserDetailsManager().get(db, author.getId(), false);
        // When no user details are found, the move is allowed.
        allowed = details == null || MemberRule.isContributorForURIIdFlag(db, details.flags(), otherPub.getRootURIId(), "c");
        // invalid access to other URI
        if (!allowed) {
          this.parent.updateStatus(Status.WARNING, "Invalid access to move existing publication ("+publicationid+") of document \""+otherURI.getDecodedPath()+"\" to document \""+uri.getDisplayTitle()+"\"");
        } else {
          this.parent.updateStatus(Status.WARNING, "Moving existing publication ("+publicationid+") of document \""+otherURI.getDecodedPath()+"\" to document \""+uri.getDisplayTitle()+"\"");
        }
      }
      if (!allowed) {
        // unable to use the publication ID
        return false;
      }
      // we do the creation/update of publication here
      Publication newPub;
      if (existingPub != null) {
        newPub = Publications.edit(db, existingPub, publicationid, publicationtype);
        // Changing a root's publication ID is reported as the old one deleted and the edited one
        // modified.
        this.publicationUpdates.add(new PublicationUpdate(existingPub, UpdateType.DELETED));
        this.publicationUpdates.add(new PublicationUpdate(newPub, UpdateType.MODIFIED_ID));
      } else {
        newPub = Publications.create(db, author, publicationid, uri, group, publicationtype);
        if (otherPub != null) {
          this.publicationUpdates.add(new PublicationUpdate(newPub, UpdateType.MODIFIED));
        } else {
          this.publicationUpdates.add(new PublicationUpdate(newPub, UpdateType.CREATED));
        }
      }
      // we know this is a change of pubid
      if (existingPub != null && !publicationid.equals(existingPub.getId())) {
        this.parent.updateStatus(Status.WARNING, "Changing the existing publication ("+existingPub.getId()+") of document \""+uri.getDisplayTitle()+"\" to the new publication \""+publicationid+"\"");
      }
      return true;
    } catch (URIException ex) {
      this.parent.updateStatus(Status.WARNING, "Can't move a publication onto an existing one: "+ex.getMessage());
      return false;
    } catch (DatabaseException ex) {
      this.parent.updateStatus(Status.WARNING, "Failed to handle publication: "+ex.getMessage());
      return false;
    }
  }

  // Now go and register the URLs...

  private @Nullable URI registerURL(Database db, IncomingFile toRegister, Member author) throws DatabaseException {

    // read info from file
    String urlString = toRegister.getAttribute(FileAttribute.URL);
    if (urlString == null) {
      this.parent.updateStatus(Status.WARNING, "Ignoring URL "+toRegister.getPath()+" with missing/invalid scheme, host, port or decodedpath");
      return null;
    }

    String sizeString = toRegister.getAttribute(FileAttribute.SIZE);
    // A missing or empty size is stored as -1; a non-numeric size throws NumberFormatException.
    long size = sizeString == null || sizeString.isEmpty()? -1 : Long.parseLong(sizeString, 10);
    UserDetails userdetails = new UserDetailsManager().get(db, author.getId(), false);
    boolean uriOwner = PermissionManager.check(author.getId(), userdetails, db, new Permissions(), new EditAllURLsCheck());
    String mediatype = toRegister.getMediatype();
    // if it is used for a PSML file, don't add it!
    if ("application/vnd.obvavik.psml+xml".equals(mediatype))
      mediatype = null;
    DefaultURLCreator creator = new DefaultURLCreator(author, uriOwner);

    // Only members allowed to edit all URLs may overwrite properties of an existing URL.
    creator.setOverwrite(true, this.overwriteProperties && uriOwner);
    creator.setFromUpload(true, this.uriHistoryEventLabels);
    creator.setDetails(toRegister.getUsertitle(), toRegister.getDescription(), toRegister.getAttribute(FileAttribute.DOCUMENT_TYPE), mediatype, size, toRegister.getLabels());
    try {
      URI uri = creator.create(urlString, db, false);
      if (!creator.wasExistingURI()) {
        this.created.add(uri.getId());
      }
      if (creator.propertiesChanged()) {
        this.xrefUris.addAll(URIRule.updateLastModifiedForXRefs(uri, new Date(), db));
        this.commentUris.add(uri.getId());
      }
      return uri;
    } catch (URLException ex) {
      this.parent.updateStatus(Status.WARNING, "Failed to create URL "+toRegister.getPath()+": "+ex.getMessage());
    }
    return null;
  }

  /**
   * Create a new path from the destination folder URL and the filepath.
   *
   * @param filepath the file path
   *
   * @return the encoded path
   */
  private String buildPath(String filepath) {
    // Always yields a path starting with a slash and exactly one slash between folder and file
    // path, then URL-encodes it; an empty folder path or file path makes charAt throw.
    String path = this.url.getPath();
    if (path.charAt(0) != SLASH_CHAR)
      path = SLASH+path;
    if (filepath.charAt(0) != SLASH_CHAR)
      path += SLASH;
    path += filepath;
    return RuleUtils.urlEncodeFilepath(path);
  }

  /**
   * Strips the destination folder path plus a separator from the URI's decoded path, which assumes
   * the URI lies under the destination folder; a shorter path would make substring throw.
   */
  private String buildPathFromURI(String filepath, @Nullable URI uri) {
    if (uri == null)
      return filepath;
    String path = this.url.getPath();
    if (path.charAt(0) != SLASH_CHAR)
      path = SLASH+path;
    if (filepath.charAt(0) != SLASH_CHAR)
      path += SLASH;
    return uri.getDecodedPath().substring(path.length());
  }

}
