/*
 * Handles a request that edits an external URI. The permission check refuses any URI that is not
 * external and any new URL that is not classified as external; otherwise it pairs the member check
 * with the right to edit all URLs. process validates the labels, type, URL, config and size,
 * stopping with an error at the first failure. It then applies the URL parts, behaviour, media
 * type, size and the common fields, collecting change flags. Those flags decide whether a history
 * link is added and whether the transaction is committed and a change batch re-indexes the URI,
 * before the URI is printed.
 */
package com.obvavik.uri;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.ForbiddenCheck;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.url.URLConfig;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.comment.Comments;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.psml.PSML;
import com.obvavik.url.URLUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generator to edit an external/reference URI.
 *
 * <p>For example, to change the URL of the following external URI:
 *
 * <pre>
 *   http://localhost:8080/ps/uri/edit-external
 *      ?id=1269
 *      &amp;url=http://www.example.org
 *      &amp;username=
 *      &amp;password=
 * </pre>
 */
@Requires(database=true, member=true, uri=true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class EditExternalURI implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(EditExternalURI.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only URIs that URIs.isExternal accepts can be edited here; any other URI is forbidden for
    // every member.
    if (!URIs.isExternal(req.getURI())) return new ForbiddenCheck();
    String url = req.getParameter(StandardParameters.url);
    try {
      // Only a supplied url is tested: its normalised form must itself count as external in the
      // database, or the edit is forbidden. A malformed url is not forbidden here; process rejects
      // it later with INVALID_URL.
      if (url != null && !URIRule.isExternal(RuleUtils.urlEncodeNormalize(url), req.getDatabase()))
        return new ForbiddenCheck();
    } catch (MalformedURLException ex) {
      // Invalid URLs are reported when processing, editing still requires the right to edit all URLs
      return new ViewMemberCheck(req.getMember(), new EditAllURLsCheck());
    }
    // The member check wraps the right to edit all URLs, so both must pass.
    return new ViewMemberCheck(req.getMember(), new EditAllURLsCheck());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    String urlString = req.getNonEmptyParameter(StandardParameters.url);
    // For title, description, mediatype and labels, a null parameter leaves the stored value
    // alone, while an empty string clears it to null further down.
    String title = req.getParameter(StandardParameters.title);
    String type = req.getNonEmptyParameter(StandardParameters.type);
    String description = req.getParameter(StandardParameters.description);
    String sizeString = req.getParameter(StandardParameters.size);
    String mediatype = req.getParameter(StandardParameters.mediatype);
    String folder = req.getParameter(StandardParameters.folder);
    String labelsString = req.getParameter(StandardParameters.labels);
    // When URIUtils.checkLabels rejects the labels string, processing stops here without setting
    // an error of its own.
    if (!URIUtils.checkLabels(res, labelsString)) return;

    Database db = req.getDatabase();
    URI uri = req.getURI();
    Member author = req.getMember();

    // The type is checked before any URL parsing, lookup or host creation, so a bad type fails
    // first with BAD_REQUEST.
    if (type != null && !URIRule.isValidDocumentType(type)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The URL type is not valid");
      return;
    }

    // originalPath keeps the path from a second parse only when it differs from the normalised
    // path, and it goes to the history link. previousPath holds the stored path from before the
    // edit.
    String originalPath = null;
    boolean somethingChanged = false;
    String previousPath = null;
    // check url as this is the main parameter
    URLConfig config = null;
    // Everything in this block runs only when a new url is supplied.
    if (urlString != null) {
      // remove last '/' if needed
      while (urlString.endsWith("/")) {
        urlString = urlString.substring(0, urlString.length() - 1);
      }
      // normalise URL
      URL url;
      try {
        url = RuleUtils.urlEncodeNormalize(urlString);
        // A second parse with the flag false gives a path to compare with the normalised one. If
        // the two are equal there is nothing extra to record, so originalPath goes back to null.
        originalPath = RuleUtils.urlEncodeNormalize(urlString, false).getFile();
        // if her we haven't changed anything, clear
        if (originalPath.equals(url.getFile())) {
          originalPath = null;
        }
      } catch (MalformedURLException ex) {
        LOGGER.error("Invalid url parameter {}", urlString);
        // Both parses are inside the try, so a failure in either one ends the request with
        // INVALID_URL.
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL);
        return;
      }
      // check Existing uri
      URI otheruri = URIRule.getURIByURL(db, url);
      // A URL already held by another URI is rejected. Re-submitting this URI's own URL passes,
      // because the ids match.
      if (otheruri != null && !otheruri.getId().equals(uri.getId())) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EXISTING_URL, "There is already a URI with the URL " + urlString);
        return;
      }

      // check validity of url with respect to type
      try {
        // The config is chosen from the URL, type and mediatype, and may be null, in which case
        // the domain and mediatype checks are skipped. A load failure is a SERVER_ERROR.
        config = URLUtils.findURLConfig(url, type, mediatype);
      } catch (FoundationException e) {
        res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE, "Failed to load URL config file for type " + type);
        return;
      }
      if (config != null) {
        // check domain
        List<String> domains = config.getDomains();
        if (!domains.isEmpty() && !domains.contains(url.getHost())) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL_DOMAIN);
          return;
        }
        // check mediatype
        List<String> mediatypes = config.getMediatypes();
        // The same rule applies to media types. A request with no mediatype parameter fails here
        // whenever the config lists any media type.
        if (!mediatypes.isEmpty() && !mediatypes.contains(mediatype)) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL_MEDIATYPE);
          return;
        }
      }

      int originalPathLength = uri.getPath().length();

      // set host
      String uriHost = url.getHost();
      // The host is found by name, or created when none exists.
      Host host = DatabaseQuery.getHostByName(db, uriHost);
      if (host == null)
        host = HostRule.createHost(db, uriHost, true);

      // The old path is read before setPath replaces it, so the history link can record it.
      previousPath = uri.getPath();
      uri.setScheme(url.getProtocol());
      // A port of -1 means the URL named none, so the scheme's default from Rules.getDefaultPort
      // is stored instead.
      uri.setPort(url.getPort() == -1 ? Rules.getDefaultPort(url.getProtocol()) : url.getPort());
      // An empty or null path is stored as "/".
      uri.setPath(url.getFile() != null && !url.getFile().isEmpty() ? url.getFile() : "/");
      uri.setHost(host);
      // This is set even when the submitted URL matches the stored one.
      somethingChanged = true;
    }
    // This is true exactly when a url was supplied, since originalPath can only be set in that
    // block. It is read before the behaviour, media type and size steps, so those changes alone
    // add no history entry.
    boolean uriMetadataChanged = originalPath != null || somethingChanged;

    long size = -1;
    if (sizeString != null) {
      try {
        // Text that is not a number becomes -1, so it meets the same INVALID_SIZE error as a
        // negative value. "12kb" is rejected and "0" is accepted.
        size = Long.valueOf(sizeString);
      }
      catch (NumberFormatException ex) {
        size = -1;
      }
      if (size < 0) {
        LOGGER.error("Invalid size for URL: {}", sizeString);
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_SIZE);
        return;
      }
    }

    // The behaviour is recomputed when a type is given, or when a url or mediatype is given and a
    // config was found. A missing type is then taken from the config.
    if (type != null || ((urlString != null || mediatype != null) && config != null)) {
      if (type == null) type = config.getURLType();
      // An empty or "default" type gives a null behaviour; type "video" gives "url-video-".
      String behavior = type.isEmpty() || "default".equals(type)? null : "url-" + type + "-";
      if (areDifferent(behavior, uri.getBehavior())) {
        uri.setBehavior(behavior);
        somethingChanged = true;
      }
    }

    if (mediatype != null) {
      // An empty mediatype clears the stored type to null.
      mediatype = mediatype.isEmpty() ? null : mediatype;
      if (areDifferent(mediatype, uri.getType())) {
        uri.setType(mediatype);
        somethingChanged = true;
      }
    }

    // A size of -1 means no size parameter. A stored null size is always replaced by a supplied
    // one.
    if (size >= 0 && (uri.getSize() == null || size != uri.getSize().longValue())) {
      uri.setSize(size);
      somethingChanged = true;
    }

    // set general metadata
    // index: 0 - if anything changed
    //        1 - if anything changed that has to be logged in the history
    //        2 - title
    boolean[] changed = setCommonFields(uri, db, author, title, description, labelsString, folder);
    // changed[1] counts only title, description and labels, which is why it feeds the history test
    // but the folder reset does not.
    somethingChanged = somethingChanged || changed[0];
    // update history
    if (uriMetadataChanged || changed[1]) {
      // Only the author, originalPath and previousPath are passed; all other history arguments are
      // null.
      URIRule.addURIHistoryXLink(uri, author, null, originalPath, null, null, previousPath, null, db);
    }

    if (somethingChanged) {
      Date now = new Date();
      // lastModified moves only when some field actually changed.
      uri.setLastModified(now);
    }

    boolean emailFailed = false;
    boolean emailDelayed = false;

    // Index URIs
    if (somethingChanged) {
      // The cross-references get a new last-modified time, and the transaction is committed and
      // restarted before the change batch begins.
      URIRule.updateLastModifiedForXRefs(uri, new Date(), db);
      req.getTransaction().commitAndStart();
      ChangesManager manager = ChangesManager.getInstance();
      ChangesBatch batch = new ChangesBatch("Modifying properties of external URI " + uri.getId());
      manager.startBatch(db, batch);

      // The URI is registered as modified in the batch with an empty list.
      ChangesManager.getInstance().modifyURI(db, batch, uri, Collections.emptyList());
      if (changed[2]) {
        // Comments, tasks and workflows are re-indexed only when the title changed.
        Comments.indexCommentsTasksWorkflows(db, uri, manager, batch);
      }
      PSML.indexXRefSourceTargetURIsWithBatch(db, uri, batch);
      // The batch is completed only after the URI and cross-reference indexing have been added.
      manager.completeBatch(db, batch);
    }

    UniversalPrinter out = res.getUniversalWriter();
    // The URI is printed even when nothing changed.
    out.startObject("uri-modification");
    if (emailFailed) {
      out.field("notification-email-failed", true);
    }
    if (emailDelayed) {
      out.field("notification-email-delayed", true);
    }
    out.writeExternalURI(uri);
    out.endObject();
    out.flush();
  }

  /**
   * Sets all the properties that are common to all URI types.
   *
   * @param uri The URI to modify
   * @param db Database connection
   * @param author The user
   * @param title New title
   * @param description New description
   * @param labelsString New labels
   * @param folder New folder location
   * @return Flags telling whether anything changed, whether history metadata changed and whether the title changed
   */
  private boolean[] setCommonFields(URI uri, Database db, Member author, String title, String description,
      String labelsString, String folder) {
    // set general metadata
    boolean somethingChanged = false;
    // Only title, description and label changes set metadataChanged; the folder reset below sets
    // somethingChanged alone.
    boolean metadataChanged = false;
    boolean titleUpdated = false;

    // Set title
    if (title != null) {
      String thetitle = title.isEmpty() ? null : title;
      if (areDifferent(thetitle, uri.getUserTitle())) {
        uri.setUserTitle(thetitle);
        somethingChanged = true;
        metadataChanged = true;
        titleUpdated = true;
      }
    }

    // Set description
    if (description != null){
      String thedescription = description.isEmpty() ? null : description;
      if (areDifferent(thedescription, uri.getDescription())) {
        uri.setDescription(thedescription);
        somethingChanged = true;
        metadataChanged = true;
      }
    }

    // Set labels
    String[] labels = labelsString == null || labelsString.isEmpty() ? null : labelsString.split(",");
    // Labels are split on commas with no trimming, so "a,b" gives ["a","b"]. An empty string gives
    // null, which clears the labels.
    if (labelsString != null) {
      if (Labels.labelsAreDifferent(labels, Labels.getLabels(uri))) {
        Labels.setLabels(uri, labels);
        somethingChanged = true;
        metadataChanged = true;
      }
    }

    // A URI that reports itself as a folder has its folder value set to null, and this counts as a
    // change.
    if (uri.isFolder()) {
      uri.setFolder(null);
      somethingChanged = true;
    }

    // Index 0 means anything changed, 1 means history metadata changed, and 2 means the title
    // changed.
    return new boolean[] { somethingChanged, metadataChanged, titleUpdated };
  }

  // This comparison is null-safe: two nulls are equal, while "" and null differ.
  private boolean areDifferent(String first, String second) {
    return (first == null && second != null) ||
        (first != null && !first.equals(second));
  }

}
