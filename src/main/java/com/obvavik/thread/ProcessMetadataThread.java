package com.obvavik.thread;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.document.PSMLMetadata;
import com.obvavik.base.document.PropertiesFragmentHandler;
import com.obvavik.base.document.URIException;
import com.obvavik.base.inspect.PSMLFileInspector;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Labels;
import com.obvavik.load.edits.Fragment;
import com.obvavik.load.edits.PSMLFragmentMediatorHandler;
import com.obvavik.psml.DocumentTemplateHandler;
import com.obvavik.psml.FragmentEditor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.template.TemplateException;
import org.xml.sax.SAXException;

/**
 * Background process that regenerates the metadata of every URI in the group's default location
 * matching one media type and, optionally, one document type. Each changed URI is committed
 * separately and then queued for reindexing.
 */
public class ProcessMetadataThread extends ProcessThread {

	private static final String METADATA_FRAGMENT = "default";

	private final String mediaType;

	private final @Nullable String documentType;

  private final boolean overwriteAll;

	/**
	 * Stays -1 until the URI query has run, so progress reads -1/-1 before the total is known.
	 */
	private int totalFiles = -1;

	private int currentProgress = -1;

	public ProcessMetadataThread(String author, Group group, String extension, boolean overwrite, @Nullable String doctype) {
		super(author, "Processing metadata for " + extension, group);
    // Null when the extension has no MIME mapping; process() checks for this and fails before
    // touching the database.
    this.mediaType = Settings.get(SettingsFile.MIME, extension);
    this.overwriteAll = overwrite;
    this.documentType = doctype;
	}

	@Override
	public void writeThreadElements(OutputPrinter out) {
		out.startObject("progress");
		out.field("total", this.totalFiles);
		out.field("current", this.currentProgress);
		out.endObject();
	}

	@Override
	public void process() {
		// Stop before any database work, since no URIs could be selected without a media type.
		if (this.mediaType == null) {
			updateStatus(ProcessStage.Status.FAILED, "This extension is not supported");
			return;
		}
		Database db;
		Transaction tr;
		try {
			db = Database.open();
			tr = new Transaction(db);
		} catch (OpenDatabaseException e) {
			updateStatus(ProcessStage.Status.FAILED, "Failed to open database");
			return;
		}

		try {
			tr.begin();
			// Get existing user
			Member mem = DatabaseQuery.getMemberByUsername(db, getUsername());
			Group group = DatabaseQuery.getGroupById(db, getGroupID());
			// Get list of uris
			GroupURI defg = GroupURIRule.getDefaultGroupURI(group);
			byte[] template = null;
			// Only PSML documents use a document template. For other media types, template stays
			// null and each file's metadata is generated from the file itself.
			if ("application/vnd.obvavik.psml+xml".equals(this.mediaType)) {
				File tfile = PSMLFiles.findDocumentTemplate(group.getOwnerDirectory(), this.documentType);
				if (tfile == null) {
					updateStatus(ProcessStage.Status.FAILED, "No template found for document type " + this.documentType);
					return;
				}
				// process the template into memory
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					org.obvavik.psml.template.Processor p = new org.obvavik.psml.template.Processor(StandardCharsets.UTF_8);
					// Fail on error so a broken template stops the whole run, instead of writing
					// partial metadata into every document.
					p.setFailOnError(true);
					// The template is processed once, with an empty parameter map, and the
					// resulting bytes are reused for every URI.
					p.process(new FileReader(tfile, StandardCharsets.UTF_8), new OutputStreamWriter(baos, StandardCharsets.UTF_8), new HashMap<>());
					template = baos.toByteArray();
				} catch (TemplateException | IOException e) {
					updateStatus(ProcessStage.Status.FAILED, "Unable to parse template for document type "+this.documentType+": "+e.getMessage());
					return;
				}
			}
			Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortSubpathMediaDocumentType(db,
					defg.getScheme(), defg.getHost().getName(), defg.getPort(),
					GroupURIs.truncatePath(defg.getPath()),
					this.mediaType,
					this.documentType);
			// Assigned only after the query succeeds, so the completion message reports -1 if the
			// run fails earlier.
			this.totalFiles = uris.size();
			this.currentProgress = 0;

			// Process URIs
			for (URI uri : uris) {
				if (processURI(db, uri, group, mem, template)) {
					// Commit each changed URI on its own, so work already done survives a later
					// failure or cancellation. The change is recorded only after its transaction
					// is committed.
					tr.commitAndStart();
					ChangesManager.getInstance().modifyURI(db, new ChangesBatch("Reprocessing metadata for " + (this.documentType != null ? this.documentType : this.mediaType)), uri, group);
				}
				this.currentProgress++;
				// Checked after each URI, so cancelling rolls back only the edits made since the
				// last per-URI commit.
				if (wasCancelled()) {
					tr.abort();
					return;
				}
			}
			// Done!
			tr.commit();
		} catch (StartTransactionException ex) {
			updateStatus(ProcessStage.Status.FAILED, "Failed to start transaction");
			tr.abort();
		} catch (CommitTransactionException ex) {
			updateStatus(ProcessStage.Status.FAILED, "Failed to commit transaction");
			tr.abort();
		} catch (DatabaseException ex) {
			updateStatus(ProcessStage.Status.FAILED, "Failed to run database query: " + ex.getMessage());
			tr.abort();
		} finally {
			// complete() runs even after a FAILED status or a cancellation, and its "Successfully
			// processed" message always uses the full total, not the number actually changed.
			db.close();
			db = null;
			complete("Successfully processed " + this.totalFiles + " file" + (this.totalFiles == 1 ? "" : "s"));
		}
	}

	/**
	 * Process the specified URI
	 *
	 * @param db 			The database connection
	 * @param uri 		The URI to process
	 * @param template 	The optional template - required for psml files
	 * @return <code>true</code> if something was changed so that the file needs to be reindexed
	 */
	private boolean processURI(Database db, URI uri, Group group, Member mem, byte[] template) {
		// first of all we need to generate the metadata fragment:
		byte[] processedTemplate;
		// psml files
		if (template != null){
			// Every PSML URI gets the same template bytes. Its file on disk is not read.
			processedTemplate = template;
			updateStatus(ProcessStage.Status.INPROGRESS, "Processing URI "+uri.getId()+" ("+uri.getPath()+")");
		} else {
			File f = new File(URIRule.getRealPath(uri.getPath()));
			if (!f.exists()) {
				updateStatus(ProcessStage.Status.WARNING, "Ignoring URI "+uri.getId()+" ("+uri.getPath()+") as file cannot be found");
				return false;
			}
			updateStatus(ProcessStage.Status.INPROGRESS, "Processing URI "+uri.getId()+" ("+uri.getPath()+")");
			ByteArrayOutputStream metadata = new ByteArrayOutputStream();
			boolean generated;
			try {
				// The generator writes into the in-memory stream. Closing a ByteArrayOutputStream
				// keeps its buffer, so toByteArray() still works afterwards.
				generated = PSMLMetadata.generateMetadataFile(f, group.getOwnerDirectory(), group.getName(), metadata);
			} finally {
				try {
					metadata.close();
				} catch (IOException ignore) {
				}
			}
			// A false result means the file yields no metadata, which is reported but is not an
			// error.
			if (!generated) {
				updateStatus(ProcessStage.Status.INPROGRESS, "No metadata to generate for URI "+uri.getId());
				return false;
			}
			processedTemplate = metadata.toByteArray();
		}
		// Next edit metadata in database
		// Start with any updates needed to the URI's metadata

    boolean uriPropertiesUpdated = template == null && this.overwriteAll && editURIProperties(uri, mem, processedTemplate, db);

		// Second, generate a top-level <metadata> element

    String newContent;
    if (this.overwriteAll) {
      // if overwriting the entire file, we're passed the entire file
      // but we know we just want the metadata element

      String t = new String(processedTemplate, StandardCharsets.UTF_8);

      // The end tag is searched from the start tag so an earlier stray "</metadata>" cannot match.
      // When start is -1 the search begins at 0, but the check that follows still rejects the
      // result.
      int start = t.indexOf("<metadata>");
      int end = t.indexOf("</metadata>", start);
      if (start == -1 || end == -1) {
        updateStatus(ProcessStage.Status.WARNING, "No metadata found from template for URI " + uri.getId());
        return false;
      }

      // 11 is the length of "</metadata>", so the substring keeps the closing tag. For example,
      // with start=5 and end=40, the result covers 5 up to 51.
      newContent = t.substring(start, end + 11).trim();
    } else {
      // otherwise we have just the "default" fragment
      newContent = generateMetadataFragment(db, uri, group, processedTemplate);
    }

    // Null means a warning has already been reported. Empty content is skipped so an existing
    // fragment is never replaced with nothing.
    if (newContent == null || newContent.isEmpty()) {
      return false;
    }

		// if same as existing and URI properties not updated then nothing to do
    boolean metadataUpdated = editMetadata(uri, group, mem, newContent, db);
    // Both edits must be attempted before this check. Skipping editMetadata would lose a metadata
    // change whenever the properties also changed.
    if (!uriPropertiesUpdated && !metadataUpdated) {
      updateStatus(ProcessStage.Status.INPROGRESS, "No new metadata for URI "+uri.getId());
      return false;
    }

    if (uriPropertiesUpdated && metadataUpdated) {
      updateStatus(ProcessStage.Status.INPROGRESS, "Metadata and URI properties updated for URI "+uri.getId());
    } else if (uriPropertiesUpdated) {
      updateStatus(ProcessStage.Status.INPROGRESS, "URI properties updated for URI "+uri.getId());
    } else {
      updateStatus(ProcessStage.Status.INPROGRESS, "Metadata updated for URI "+uri.getId());
    }

		// this will ensure that we are indexed
		uri.setLastModified(new Date());
		return true;
	}


  /**
   * Builds the new "default" fragment by wrapping the template's properties in the existing
   * fragment's enclosing markup. Returns null, after a warning, if either the existing fragment or
   * the template cannot be parsed.
   */
  private @Nullable String generateMetadataFragment(Database db, URI uri, Group group, byte[] processedTemplate) {

    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setFragment(METADATA_FRAGMENT);
    resolver.setFragmentInfo(true);
    resolver.setPSMLFormat(true);

    PropertiesFragmentHandler handler = new PropertiesFragmentHandler();

    // we try first to parse the *existing* fragment so as to be able to duplicate the enclosing elements
    try {
      XMLHelpers.parse(resolver.getContent(db), handler);
    } catch (FoundationException ex) {
      updateStatus(ProcessStage.Status.WARNING, "Failed to load existing metadata for URI " + uri.getId() + ": " + ex.getLocalizedMessage());
      return null;
    }

    // Trimmed so whitespace around the enclosure does not turn into a difference when the content
    // is compared later.
    String start = handler.getBeforeXML().trim();
    String end = handler.getAfterXML().trim();
    // start and end now contain the entire fragment "enclosure" - including the parent element


    try (ByteArrayInputStream in = new ByteArrayInputStream(processedTemplate)) {
      // The existing fragment's element, type and property names shape what is taken from the
      // template.
      DocumentTemplateHandler handler2 = new DocumentTemplateHandler(handler.getFragmentElement(), handler.getFragmentType(), handler.getPropertyNames(), true);
      XMLHelpers.parse(in, handler2);
      return start + handler2.getPropertyXML() + end;
    } catch (FoundationException | IOException ex) {
      updateStatus(ProcessStage.Status.WARNING, "Failed to create new metadata for URI " + uri.getId() + ": " + ex.getLocalizedMessage());
      return null;
    }
  }

  /**
   * Check the new contents against the current contents and edit if they
   * are different.
   *
   * <p>Note that we don't want to index here since we may want
   * to do further changes to this file, and indexing will be done
   * at the end of this thread's processing.
   *
   * @param newContent  the new content of the (whole) fragment to edit
   *
   * @return true if there were different and the fragment was updated
   */
  private boolean editMetadata(URI uri, Group group, Member author, String newContent, Database db) {

    // Read contents of the metadata fragment
    PSMLFragmentMediatorHandler existingContentHandler;
    try {
      existingContentHandler = new PSMLFragmentMediatorHandler(uri, db, null, null);
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      resolver.setFragment(METADATA_FRAGMENT);
      resolver.setFragmentInfo(true);
      resolver.setPSMLFormat(true);
      existingContentHandler.parse(resolver.getContent(db));
    } catch (SAXException | IOException | URIException ex) {
      // Any read failure makes the method return false, which the caller treats as "no metadata
      // change".
      updateStatus(ProcessStage.Status.WARNING, "Failed to read the existing metadata for URI "+uri.getId());
      return false;
    }

    // Read contents of the new metadata fragment
    PSMLFragmentMediatorHandler newContentHandler;
    try {
      newContentHandler = new PSMLFragmentMediatorHandler(uri, db, null, null);
      newContentHandler.parse(new ByteArrayInputStream(newContent.getBytes(StandardCharsets.UTF_8)));
    } catch (SAXException | IOException ex) {
      updateStatus(ProcessStage.Status.WARNING, "Failed to read the existing metadata for URI "+uri.getId());
      return false;
    }

    // Get both documents to compare
    Fragment newOne = newContentHandler.getFragment(METADATA_FRAGMENT);
    Fragment oldOne = existingContentHandler.getFragment(METADATA_FRAGMENT);
    String o = oldOne != null && !oldOne.isDeleted()  && oldOne.getComparisonContents() != null ? oldOne.getComparisonContents().toString().trim() : null;
    String n = newOne != null && !newOne.isDeleted() && newOne.getComparisonContents() != null ? newOne.getComparisonContents().toString().trim() : null;

    // Easy bits first: one doc could be null (how? when no metadata is generated from template)
    if (n == null && o == null) return false;
    if (newOne == null || newOne.isDeleted()) return false;

    // Ok both documents are there
    if (n != null && o != null) {
      // Compare about the same length, don't do the full comparison unless necessary
      if (n.length() == o.length() && o.equals(n))
        return false;
      // OK, they are different
    }

    // Edit the fragment
    FragmentEditor editor;
    try {
      editor = new FragmentEditor(uri, METADATA_FRAGMENT, author, group);
      // newOne is present here, since a missing or deleted new fragment has already returned.
      editor.edit(db, newOne.getContents().toString(), "application/vnd.obvavik.psml+xml", "properties-fragment", null, false);
    } catch (DatabaseException | IOException ex) {
      updateStatus(ProcessStage.Status.WARNING, "Failed to edit metadata fragment for URI "+uri.getId()+": "+ex.getLocalizedMessage());
      return false;
    }
    FragmentEditor.Status status = editor.getStatus();
    boolean updated = status == FragmentEditor.Status.OK;
    // NOT_MODIFIED is an expected outcome and is not reported. Any other status besides OK
    // produces a warning.
    if (!updated && status != FragmentEditor.Status.NOT_MODIFIED) {
      updateStatus(ProcessStage.Status.WARNING, "Failed to edit metadata fragment for URI " + uri.getId() + ", status was " + status.name());
    }
    return updated;
  }

  /**
   * Update the metadata for the URI
   * BUT DO NOT INDEX
   *
   * Returns true if something was changed and a reindex needed
   */
	private boolean editURIProperties(URI uri, Member author, byte[] processedTemplate, Database db) {
		Map<FileAttribute, String> attributes = null;
		try (ByteArrayInputStream in = new ByteArrayInputStream(processedTemplate)){
			attributes = PSMLFileInspector.inspect(in);
		} catch (IOException ex) {
			updateStatus(ProcessStage.Status.WARNING, "Failed to load new metadata for URI "+uri.getId()+": "+ex.getLocalizedMessage());
			return false;
		}
		// keep track of whether any metadata changes occurred - this will then trigger a reindex and metadata in search engine update
		boolean changedURIMetadata = false;

		// Labels
		String labels = attributes.get(FileAttribute.LABELS);
		if (labels != null) {
			String[] existingLabels = Labels.getLabels(uri);
			// An empty labels value is turned into null, which removes all labels.
			String[] newLabels = labels.isEmpty() ? null : Labels.toArray(labels);
			// Sets the labels when exactly one side has labels, or when both do and their counts
			// differ or Labels.labelsAreDifferent reports a difference.
			if (  (newLabels != null && existingLabels == null)
					|| (newLabels == null && existingLabels != null)
					|| (newLabels != null && existingLabels != null
						&& ((newLabels.length != existingLabels.length)
						|| Labels.labelsAreDifferent(existingLabels, newLabels)))) {
				Labels.setLabels(uri, newLabels);
				changedURIMetadata = true;
			}
		}

		// Title
		String newTitle = attributes.get(FileAttribute.TITLE);
		if (newTitle != null) {
			boolean oldTitleSpecified = !Strings.isEmpty(uri.getUserTitle());
			boolean newTitleSpecified = !Strings.isEmpty(newTitle);
			// Empty and null titles count as the same "unspecified" value. That avoids rewriting a
			// title the user never set.
			if (  (newTitleSpecified && !oldTitleSpecified)
					|| (!newTitleSpecified && oldTitleSpecified)
					|| (newTitleSpecified && !newTitle.equals(uri.getUserTitle()))) {
				uri.setUserTitle(newTitle);
				changedURIMetadata = true;
			}
		}

		// Description
		String newDescription = attributes.get(FileAttribute.DESCRIPTION);
		if (newDescription != null) {
			boolean oldDescriptionSpecified = !Strings.isEmpty(uri.getDescription());
			boolean newDescriptionSpecified = !Strings.isEmpty(newDescription);
			if (  (newDescriptionSpecified && !oldDescriptionSpecified)
					|| (!newDescriptionSpecified && oldDescriptionSpecified)
					|| (newDescriptionSpecified && !newDescription.equals(uri.getDescription()))) {
				uri.setDescription(newDescription);
				changedURIMetadata = true;
			}
		}

		// Doc ID
		String docid = attributes.get(FileAttribute.DOCUMENT_ID);
		if (docid != null) {
			// An invalid ID is only a warning; the other attributes are still applied.
			if (!URIRule.isValidDocumentID(docid)) {
				updateStatus(ProcessStage.Status.WARNING, "Ignoring invalid document ID \""+docid+"\"");
			} else {
				String oldDocID = uri.getDocID();
				if (oldDocID == null || !oldDocID.equals(docid)) {
					// check if the new one is used by another document
					try {
						// Document IDs must be unique within a host, so an ID that another URI
						// already holds is skipped rather than moved.
						URI otherURI = docid == null ? null : DatabaseQuery.getUriByHostDocumentID(db, uri.getHost().getName(), docid);
						if (otherURI != null) {
							updateStatus(ProcessStage.Status.WARNING, "Ignoring document ID \""+docid+"\" as another URI ("+otherURI.getId()+") already has it.");
						} else {
							uri.setDocID(docid);
							changedURIMetadata = true;
						}
					} catch (QueryFailedException ex) {
						updateStatus(ProcessStage.Status.WARNING, "Failed to load documents with document ID \""+docid+"\": "+ex.getLocalizedMessage());
					}
				}
			}
		}

		// If metadata changed then we need to add a history event:
		if (changedURIMetadata) {
			try {
				// The history event is dated with the URI's creation date, not the current time.
				URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), null, null, db);
			} catch (DatabaseException ex) {
				updateStatus(ProcessStage.Status.WARNING, "Failed to add an history event: "+ex.getLocalizedMessage());
			}
		}
		// True means the caller must mark the URI for reindexing.
		return changedURIMetadata;
	}

}
