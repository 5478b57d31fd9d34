/*
 * Fills in metadata for a stored URL by running a template chosen by the URL's style type, then
 * applying the result to the URI record and to its metadata fragment. `resolve` drives the
 * sequence. First `generateURLMetadata` writes the processed template into a byte buffer,
 * obtaining external metadata when needed. Next, `editURIProperties` updates labels, title and
 * description, but only when overwriting is enabled. Last, `editMetadata` merges the `<metadata>`
 * element of that output into the "default" fragment. Both edit steps reuse the external data from
 * the first step, so it is fetched at most once per call. Warnings collect in an instance list
 * across calls until cleared.
 */
package com.obvavik.url;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.inspect.PSMLFileInspector;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.url.URLFiles;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.common.io.Files;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.developer.PSMLMetadataHandler;
import com.obvavik.load.edits.Fragment;
import com.obvavik.psml.FragmentEditor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.template.Processor;
import org.obvavik.psml.template.TemplateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility class to resolve metadata for a URL and update the URI in the database.
 *
 */
public final class URLResolver {

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(URLResolver.class);

  /**
   * The fragment used to place metadata on a URI object.
   */
  private static final String METADATA_FRAGMENT = "default";

  /**
   * Indicates whether the URI properties should be updated.
   *
   * <p>It does not apply to the metadata fragment.
   */
  private final boolean overwriteProperties;

  /**
   * Indicates whether the values from external sources should be used as
   * a fallback if URL template and config files don't contain a matching
   * property.
   */
  private final boolean fallbackOnExternal;

  /**
   * The metadata fields to update.
   */
  private final List<String> propertiesToUpdate = new ArrayList<>();

  /**
   * The warnings.
   */
  private final List<String> warnings = new ArrayList<>();

  /**
   * Uses default values of metadata to use and external fallbacks not to use.
   */
  public URLResolver() {
    // Overwriting and external fallback are off, and the property list is empty, so no existing
    // property is removed before the new metadata is parsed.
    this(false, false, null);
  }

  /**
   * @param overwriteProps    whether the URI properties should be overwritten
   * @param fallbackOnExternal whether the values from external sources should be used as fallback
   * @param propsToUpdate     the metadata properties to update in the URI fragment
   */
  public URLResolver(boolean overwriteProps, boolean fallbackOnExternal, @Nullable List<String> propsToUpdate) {
    this.overwriteProperties = overwriteProps;
    this.fallbackOnExternal = fallbackOnExternal;
    if (propsToUpdate != null) {
      // The names are copied into the instance's own list, so later changes to the caller's list
      // have no effect here.
      this.propertiesToUpdate.addAll(propsToUpdate);
    }
  }

  public List<String> getWarnings() {
    // Returns the internal list itself, so the caller sees warnings added by later calls until
    // `clearWarnings` is called.
    return this.warnings;
  }

  public void clearWarnings() {
    this.warnings.clear();
  }

  public boolean resolve(URI uri, Member author, Database db) throws FoundationException {
    // Without caller data, external metadata is fetched only if the URL template refers to `meta.`
    // parameters, or later as a title or description fallback.
    return resolve(uri, null, author, db);
  }

  /**
   * Tries to fill any missing metadata for a URL.
   *
   * @param uri           The URI
   * @param external      The external metadata providers
   * @param author        The member who'll get the credit for the edit to the db
   * @param db            The database
   * @return <code>true</code> if a change was made, <code>false</code> otherwise
   */
  public boolean resolve(URI uri, @Nullable URLMetadata external, Member author, Database db) throws FoundationException {
    // Starts as the caller's value, so it is kept when no template exists for the URL type.
    URLMetadata externalData = external;
    ByteArrayOutputStream metadata = new ByteArrayOutputStream();
    // Closing a `ByteArrayOutputStream` has no effect, so `toByteArray` below still returns
    // everything the template processor wrote.
    try (ByteArrayOutputStream stream = metadata) {
      externalData = generateURLMetadata(uri, external, metadata, db);
    } catch (IOException ignored) {
      // never thrown
    }

    // Empty when no template was found for the URL type.
    byte[] processedTemplate = metadata.toByteArray();

    // Short-circuits, so when overwriting is off the labels, title and description are not touched
    // and no history link is added.
    boolean uriPropertiesUpdated = overwriteProperties && editURIProperties(uri, author, processedTemplate, externalData, db);

    boolean metadataUpdated = false;

    if (processedTemplate.length > 0) {
      // Extract the contents of the metadata tag
      String psml = new String(processedTemplate, StandardCharsets.UTF_8);
      // The second search starts at `start`, so a closing tag before the opening tag is not
      // matched; if `start` is -1, the check below rejects it anyway.
      int start = psml.indexOf("<metadata>");
      int end   = psml.indexOf("</metadata>", start);
      if (start != -1 && end != -1) {
        // Adds 11, the length of `</metadata>`, so the closing tag is kept; for example, `start`
        // 10 and `end` 50 give `substring(10, 61)`.
        String newContent = psml.substring(start, end + 11).trim();
        if (!newContent.isEmpty()) {
          metadataUpdated = editMetadata(uri, author, newContent, db);
        }
      }
    }

    // The last-modified date changes only if at least one of the two edits reported a change.
    if (!metadataUpdated && !uriPropertiesUpdated) return false;

    uri.setLastModified(new Date());
    return true;
  }

  private @Nullable URLMetadata generateURLMetadata(URI uri, @Nullable URLMetadata external, OutputStream metadata, Database db) throws FoundationException {
    // Find the type of URL
    String urltype = URIRule.getStyleConfig(uri);

    // Find URL config file for type
    File urlTemplate = URLFiles.findURLTemplate(urltype);
    // Nothing is written to the output stream, so `resolve` sees an empty template and makes no
    // metadata-fragment edit.
    if (urlTemplate == null) return external;

    // Parameters for template
    Map<String, String> params = new HashMap<>();

    // One timestamp feeds all three parameters so the date, date-time and time values agree.
    long now = System.currentTimeMillis();
    params.put("ps.currentdate", ISO8601.format(now, ISO8601.CALENDAR_DATE));
    params.put("ps.currentdatetime", ISO8601.format(now, ISO8601.DATETIME));
    params.put("ps.currenttime", ISO8601.format(now, ISO8601.TIME));

    Reader in;
    URLMetadata externalData = external;

    // With caller data, the file is read as a stream; otherwise it is loaded fully so its text can
    // be searched for metadata references first.
    if (externalData != null) {
      try {
        in = new FileReader(urlTemplate);
      } catch (FileNotFoundException ex) {
        LOGGER.error("Failed to load URL template file for {} (type {}): {}", uri.getId(), urltype, ex.getLocalizedMessage(), ex);
        throw new FoundationException("Failed to load URL template for URL " + uri.getId());
      }
    } else {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      try {
        Files.copy(urlTemplate, stream);
      } catch (IOException ex) {
        LOGGER.error("Failed to read URL template file for {} (type {}): {}", uri.getId(), urltype, ex.getLocalizedMessage(), ex);
        throw new FoundationException("Failed to read URL template for URL " + uri.getId());
      }
      String urlTemplateContent = stream.toString(StandardCharsets.UTF_8);

      // Check if the template contains metadata parameters
      boolean usesMetadata = urlTemplateContent.contains("name=\"meta.")
                          || urlTemplateContent.contains("{$meta.");

      // If so, try to get the external metadata for the URL
      if (usesMetadata) {
        // The extractor is called only when the template names a `meta.` parameter or uses a
        // `{$meta.` expression, so templates without these skip the lookup.
        externalData = URLMetadataExtractor.extract(URIs.getURIString(uri), db);
      }

      in = new StringReader(urlTemplateContent);
    }

    // Add URL metadata to parameters for template
    if (externalData != null) {
      Map<String, String> data = externalData.getData();
      for (Map.Entry<String, String> entry : data.entrySet()) {
        // Each key gets a `meta.` prefix; for example, a key `title` becomes the template
        // parameter `meta.title`.
        params.put("meta." + entry.getKey(), entry.getValue());
      }
    }

    // Process the template
    Processor processor = new Processor(StandardCharsets.UTF_8);
    // Makes template errors throw `TemplateException`, which is reported as a
    // `FoundationException`, instead of producing partial output.
    processor.setFailOnError(true);
    // Closing the writer flushes its encoded characters into `metadata` before `resolve` reads the
    // bytes.
    try (PrintWriter output = new PrintWriter(new OutputStreamWriter(metadata, StandardCharsets.UTF_8))) {
      processor.process(new InputSource(in), output, params);
    } catch (IOException | TemplateException ex) {
      LOGGER.error("Failed to create metadata URL for {} (type {}): {}", uri.getId(), urltype, ex.getLocalizedMessage(), ex);
      throw new FoundationException("Failed to create metadata for URL " + uri.getId());
    } finally {
      try {
        // Closed in `finally` so the file reader is released even when processing fails.
        in.close();
      } catch (IOException ex) {
        LOGGER.warn("Failed to close stream for URL template for {} (type {}): {}", uri.getId(), urltype, ex.getLocalizedMessage(), ex);
      }
    }
    // Returned so `resolve` can pass any extracted data to `editURIProperties` instead of fetching
    // it a second time.
    return externalData;
  }

  /**
   * Parses the current "default" fragment, drops the names in `propertiesToUpdate` from its
   * properties, and then parses the new content with the remaining properties supplied as existing
   * ones. The two trimmed comparison texts then decide between doing nothing, refreshing the date
   * of the last edit, warning, or creating a new edit.
   */
  private boolean editMetadata(URI uri, Member author, String newContent, Database db) throws FoundationException {
    PSMLMetadataHandler existingContentHandler;
    try {
      existingContentHandler = new PSMLMetadataHandler();
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), null);
      resolver.setFragment(METADATA_FRAGMENT);
      resolver.setFragmentInfo(true);
      resolver.setPSMLFormat(true);
      existingContentHandler.parse(resolver.getContent(db));
    } catch (SAXException | IOException | URIException ex) {
      throw new FoundationException("Failed to read the existing metadata for URL " + uri.getId());
    }
    Map<String, String> existingProperties = existingContentHandler.getProperties();
    for (String propName : this.propertiesToUpdate) {
      // Removed names are not passed to the second handler as existing properties.
      existingProperties.remove(propName);
    }

    PSMLMetadataHandler newContentHandler;
    try {
      newContentHandler = new PSMLMetadataHandler();
      newContentHandler.setExistingProperties(existingProperties);
      newContentHandler.parse(new ByteArrayInputStream(newContent.getBytes(StandardCharsets.UTF_8)));
    } catch (SAXException | IOException ex) {
      throw new FoundationException("Failed to read the existing metadata for URL " + uri.getId());
    }

    Fragment newOne = newContentHandler.getFragment();
    Fragment oldOne = existingContentHandler.getFragment();

    // Null when the fragment is absent, deleted, or has no comparison contents; the same rule
    // applies to the new text.
    String oldContent = oldOne != null && !oldOne.isDeleted() && oldOne.getComparisonContents() != null ? oldOne.getComparisonContents().toString().trim() : null;
    String newContentText = newOne != null && !newOne.isDeleted() && newOne.getComparisonContents() != null ? newOne.getComparisonContents().toString().trim() : null;
    if (newContentText == null && oldContent == null) {
      // Both are empty
      return false;
    } else if (newContentText != null && oldContent != null
        && newContentText.length() == oldContent.length() && oldContent.equals(newContentText)) {
      // Content is unchanged, so no edit is made; the latest matching edit of the metadata
      // fragment only gets a fresh modified date, and the method reports no change.
      try {
        XLink lastEdit = DatabaseQuery.getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(db, uri, GroupRule.getPublicGroup(db), METADATA_FRAGMENT, true, false, true, null, null, null);
        if (lastEdit != null) {
          lastEdit.setModifiedDate(new Date());
        }
        return false;
      } catch (DatabaseException ex) {
        throw new FoundationException("Failed to load last edit of metadata fragment for URL " + uri.getId() + ": " + ex.getLocalizedMessage());
      }
    } else if (newOne == null) {
      // Reached when the new content yields no fragment while old content exists; a warning is
      // recorded and nothing is edited.
      LOGGER.warn("Failed to create URL metadata for URL {}", uri.getId());
      this.warnings.add("Failed to create URL metadata for URL");
      return false;
    }

    // Edit
    FragmentEditor editor;
    try {
      editor = new FragmentEditor(uri, METADATA_FRAGMENT, author, GroupRule.getPublicGroup(db));
      // Saves the new fragment contents as PSML with the "properties-fragment" type, credited to
      // the author under the public group.
      editor.edit(db, newOne.getContents().toString(), "application/vnd.obvavik.psml+xml", "properties-fragment", null, false);
      XLink edit = editor.getCreatedEdit();
      if (edit != null) {
        edit.setModifiedDate(new Date());
      }
    } catch (DatabaseException | IOException ex) {
      throw new FoundationException("Failed to edit metadata fragment for URL " + uri.getId() + ": " + ex.getLocalizedMessage());
    }
    FragmentEditor.Status status = editor.getStatus();
    boolean updated = status == FragmentEditor.Status.OK;
    // `NOT_MODIFIED` returns false without a warning; any other status except `OK` also returns
    // false and adds a warning naming the status.
    if (!updated && status != FragmentEditor.Status.NOT_MODIFIED) {
      this.warnings.add("Failed to edit metadata fragment for URL " + uri.getId() + ", status was " + status.name());
    }
    return updated;
  }

  private boolean editURIProperties(URI uri, Member author, byte[] processedTemplate, @Nullable URLMetadata external, Database db) throws FoundationException {
    Map<FileAttribute, String> attributes;
    // Empty template output gives no attributes, so labels stay as they are, and title and
    // description can come only from the external fallback.
    if (processedTemplate.length == 0) {
      attributes = Collections.emptyMap();
    } else {
      try (ByteArrayInputStream in = new ByteArrayInputStream(processedTemplate)) {
        attributes = PSMLFileInspector.inspect(in);
      } catch (IOException ex) {
        throw new FoundationException("Failed to load new metadata for URI " + uri.getId(), ex);
      }
    }

    URLMetadata externalData = external;

    // Assume nothing to update
    boolean changedURIMetadata = false;

    // Labels
    String labels = attributes.get(FileAttribute.LABELS);
    if (labels != null) {
      String[] existingLabels = Labels.getLabels(uri);
      String[] newLabels;
      // An empty labels attribute clears the labels by setting them to null.
      if (labels.isEmpty()) {
        newLabels = null;
      } else {
        newLabels = Labels.toArray(labels);
      }
      // Labels are set when exactly one side is null, when the counts differ, or when
      // `labelsAreDifferent` reports a difference.
      if ((newLabels != null && existingLabels == null) || (newLabels == null && existingLabels != null)
        || (newLabels != null && existingLabels != null
            && (newLabels.length != existingLabels.length || Labels.labelsAreDifferent(existingLabels, newLabels)))) {
        Labels.setLabels(uri, newLabels);
        changedURIMetadata = true;
      }
    }

    // Title
    String newTitle = attributes.get(FileAttribute.TITLE);
    if (newTitle == null && this.fallbackOnExternal) {
      if (externalData == null) {
        // Fetched here only when still missing; the description step below reuses it, so the
        // extractor runs at most once.
        externalData = URLMetadataExtractor.extract(URIs.getURIString(uri), db);
      }
      newTitle = externalData.getTitle();
    }
    if (newTitle != null) {
      // Titles are cut to 250 characters; for example, a 300-character title keeps its first 250.
      if (newTitle.length() > 250) {
        newTitle = newTitle.substring(0, 250);
      }
      boolean oldTitleSpecified = !Strings.isEmpty(uri.getUserTitle());
      boolean newTitleSpecified = !Strings.isEmpty(newTitle);
      // An empty new title with an existing title counts as a change, so the stored title is
      // cleared.
      if ((newTitleSpecified && !oldTitleSpecified)
       || (!newTitleSpecified && oldTitleSpecified)
       || (newTitleSpecified && !newTitle.equals(uri.getUserTitle())) ) {
        uri.setUserTitle(newTitle);
        changedURIMetadata = true;
      }
    }

    // Description
    String newDescription = attributes.get(FileAttribute.DESCRIPTION);
    if (newDescription == null && this.fallbackOnExternal) {
      if (externalData == null) {
        externalData = URLMetadataExtractor.extract(URIs.getURIString(uri), db);
      }
      newDescription = externalData.getDescription();
    }
    if (newDescription != null) {
      boolean oldDescriptionSpecified = !Strings.isEmpty(uri.getDescription());
      boolean newDescriptionSpecified = !Strings.isEmpty(newDescription);
      if ((newDescriptionSpecified && !oldDescriptionSpecified)
       || (!newDescriptionSpecified && oldDescriptionSpecified)
       || (newDescriptionSpecified && !newDescription.equals(uri.getDescription())) ) {
        uri.setDescription(newDescription);
        changedURIMetadata = true;
      }
    }

    // Save changes
    if (changedURIMetadata) {
      try {
        // A history link is recorded only when labels, title or description actually changed.
        URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), null, null, db);
      } catch (DatabaseException ex) {
        throw new FoundationException("Failed to add an history event: " + ex.getLocalizedMessage(), ex);
      }
    }

    return changedURIMetadata;
  }

}
