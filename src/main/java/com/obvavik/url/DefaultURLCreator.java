package com.obvavik.url;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.url.URLConfig;
import com.obvavik.base.url.URLCreator;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Labels;
import com.obvavik.uri.URIErrorID;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage the creation process of an URL as a {@link URI}
 *
 * <p>The normal process for creating an URI is:<ol>
 * <li>Create a new instance of the URL creator for a given author and a flag to indicate who is the
 *   "owner" of the URI (ie. the one doing the initial processing  of the URL.</li>
 * <li>Optionally sets the overwrite properties and details of the URI</li>
 * <li>Indicate if the URI was created during an upload operation (and optionally supply associated history event labels).</li>
 * <li>Optionally set a retrieval timeout for getting the metadata</li>
 * <li>Call the {@link #create} method.</li>
 * <li>If not null, commit the result in the database</li>
 * </ol>
 *
 */
public final class DefaultURLCreator implements URLCreator {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultURLCreator.class);

  /**
   * The author of the URI, recorded against the history event that create() adds.
   */
  private final Member author;
  /**
   * Only the owner may set the title, description, size, mediatype and labels, unarchive a URI, or
   * change the case of its path.
   */
  private final boolean uriOwner;

  private @Nullable String description = null;
  private @Nullable String title = null;
  private @Nullable String type = null;
  private @Nullable String mediatype = null;
  private String @Nullable [] labels = null;
  /**
   * -1 means that no size is known, and it is the value the metadata fallback and the later checks
   * test for.
   */
  private long size = -1;
  private boolean overwrite = false;
  private boolean overwriteProperties = false;
  private boolean fromUpload = false;
  private String @Nullable [] historyEventLabels = null;
  private boolean existingURI = false;
  private boolean propertiesChanged = false;
  private boolean unarchived = false;
  /**
   * Timeout in milliseconds for the metadata request, 45000 by default.
   */
  private int timeout = 45000;


  public DefaultURLCreator(Member author, boolean uriOwner) {
    this.author = author;
    this.uriOwner = uriOwner;
  }

  @Override
  public void setDetails(String title, String desc, String type, String mediatype, long size, String[] labels) {
    this.title = title;
    this.description = desc;
    this.mediatype = mediatype;
    this.type = type;
    this.size = size;
    this.labels = labels;
  }

  @Override
  public void setOverwrite(boolean overw, boolean overProps) {
    this.overwrite = overw;
    this.overwriteProperties = overProps;
  }

  @Override
  public void setFromUpload(boolean upload, String[] eventLabels) {
    this.fromUpload = upload;
    this.historyEventLabels = eventLabels;
  }

  @Override
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  /**
   * @return true if the URI was found
   */
  @Override
  public boolean wasExistingURI() {
    return this.existingURI;
  }

  /**
   * @return true if the title, mediatype, labels or path were changed
   */
  @Override
  public boolean propertiesChanged() {
    return this.propertiesChanged;
  }

  /**
   * @return true if the URI was unarchived
   */
  @Override
  public boolean wasUnarchived() {
    return this.unarchived;
  }

  /**
   * Finds or creates the URI for the URL and applies the details and flags set beforehand, then
   * records a history event. The result is not committed here. Repeated calls reuse state, so pass
   * reset to clear the details and outcome flags; the upload, overwrite and timeout settings are
   * kept.
   */
  @Override
  public URI create(String urlString, Database db, boolean reset) throws URLException {

    if (reset) {
      this.description = null;
      this.title = null;
      this.type = null;
      this.mediatype = null;
      this.labels = null;
      this.size = -1;
      this.existingURI = false;
      this.unarchived = false;
      this.propertiesChanged = false;
    }

    URL url;
    String originalPath;
    try {
      url = RuleUtils.urlEncodeNormalize(urlString);
      // The path is also normalised without encoding; it is kept only when it differs from the
      // encoded path, so the history event records the path as sent.
      originalPath = RuleUtils.urlEncodeNormalize(urlString, false).getFile();
      if (originalPath.equals(url.getFile())) {
        originalPath = null;
      }
    } catch (MalformedURLException ex) {
      throw new URLException(URIErrorID.INVALID_URL, "Invalid url parameter. "+ex.getLocalizedMessage());
    }

    // Paths longer than 1000 characters are rejected before any database query.
    if (url.getPath().length() > 1000) {
      throw new URLException(URIErrorID.INVALID_URL, "URL path too long.");
    }

    // Check for existing URI
    URI uri;
    try {
      uri = URIRule.getURIByURL(db, url);
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to query DB for existing URL {}", urlString, ex);
      throw new URLException("Failed to check for existing URL: "+ex.getMessage());
    }

    if (uri != null) {
      // Finding an existing URL is an error unless overwrite was requested.
      if (!this.overwrite) {
        throw new URLException(URIErrorID.EXISTING_URL, "There is already a URI with the URL "+urlString+" ("+uri.getId()+")");
      }
    }

    // Set flag
    this.existingURI = uri != null;
    String previousPath = this.existingURI ? uri.getPath() : null;

    // Clear properties that cannot be set by non-owners
    if (!this.uriOwner) {
      this.title = null;
      this.description = null;
      this.size = -1;
      this.mediatype = null;
    }

    URLMetadata metadata = null;
    // Metadata is fetched only when at least one detail is still missing, and only outside
    // uploads, except for an upload by a non-owner of a new URI.
    if ((!this.fromUpload || (!this.uriOwner && !this.existingURI)) &&
          (title == null || size == -1 || mediatype == null || description == null)) {
      // Get the metadata
      metadata = URLMetadataExtractor.extract(urlString, db, this.timeout);
      if (metadata != null) {
        if (this.title == null)       this.title       = metadata.getTitle();
        if (this.description == null) this.description = metadata.getDescription();
        // getSize returns -1 when no size is found, so size stays unknown rather than becoming
        // zero.
        if (this.size == -1)          this.size        = metadata.getSize();
        if (this.mediatype == null)  this.mediatype   = metadata.getMediatype();
      }
    }

    // Check for specific URL type
    URLConfig config;
    try {
      config = URLUtils.findURLConfig(url, this.type, this.mediatype);
    } catch (FoundationException ex) {
      throw new URLException(URIErrorID.INVALID_PSML_CONFIG_FILE, "Failed to load URL config file for type "+this.type);
    }
    // A matching URL config takes priority over the type given; its domain and mediatype lists
    // restrict the URL only when they are not empty.
    if (config != null) {
      // Override type
      this.type = config.getURLType();

      // Check domain is valid
      List<String> domains = config.getDomains();
      if (!domains.isEmpty() && !domains.contains(url.getHost())) {
        throw new URLException(URIErrorID.INVALID_URL_DOMAIN, "Invalid domain "+url.getHost()+" for URL type "+this.type);
      }

      // Check mediatype is valid
      List<String> mediatypes = config.getMediatypes();
      // A null mediatype fails this check whenever the config lists any mediatypes.
      if (!mediatypes.isEmpty() && !mediatypes.contains(this.mediatype)) {
        throw new URLException(URIErrorID.INVALID_URL_MEDIATYPE, "Invalid mediatype "+this.mediatype+" for URL type "+this.type);
      }
    }

    // Check if URI was archived
    this.unarchived = false;

    boolean changed = false;
    if (this.existingURI) {

      // If URI was archived, must be the owner
      assert uri != null;
      // Only the owner may reuse an archived URI, and reusing it unarchives it.
      if (uri.isArchived()) {
        if (!this.uriOwner) {
          throw new URLException(URIErrorID.EXISTING_URL, "There is already an archived URI with the URL "+urlString+" ("+uri.getId()+")");
        }
        // Unarchive
        uri.setArchived(Boolean.FALSE);
        this.unarchived = true;
        changed = true;

      }
    }

    // Create new URI
    if (uri == null) {
      try {
        uri = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null, url, null, null, null, null, null, true);
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to create URL with {} in DB", urlString, ex);
        throw new URLException("Failed to create URL: "+ex.getMessage());
      }

      if (uri == null) {
        throw new URLException("Failed to create External URI");
      }
    }

    // Set URI behavior from URL type if set
    if (((!this.existingURI) || this.overwriteProperties) && !Strings.isEmpty(this.type) && !"default".equals(this.type)) {
      String behavior = "url-"+this.type+"-";
      if (!behavior.equals(uri.getBehavior())) {
        uri.setBehavior(behavior);
        changed = true;
      }
    }

    // Use metadata service results to override some properties
    if ((!this.fromUpload && !this.existingURI) ||
            this.fromUpload && !this.uriOwner) {
      try {
        new URLResolver(this.uriOwner, false, null).resolve(uri, metadata, this.author, db);
      } catch (FoundationException ex) {
        throw new URLException("Failed to create URL metadata: "+ex.getLocalizedMessage());
      }
    }

    // Set size if given
    if ((!this.existingURI) || this.overwriteProperties) {
      // A URI with no size is always given one, even -1. A known size is replaced only when a
      // different size was given.
      if (uri.getSize() == null || (this.size != -1 && this.size != uri.getSize().longValue())) {
        uri.setSize(this.size);
        changed = true;
      }

      // Set mediatype if given
      if (this.mediatype != null && !this.mediatype.equals(uri.getType())) {
        uri.setType(this.mediatype);
        changed = true;
        // Only set propertiesChanged if there was already a URI
        this.propertiesChanged = this.existingURI;
      }

      // Set title if given
      if (!Strings.isEmpty(this.title)) {
        // Certain sites are generating HUGE titles
        if (this.title.length() > 250) {
          // Truncate and mark with an ellipsis
          this.title = this.title.substring(0, 247) + "...";
        }
        if (!this.title.equals(uri.getUserTitle())) {
          uri.setUserTitle(this.title);
          changed = true;
          // Only set propertiesChanged if there was already a URI
          this.propertiesChanged = this.existingURI;
        }
      }

      // Is description given
      if (!Strings.isEmpty(this.description) && !this.description.equals(uri.getDescription())) {
        uri.setDescription(this.description);
        changed = true;
      }

      // Are labels given
      String[] existingLabels = Labels.getLabels(uri);
      // Labels are only ever applied from the owner, even when overwrite is allowed.
      if (this.uriOwner && this.labels != null && Labels.labelsAreDifferent(existingLabels, this.labels)) {
        Labels.setLabels(uri, this.labels);
        changed = true;
        // Only set propertiesChanged if there was already a URI
        this.propertiesChanged = this.existingURI;
      }
    }

    // Is the path different from sent but identical to current (i.e. case changed?)
    if (this.uriOwner && this.existingURI && this.overwriteProperties) {
      // Only a change of letter case is applied to the path; a path that differs in any other way
      // is left unchanged.
      if (url.getFile().equalsIgnoreCase(uri.getPath()) && !url.getFile().equals(uri.getPath())) {
        // Change path to match new case
        uri.setPath(url.getFile());
        this.propertiesChanged = true;
        changed = true;
      }
    }

    // The modification date moves only when some property actually changed.
    if (changed) {
      uri.setLastModified(new Date());
    }

    // Add URL history event
    try {
      // The event is named "upload" or "creation" and records both the path as sent and the
      // previous path. A failure here fails the whole create.
      URIRule.addURIHistoryXLink(uri, this.author, uri.getDateCreated(), originalPath,
              this.fromUpload? "upload": "creation", this.historyEventLabels, previousPath, null, db);
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to add history link to URI", ex);
      throw new URLException("Failed to add history link to URI: "+ex.getMessage());
    }

    // The returned URI still has to be committed by the caller.
    return uri;
  }
}
