package com.obvavik.psml;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.xml.Schematron;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.uri.URIErrorID;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.transform.stream.StreamSource;

import org.jspecify.annotations.Nullable;
import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.Validator;
import org.obvavik.schematron.svrl.AssertOrReport;

/**
 * Helper code for PSML edit and validation.
 */
public final class PSML {

  /**
   * PSML Schema.
   */
  public static final String PSML_SCHEMA_PATH = "/com/obvavik/load/psml-portable.xsd";

  /**
   * PSML Schematron.
   */
  public static final String PSML_SCHEMATRON_PATH = "/com/obvavik/load/psml-portable.sch";

  public static final String DEFAULT_EDIT_NOTE_TITLE = "Edit note";

  private static volatile Validator PSML_PORTABLE_VALIDATOR = null;

  /**
   * No instance
   */
  private PSML() {}

  /**
   * Tests if there is an edit clash on the specified fragment or its descendants.
   *
   * @param loc           A locator, always with a fragment.
   * @param group         The group.
   * @param lastModified  When null, function always returns false. When specified, function checks
   *                        for changes to any fragment or its descendants after this date.
   * @param db            The database.
   * @param res           The response, this function calls setError when a clash or illegal date
   *                        value is found.
   *
   * @return true if an edit clash is detected, as described above.
   */
  public static boolean editClash(final Locator loc,
                                  final Group group,
                                  @Nullable String lastModified,
                                  final Database db,
                                  final GeneratorResponse res) {
    if (lastModified != null) {
      try {
        // One second is added to the client's timestamp, so a change stamped within the same
        // second as the client's value is not counted as later. For example, a lastModified of
        // 10:00:00 only clashes with changes after 10:00:01.
        Date lastDate = new Date(ISO8601.DATETIME.parse(lastModified).getTime() + 1000);
        // Any XLink in this group with the draft status and one of the two documentation roles,
        // dated after lastDate, counts as a clash. Only the presence of one matters, not how many
        // there are.
        Iterator<LocatorForXLink> thexlfs =
          loc.getXLinksForLocator(Predicates.predicateXLinkForLocatorByGroupStatusContentRoleLikeDates(db, group.getId(), "Documentation-Draft", false, new String[] { "Documentation", "Documentation-Hidden" }, null, lastDate));
        if (thexlfs.hasNext()) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EDIT_CLASH);
          return true;
        }
      } catch (ParseException ex) {
        // An unparseable date also returns true, so callers treat it like a clash and stop the
        // edit. The response carries INVALID_DATE, not EDIT_CLASH.
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DATE, "lastmodified date is invalid");
        return true;
      }
    }
    return false;
  }

  /**
   * Tests if there is an edit clash on the entire document (the fragment is always null).
   *
   * @param structure     The structure of the document as an XLink object, always with a null fragment.
   * @param lastModified  When null, function always returns false. When specified, function checks
   *                        for changes to the structure at this URI.
   * @param res           The response, this function calls setError when a clash or illegal date
   *                        value is found.
   *
   * @return true if an edit clash is detected, as described above.
   *
   * @see #editClash(Locator, Group, String, Database, GeneratorResponse)
   */
  public static boolean structureClash(@Nullable final XLink structure,
                                       @Nullable String lastModified,
                                       final GeneratorResponse res) {
    if (lastModified != null) {
      try {
        // The same one-second allowance as editClash applies, so both checks agree on what counts
        // as later.
        Date lastDate = new Date(ISO8601.DATETIME.parse(lastModified).getTime() + 1000);
        // A null structure never clashes, but the date is still parsed first, so a bad date is
        // reported even then.
        if (structure != null && structure.getDate().after(lastDate)) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EDIT_CLASH);
          return true;
        }
      } catch (ParseException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DATE, "lastmodified date is invalid");
        return true;
      }
    }
    return false;
  }

  /**
   * Reindexes the edited URI, the targets of its cross references created or changed since
   * xrefdate, and every URI that transcludes the fragment, all in one changes batch. The batch is
   * opened and completed here.
   */
  public static void indexFragmentAndTargetURIs(final Database db,
                                                final URI uri,
                                                final FragmentEditor editor,
                                                final Locator loc,
                                                final Date xrefdate,
                                                final String action) throws QueryFailedException {
    ChangesManager changes = ChangesManager.getInstance();
    ChangesBatch batch = new ChangesBatch(action + " fragment " + loc.getFragment() + " of document "+ uri.getDecodedPath());
    changes.startBatch(db, batch);

    // The edited URI is recorded in the batch before its targets.
    changes.modifyURI(db, batch, uri, editor.getURIGroups());

    // Update publications for this URI
    Publications.updateURI(uri);

    // the following retrieves the target URIs...
    List<URI> uris = DatabaseQuery.getURIsByLocatorGroupXRefsCreatedStatusChangedAfter(db, loc, editor.getEditGroups().iterator().next(), xrefdate, true, false, false, 1, -1);
    boolean psml = false;
    for (URI relatedURI : uris) {
      if (relatedURI.isExternal()) {
        // An external URI created before xrefdate already exists in the index, so it is modified.
        // One created at or after it is new, so it is created. External URIs are indexed with no
        // groups.
        if (relatedURI.getDateCreated().before(xrefdate)) {
          changes.modifyURI(db, batch, relatedURI, Collections.emptyList());
        } else {
          changes.createURI(db, batch, relatedURI, Collections.emptyList());
        }
      } else {
        changes.modifyURI(db, batch, relatedURI, DatabaseQuery.getGroupsByURIIdCol(db, relatedURI.getId()));
        // A single PSML target is enough to trigger the publication update below.
        if (URIRule.isPSML(relatedURI)) {
          psml = true;
        }
      }
    }
    // If psml, update publication
    if (psml) {
      // This repeats the earlier query with one flag changed. It runs only when a PSML target was
      // found, and its results go to publications only, not to the batch.
      List<URI> puris = DatabaseQuery.getURIsByLocatorGroupXRefsCreatedStatusChangedAfter(db, loc, editor.getEditGroups().iterator().next(), xrefdate, true, false, true, 1, -1);
      for (URI puri : puris) {
        Publications.updateURI(puri);
      }
    }
    // Transcluding URIs are taken from all groups, with no date filter, so they are reindexed on
    // every fragment edit.
    List<URI> turis = DatabaseQuery.getURIsByLocatorTranscludedAllGroups(db, loc);
    for (URI relatedURI : turis) {
      changes.modifyURI(db, batch, relatedURI, DatabaseQuery.getGroupsByURIIdCol(db, relatedURI.getId()));
    }
    changes.completeBatch(db, batch);
  }

  /**
   * Index the target of the xrefs of the specified URI that have been created or whose
   * status has been changed after the specified date.
   *
   * @param db      The database.
   * @param uriid   The ID of a URI.
   * @param xrefdate  A date.
   * @param batch     The changes batch
   *
   * @throws QueryFailedException.
   */
  public static void indexTargetURIs(final Database db,
                                      final Long uriid,
                                      final Date xrefdate,
                                      final ChangesBatch batch) throws QueryFailedException {
    ChangesManager changes = ChangesManager.getInstance();

    // A null type selects forward references of every type. Here the caller owns the batch, so
    // this method neither starts nor completes it.
    List<URI> uris = DatabaseQuery.getURIsByURIForwardXRefsCreatedStatusChangedAfter(db, uriid, xrefdate, null);
    boolean psml = false;
    for (URI uri : uris) {
      if (uri.isExternal()) {
        if (uri.getDateCreated().before(xrefdate)) {
          changes.modifyURI(db, batch, uri, Collections.emptyList());
        } else {
          changes.createURI(db, batch, uri, Collections.emptyList());
        }
      } else {
        changes.modifyURI(db, batch, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
        // Once psml is true, isPSML is no longer called for the remaining URIs.
        psml = psml || URIRule.isPSML(uri);
      }
    }
    if (psml) {
      // The publication update is limited to targets of "embed" references.
      List<URI> puris = DatabaseQuery.getURIsByURIForwardXRefsCreatedStatusChangedAfter(db, uriid, xrefdate, "embed");
      for (URI puri : puris) {
        Publications.updateURI(puri);
      }
    }
  }

  /**
   * Index the target URIs of the XRefs created
   * where the source URI is the specified id.
   * Note: perhaps we should only index the targets that do not also appear
   * as source URIs.
   *
   * @param db          The database.
   * @param uri         The source URI.
   * @param description The batch description.
   *
   * @throws QueryFailedException
   */
  public static void indexXRefSourceTargetURIs(final Database db,
                                                final URI uri,
                                                final String description) throws QueryFailedException {
    ChangesManager changes = ChangesManager.getInstance();

    // This batch exists only for this call. Callers that already have a batch should use
    // indexXRefSourceTargetURIsWithBatch.
    ChangesBatch batch = new ChangesBatch(description);
    changes.startBatch(db, batch);

    indexXRefSourceTargetURIsWithBatch(db, uri, batch);

    changes.completeBatch(db, batch);
  }

  /**
   * Index the target URIs of the XRefs created
   * where the source URI is the same as the specified uri.
   * Note: perhaps we should only index the targets that do not also appear
   * as source URIs.
   *
   * @param db          The database.
   * @param uri         The source URI.
   * @param batch       The changes batch.
   *
   * @throws QueryFailedException
   */
  public static void indexXRefSourceTargetURIsWithBatch(final Database db,
                                                         final URI uri,
                                                         final ChangesBatch batch) throws QueryFailedException {
    ChangesManager changes = ChangesManager.getInstance();

    // Targets from all groups are modified without a date filter, so every reference target is
    // reindexed. External targets get no groups.
    Collection<URI> uris = DatabaseQuery.getURIsByURIXRefsAllGroups(db, uri, false);
    for (URI relatedURI : uris) {
      if (!relatedURI.isExternal()) {
        changes.modifyURI(db, batch, relatedURI, DatabaseQuery.getGroupsByURIIdCol(db, relatedURI.getId()));
      } else {
        changes.modifyURI(db, batch, relatedURI, Collections.emptyList());
      }
    }
  }

  /**
   * Validate the specified PSML XML file against the Schematron.
   *
   * @param psml  The PSML XML to validate.
   *
   * @throws SchematronException If a Schematron error occurs (note: not about the PSML, but about
   *                             the execution of the Schematron).
   *
   * @return The messages from the Schematron validator about the PSML, if any failed asserts;
   *           null if none.
   */
  public static @Nullable String validateWithSchematron(Reader psml) throws SchematronException {
    Objects.requireNonNull(psml, "Cannot validate a null file");

    // Load and compile the schematron if necessary
    if (PSML_PORTABLE_VALIDATOR == null) {
      // The Schematron is compiled on first use and then reused for every later call through the
      // shared static field.
      InputStream schematronStream = PSML.class.getResourceAsStream(PSML_SCHEMATRON_PATH);
      Reader schema = new InputStreamReader(schematronStream, StandardCharsets.UTF_8);
      PSML_PORTABLE_VALIDATOR = Schematron.newValidator(new StreamSource(schema));
    }
    // Set the parameters
    Map<String, Object> parameters = Collections.singletonMap("max-xrefs", (Object)GlobalSettings.getInt("maxForwardXRefs", 3000));

    // Validate with the Schematron
    SchematronResult result = PSML_PORTABLE_VALIDATOR.validate(new StreamSource(psml), parameters);

    // If something went wrong...?
    if (!result.isValid()) {
      // Only failed asserts are reported. Successful reports are not included in the message.
      List<AssertOrReport> failedAsserts = result.toSchematronOutput().getFailedAsserts();
      StringBuilder message = new StringBuilder();
      for (AssertOrReport error : failedAsserts) {
        // Each message ends with a newline, so a non-null result always ends with one. If the
        // result is invalid but has no failed asserts, an empty string is returned rather than
        // null.
        message.append(error.toMessageString(false)).append('\n');
      }
      return message.toString();
    } else {
      return null;
    }

  }


}
