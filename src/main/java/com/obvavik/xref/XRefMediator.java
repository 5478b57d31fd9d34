package com.obvavik.xref;

import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicate;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.url.DefaultURLCreator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Mediates XRefs for one URI. It parses XRefs from content, matches them against the XLinks
 * already stored, then creates the new ones and archives the ones no longer present. Errors and
 * warnings build up across calls on the same instance and are never cleared.
 */
public final class XRefMediator {

  private static final Logger LOGGER = LoggerFactory.getLogger(XRefMediator.class);

  /**
   * The group in which the XRefs will be set
   */
  private final Group group;

  /**
   * The URI on which the XRefs are set
   */
  private final URI uri;

  /**
   * The member who created the XRefs
   */
  private final Member author;

  /**
   * The Database
   */
  private final Database database;

  /**
   * Specific date used for creating XRefs
   */
  private final Date creationDate;

  /**
   * The list of XRefs parsed from the document
   */
  private final List<XRef> xrefsList = new ArrayList<>();

  /**
   * Whether to create edits for fragments where the XRefs have changed
   */
  private boolean createEdit = true;

  /**
   * Whether to stop processing as soon as an error occurs
   */
  private boolean failOnFirstError = false;

  /**
   * A list of error messages encountered while processing XRefs
   */
  private final List<String> errors = new ArrayList<>();

  /**
   * A list of warning messages encountered while processing XRefs
   */
  private final List<String> warnings = new ArrayList<>();

  /**
   * The number of XRefs created
   */
  private int nbOfXrefsCreated = 0;

  /**
   * Whether to include unresolved XRefs in the processing
   */
  private boolean includeUnresolvedXRefs = true;

  private @Nullable String fragmentNewContent = null;

  /**
   * Whether to build structure information from the document
   */
  private boolean buildStructure = false;

  private @Nullable String structureXML = null;

  /**
   * Creates a new mediator to process XRefs for a document
   *
   * @param grp          group in which the file is saved and XRefs created
   * @param u            URI of the document being processed
   * @param authorXl     database Member that is the author of the XRefs
   * @param creationdate specific date at which the XRefs are created
   * @param db           database connection
   */
  public XRefMediator(final Group grp, final URI u, final Member authorXl,
      final @Nullable Date creationdate, final Database db) {
    this.group = grp;
    this.author = authorXl;
    this.database = db;
    this.uri = u;
    // A null date means now, captured once, so every XRef and edit from this mediator shares the
    // same timestamp.
    this.creationDate = creationdate == null ? new Date() : creationdate;
  }

  /**
   * Sets whether to stop processing as soon as an error occurs
   * @param failOnFirstError true to stop processing on the first error encountered
   */
  public void setFailOnFirstError(final boolean failOnFirstError) {
    this.failOnFirstError = failOnFirstError;
  }

  /**
   * Sets whether to build structure information from the document
   * @param build true to build structure information
   */
  public void setBuildStructure(final boolean build) {
    this.buildStructure = build;
  }

  /**
   * Sets whether to create edits for fragments where the XRefs have changed
   * @param createEdit true to create edits for updated fragments
   */
  public void setCreateEdit(final boolean createEdit) {
    this.createEdit = createEdit;
  }

  /**
   * Sets whether to include unresolved XRefs in the processing
   * @param includeUnresolved true to include unresolved XRefs
   */
  public void setIncludeUnresolvedXRefs(final boolean includeUnresolved) {
    this.includeUnresolvedXRefs = includeUnresolved;
  }

  /**
   * Returns the XRefs parsed from the document
   * @return list of XRefs
   */
  public List<XRef> getXrefsList() {
    return this.xrefsList;
  }

  /**
   * Returns the content of the fragment (for processing a single fragment)
   *
   * @return new contents for the fragment
   */
  @Nullable
  public String getNewFragmentContent() {
    return this.fragmentNewContent;
  }

  public @Nullable String getStructureXML() {
    return this.structureXML;
  }

  /**
   * To process a single fragment the uri containing the fragment must exist in database.
   *
   * NB: This method can be used when creating a document where there is only one fragment
   *      at time.
   *
   * @param content the XML content of the document.
   * @param loc the locator of the XML fragment to process.
   *
   * @throws XRefException if Xrefs cannot be created but only if mediator.setFailOnFirstError(true)
   */
  public void mediateFragment(final InputStream content, final Locator loc) throws XRefException {

    // Load XRefs from contents
    loadXRefsFromContent(content, loc.getFragment());

    // Mark XRefs that are new or existing in content and database
    markXRefs(this.group, loc);

    // Now add or delete XRefs
    parseAndCreateXRefs(this.group);

    // Reset xrefsList all done
    this.xrefsList.clear();

    if (!this.errors.isEmpty() && LOGGER.isDebugEnabled()) {
      LOGGER.debug("Errors found while parsing XRefs:");
      for (String err : this.errors) {
        LOGGER.debug(err);
      }
    }
  }


  /**
   * To process the whole document the uri must not be created yet.
   *
   * NB: This method wil process all fragments from an XML ObvaVik document.
   *     Use mediateFragment() for each fragment of a XML document.
   *
   * @param content the XML content of the document.
   *
   * @throws XRefException if Xrefs cannot be created but only if mediator.setFailOnFirstError(true)
   */
  public void mediateNewDocument(final InputStream content) throws XRefException {

    // Load XRefs from contents
    loadXRefsFromContent(content, null);

    // Mark XRefs that are new or existing in content and database
    for (Locator loc: this.uri.getLocatorsCol()) {
      markXRefs(this.group, loc);
    }

    // Now add or delete XRefs
    parseAndCreateXRefs(this.group);

    // Reset xrefsList all done
    this.xrefsList.clear();

    if (!this.errors.isEmpty() && LOGGER.isDebugEnabled()) {
      LOGGER.debug("Errors found while parsing XRefs:");
      for (String err : this.errors) {
        LOGGER.debug(err);
      }
    }
  }



  /**
   * Returns a list of errors or warnings encountered while processing the document.
   *
   * @return a list of errors or warnings.
   */
  public List<String> getErrorsAndWarnings() {
    // A new list with errors first and then warnings. Changing it does not affect the mediator.
    List<String> eaw = new ArrayList<>(this.errors);
    eaw.addAll(this.warnings);
    return eaw;
  }

  /**
   * Returns a list of errors encountered while processing the document.
   *
   * @return a list of errors.
   */
  public List<String> getErrors() {
    // Returns the live list, which keeps growing across calls.
    return this.errors;
  }

  /**
   * Returns a list of warnings encountered while processing the document.
   *
   * @return a list of warnings.
   */
  public List<String> getWarnings() {
    return this.warnings;
  }

  /**
   * Returns the number of XRefs created.
   *
   * @return number of XRefs created.
   */
  public int getNbOfXrefsCreated() {
    return this.nbOfXrefsCreated;
  }

  /**
   * Parse declared XRefs from the content, resolve their targets and create edits where needed.
   * @param content the XML content of the document.
   * @param frag if not null will parse only the fragment with this id
   * @throws XRefException failed to load Xrefs
   */
  public void loadXRefsFromContent(final InputStream content, final @Nullable String frag)
      throws XRefException {

    XRefHandler xrefHandler = new XRefHandler(this.uri, this.buildStructure);
    xrefHandler.setIncludeUnresolvedXRefs(this.includeUnresolvedXRefs);
    if (frag != null) {
      xrefHandler.setOnlyFragment(frag);
    }

    // try-with-resources closes the caller's stream once parsing ends, even if it fails.
    try (InputStream stream = content) {
      xrefHandler.parse(content);

    } catch (IOException e) {
      LOGGER.error("Failed to parse the XML contents", e);
      if (this.failOnFirstError)
        throw new XRefException("Failed to load XRef: "+e.getMessage(), null);
      this.errors.add("Failed to load XRef: "+e.getMessage());
    } catch (SAXException | ParserConfigurationException e) {
      LOGGER.error("Failed to parse the XML contents", e);
      if (this.failOnFirstError)
        throw new XRefException("Failed to parse the XML: "+e.getMessage(), null);
      this.errors.add("Failed to load XRef: "+e.getMessage());
    }

    // check if errors have been found while parsing
    if (xrefHandler.getErrors() != null) {
      this.errors.addAll(xrefHandler.getErrors());
    }

    // The errors list includes errors from earlier calls on this instance, so one earlier error
    // makes every later call throw while failOnFirstError is set.
    if (!this.errors.isEmpty() && this.failOnFirstError) {
      throw new XRefException("Could not load Cross references", this.errors);
    }

    // get the structure report if requested.
    if (this.buildStructure) {
      this.structureXML = xrefHandler.getStructureXML();
    }

    // Whether the author may edit all URLs decides how DefaultURLCreator builds the URLs of
    // resolved targets.
    UserDetails userdetails = new UserDetailsManager().get(this.database, this.author.getId(), false);
    boolean urlsOwner = PermissionManager.check(this.author.getId(), userdetails, this.database,
        new Permissions(), new EditAllURLsCheck());

    // Build the base URL path for XRef resolution
    String basePath = this.uri.getPath();
    // Keeps the parent path of the URI, so "/a/b/doc.psml" becomes "/a/b". The path must contain a
    // '/', otherwise substring(0, -1) throws.
    basePath = basePath.substring(0, basePath.lastIndexOf('/'));

    for (Iterator<String> fragments = xrefHandler.getFragments(); fragments.hasNext();) {
      String fragment = fragments.next();

      boolean xrefWasUpdated = false;

      //  Get the xrefs from the XRefHandler if a xref has been added to the specified fragment
      Iterator<XRef> xrefs = xrefHandler.getXRefs(fragment);
      // Read before the while loop consumes the iterator.
      boolean hasXRefs = xrefs.hasNext();
      while (xrefs.hasNext()) {
        XRef xr = xrefs.next();

        if (LOGGER.isDebugEnabled())
          LOGGER.debug("Found following xref in fragment {}:\n{}", fragment, xr);

        this.xrefsList.add(xr);
        // Retrieve xref's target if any
        xr.retrieveTarget(this.database, this.uri.getScheme(), this.uri.getHost().getName(),
            this.uri.getPort(), basePath, new DefaultURLCreator(this.author, urlsOwner));

        String message = xr.getWarning();
        if (message != null) {

          // If target not found, record the error and drop the xref
          if (xr.getTargetURI() == null) {
            // Rebuilds the target href, lowercased so the scheme check is case-insensitive, with
            // "#fragment" appended unless the fragment is "default". For example, "Doc.psml" with
            // fragment "2" gives "doc.psml#2".
            String href = (xr.getTargetHref() == null ? "" : xr.getTargetHref().toLowerCase()) +
                ((xr.getTargetFragment() != null && !"default".equals(xr.getTargetFragment())) ? "#"+xr.getTargetFragment() : "");
            // An unresolved link to a "mailto:" address or to an in-page "#" anchor is expected,
            // so it is dropped without an error. Any other unresolved XRef is reported.
            if (!xr.isLink() || (!href.startsWith("mailto:") && !href.startsWith("#"))) {
              this.errors.add(message);
            }
            // Removes the unresolved XRef from the list so parseAndCreateXRefs never creates an
            // XLink for it. This is the list itself, not the handler iterator being walked.
            this.xrefsList.remove(xr);

          } else {
            this.warnings.add(message);
          }
        }

        if (xr.wasModified()) {
          xrefWasUpdated = true;
        }
      } // End for Xrefs

      // Overwritten for every fragment. After the loop it holds the content of the last fragment,
      // or null if that fragment had no XRefs.
      this.fragmentNewContent = hasXRefs ? xrefHandler.getContents(fragment).toString() : null;

      // only create the edit if the option is asked
      if (this.createEdit) {
        // Create an Edit if an XRef was updated
        //   OR
        // When processing the whole document the xrefs with "target-not-found" are
        //   added again in the database.
        // When processing only one fragment at a time those XRefs are handled when processing the fragment
        //   where they were defined.
        if (xrefWasUpdated || "default".equals(fragment) && frag == null) {
          // Content is rebuilt from the handler when the fragment had no XRefs but still needs an
          // edit, for example the default fragment.
          String newContents = (this.fragmentNewContent == null ? xrefHandler.getContents(fragment).toString(): this.fragmentNewContent);
          LOGGER.debug("Edit needs to be created for fragment {} with content: {}", fragment,
              newContents);
          try {
            XLinkRule.createEditXLink(this.uri, fragment, "Document XRef Change", "Documentation",
                null, false, this.group, null, null, newContents,
                "application/vnd.obvavik.psml+xml", this.author, null, null, null,
                this.creationDate, this.database);
          } catch (DatabaseException e) {
            // Without failOnFirstError, the edit failure is recorded and the remaining fragments
            // are still processed.
            LOGGER.error("Failed to create Edit: {}", e.getMessage());
            if (this.failOnFirstError)
              throw new XRefException("Failed to create Edit: "+e.getMessage(), null);
            this.errors.add(e.getMessage());
          }
        }
      }
    }
  }

  /**
   * Mark the XRefs that are in embedded in Xref table that will be shown as to be changed
   * and XRefs in database but not in content that will be shown as to be removed.
   *
   * @param xgroup group object.
   * @param loc the locator to add/remove in the self-XRef if any.
   */
  private void markXRefs(final Group xgroup, final Locator loc) {

    // Locators can be null here, and a null locator has nothing to mark.
    if (loc == null) return;

    // Selects only XLinks where this locator is the "xref-source", further narrowed by group, by
    // the "Documentation-Old" status and by content roles like "XRef%".
    Predicate pred = Predicates.predicateXLinkForLocatorRoleContains(this.database, new String[]{"xref-source"});

    pred.addPredicate(Predicates.predicateXLinkForLocatorByGroupStatusContentRoleLike(this.database, xgroup.getId(),
        "Documentation-Old", false, new String[]{"XRef%"}));
    Iterator<LocatorForXLink> xlfs = loc.getXLinksForLocator(pred);
    while (xlfs.hasNext()) {
      LocatorForXLink lfx = xlfs.next();

      XRef xref = new XRef(lfx.getXLink());
      xref.setAdd(true);

      // Depends on XRef equality between a stored XLink and a parsed XRef. A match means the XRef
      // already exists, so the parsed one is not added again. A stored XLink with no match is
      // queued for archiving.
      int xlinkFoundIndex = this.xrefsList.indexOf(xref);
      if (xlinkFoundIndex != -1) {
        XRef xlinkEmbed = this.xrefsList.get(xlinkFoundIndex);
        xlinkEmbed.setAdd(false);
        if (LOGGER.isDebugEnabled())
          LOGGER.debug("XRef exists in content and database: {}", xref);
      } else {
        if (LOGGER.isDebugEnabled())
          LOGGER.debug("XRef exists in database but not content: {}", xref);
        xref.setDel(true);
        xref.setAdd(false);
        this.xrefsList.add(xref);
      }
    }
  }



  /**
   * Parse the embedded XRefs in table.
   *
   * @param xgroup group to which the URI belongs, used for creating edits.
   *
   * @throws XRefException if database fails to create xrefs
   */
  private void parseAndCreateXRefs(final Group xgroup) throws XRefException {

    // A separate copy, so setting it as a modified or status date never shares the mutable
    // creationDate object.
    Date changedDate = new Date(this.creationDate.getTime());
    for (XRef xref : this.xrefsList) {
      if (xref.getAdd()) {
        try {
          Long uriid = xref.getUriid();
          URI targetUri = uriid == null ? null : DatabaseQuery.getURIById(this.database, uriid);
          // XRefs with no target URI id, or whose id is not in the database, are skipped silently
          // and not counted.
          if (targetUri == null) continue;

          String contentrole = XRefs.toContentRole(xref.getDisplay());
          XLink xl = XLinkRule.createXRefXLink(xgroup, contentrole, xref.getTitle(),
              this.author, xref.getLabels(), xref.getType(), xref.getReverseLink(),
              xref.getReverseTitle(), xref.getReverseType(), this.uri,
              xref.getSourceFragment(), targetUri, xref.getTargetFragment(),
              this.creationDate, this.database);

          // Counted as soon as the XLink exists, before its properties are set.
          this.nbOfXrefsCreated++;

          // Add properties to the XREF.
          if (xref.getLevel() != null) {
            ObjectProperties.setXLinkProperty(xl, "level", List.of(xref.getLevel()));
          }

          if (xref.getConfig() != null) {
            ObjectProperties.setXLinkProperty(xl, "config", List.of(xref.getConfig()));
          }

          // as we add a new XRef to the reverse fragment, the target's date changes
          if (xref.getReverseLink() && xref.getTargetURI() != null) {
            xref.getTargetURI().setLastModified(changedDate);
          }

          if (LOGGER.isDebugEnabled())
            LOGGER.debug("New XRef has been added: XLinkId={}\n{}", xl.getId(), xref);

        } catch (DatabaseException e) {
          // Without failOnFirstError, the failure is recorded and the remaining XRefs are still
          // created.
          LOGGER.error("Failed to create XRef: {}", e.getMessage());
          if (this.failOnFirstError)
            throw new XRefException("Failed to create Cross-Reference: "+e.getMessage(), null);
          this.errors.add(e.getMessage());
        }

      } else if (xref.getDel()){
        // Archive the XLink rather than deleting it
        XLink xl = xref.getXLink();
        // The XLink is archived rather than deleted. That status is also the one the marking
        // filter matches on.
        xl.setStatus("Documentation-Old");
        xl.setStatusChangedDate(changedDate);
        if (xref.getReverseLink() && xref.getTargetURI() != null) {
          xref.getTargetURI().setLastModified(changedDate);
        }
        if (LOGGER.isDebugEnabled())
          LOGGER.debug("Removed XRef: XLinkId={}\n{}", xl.getId(), xref);
      }
    }
  }

}
