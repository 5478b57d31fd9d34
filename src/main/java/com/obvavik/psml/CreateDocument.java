/*
 * Handles a request that creates a new PSML document from a document template inside a folder and
 * records it in the database. getPermissionCheck and process both resolve the parent folder
 * through computeDestination, using the request URI, a url or parenturl parameter, or the group's
 * own folder plus an optional parent folder name. process validates the request and the
 * notification groups, then createPSMLFile loads the creation config for the document type,
 * resolves a context folder, fills the template and validates the result. createPSMLFile returns a
 * CreatedFile holding either the content and metadata or an error status. process then checks that
 * the path, document id and publication id are unique and creates the URI, history, xrefs,
 * structure, publication and notifications, writes the file and commits; only after the commit
 * does it add the created URIs to a changes batch and print the response.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.comment.CommentErrorID;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Groups;
import com.obvavik.uri.URIErrorID;
import com.obvavik.uri.URIUtils;
import com.obvavik.util.DynamicStrings;
import com.obvavik.util.PSMLFileCreator;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.template.Processor;
import org.obvavik.psml.template.TemplateException;
import org.obvavik.schematron.SchematronException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Creates a new PSML document from a document template and registers it under the destination folder.
 *
 */
@Requires(database=true, group=true, member=true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class CreateDocument implements Generator, SingleCheck {

  /**
   * Logger
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(CreateDocument.class);

  // Request parameters starting with this prefix are passed to the template with the prefix
  // removed; for example "template.colour=blue" becomes "colour" for the template processor and
  // "ui.colour" for the dynamic strings in the creation config.
  private static final String TEMPLATE_PARAMETER_PREFIX = "template.";

  // Resolves the same destination folder as process so that permission is checked on the folder
  // the document will be created in. A url without any slash, or a destination that cannot be
  // computed, yields NoCheck, and process then reports that error to the client.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    URI uri = req.getURI();
    // url has priority over parenturl
    String url = req.getParameter(StandardParameters.url);
    String dadurl = req.getParameter(StandardParameters.parenturl);
    if (url != null) {
      int lastSlash = url.lastIndexOf('/');
      if (lastSlash == -1) return new NoCheck();
      dadurl = url.substring(0, lastSlash);
    }
    // get other args
    String dadname = req.getParameter(StandardParameters.parentfolder);
    URL dest;
    try {
      // A URI attached to the request takes precedence inside computeDestination, so dadurl and
      // dadname only matter when the request has no URI.
      dest = computeDestination(uri, dadurl, dadname, req.getGroup());
    } catch (URIException ex) {
      // error will be displayed in process()
      return new NoCheck();
    }
    // The member must be able to view members and must have edit rights on the destination folder
    // URL.
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup(), dest.toString()));
  }

  // Runs the whole creation in a fixed order: request checks, then createPSMLFile, then uniqueness
  // checks, then database records, notifications, the file write and the commit, and finally the
  // changes index and the response. Failures set an error on the response and return. The file
  // itself is written only after all other steps before the commit have succeeded.
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    Member member = req.getMember();
    URI uri = req.getURI();

    String filename = req.getParameter(StandardParameters.name);
    String title = req.getParameter(StandardParameters.title);
    String documentid = req.getParameter(StandardParameters.docid);
    String description = req.getParameter(StandardParameters.description);
    // Defaults: type "default" selects the default creation config and template, notify "silent"
    // sends no emails, and the notification groups default to the request group alone.
    String doctype = req.getParameter(StandardParameters.type, "default");
    String notify = req.getParameter(StandardParameters.notify, "silent");
    String labels = req.getParameter(StandardParameters.labels);
    String groups = req.getParameter(StandardParameters.notification_groups, group.getName());
    String message = req.getParameter(StandardParameters.notification_content);
    String subject = req.getParameter(StandardParameters.notification_subject);
    String msglabels = req.getParameter(StandardParameters.notification_labels);

    String url = req.getParameter(StandardParameters.url);
    String dadurl = req.getParameter(StandardParameters.parenturl);

    String dadname = req.getParameter(StandardParameters.parentfolder);

    // URIUtils.checkLabels and checkParameters set the error on the response themselves, so
    // process only has to return when they fail.
    if (!URIUtils.checkLabels(res, labels))
      return;

    if (!checkParameters(url, dadurl, filename, dadname, res))
      return;

    // A url supplies both the parent folder and the filename. Its last segment is URL-decoded and
    // must end in ".psml", and that suffix is then stripped; for example "My%20Doc.psml" becomes
    // "My Doc". checkParameters has already rejected url combined with name, parenturl or
    // parentfolder.
    if (url != null) {
      int lastSlash = url.lastIndexOf('/');
      if (lastSlash == -1) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DESTINATION, "Invalid URL destination "+url);
        return;
      }
      dadurl = url.substring(0, lastSlash);
      filename = URLCoder.decode(url.substring(lastSlash+1));
      if (!filename.endsWith(".psml")) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DESTINATION,
            "The URL must end in \".psml\"");
        return;
      }
      // The regex strips only a trailing ".psml", so "a.psml.psml" becomes "a.psml".
      filename = filename.replaceAll("\\.psml$", "");
    }

    // compute destination
    URL destination;
    try {
      destination = computeDestination(uri, dadurl, dadname, group);
    } catch (URIException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DESTINATION, ex.getMessage());
      return;
    }

    // filename is null when neither name nor url is given; createPSMLFile accepts that only if the
    // config defines the filename. Names such as ".draft" are rejected here.
    if (!Strings.isEmpty(filename) && filename.charAt(0) == '.') {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ILLEGAL_FILENAME, "Filename cannot start with a dot '.'");
      return;
    }

    if (!URIRule.isValidDocumentType(doctype)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The document type is not valid");
      return;
    }

    UserDetailsManager userManager = new UserDetailsManager();
    // Access to the notification groups is decided from the authenticated member's details, looked
    // up by id.
    UserDetails userdetails = userManager.get(db, req.getAuthenticatedMember().getId());

    // Build up the list of groups to notify
    Collection<Group> notifyGroups = new ArrayList<>();
    // groups is a comma-separated list of names, used exactly as split and without trimming. Every
    // name must match an existing group the user can access, otherwise the request fails before
    // anything is created.
    String[] groupnames = groups.split(",");
    for (String groupname : groupnames) {
      Group grp = DatabaseQuery.getGroupByName(db, groupname);
      if (grp == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Invalid group name: "+groupname);
        return;
      }
      if (!GroupRule.userHasAccess(grp, userdetails)) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "You do not have access to group: "+groupname);
        return;
      }
      notifyGroups.add(grp);
    }

    // A port of -1 means the URL has no explicit port; the scheme's default port is used instead,
    // so that URI lookups and creation always receive a concrete port number.
    int port = destination.getPort();
    if (port == -1)
      port = Rules.getDefaultPort(destination.getProtocol());

    // URIs we may need to update the status index on
    Collection<URI> toindex = new ArrayList<>();

    Map<String, String> templateParameters = new HashMap<>();
    for (String name : req.getParameters().keySet()) {
      if (name.startsWith(TEMPLATE_PARAMETER_PREFIX)) {
        templateParameters.put(name.substring(TEMPLATE_PARAMETER_PREFIX.length()), req.getParameter(name));
      }
    }

    // The title falls back to the filename. member is passed twice, once as the auditing user and
    // once as the author whose full name goes into the template.
    CreatedFile cfile = createPSMLFile(doctype, group, member, filename,
        title == null ? filename : title, documentid, description, destination, templateParameters, db, member, toindex);

    // A failed CreatedFile carries only a message, a status and an optional error id. Context
    // resolution may already have created folder URIs in the transaction before the failure.
    if (cfile.status != GeneratorStatus.OK) {
      if (cfile.error == null)
        res.setError(cfile.status, cfile.message);
      else
        res.setError(cfile.status, cfile.error, cfile.message);
      return;
    }

    URI turi;
    try {
      // cfile.path is the encoded path built by createPSMLFile and can differ from the requested
      // name when the config numbers or renames the file.
      turi = DatabaseQuery.getURIBySchemeHostPortPath(db, destination.getProtocol(),
            destination.getHost(), port, cfile.path);
      if (turi != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EXISTING_URL, "The URI already exists.");
        return;
      }

      //Documents must have a unique documentid
      if (!Strings.isEmpty(cfile.documentid)) {
        // The document id comes from the request or from the config pattern. It is validated and
        // checked for uniqueness per host only when it is non-empty.
        if (!URIRule.isValidDocumentID(cfile.documentid)) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DOCUMENT_ID);
          return;
        }
        turi = DatabaseQuery.getUriByHostDocumentID(db, destination.getHost(), cfile.documentid);
        if (turi != null) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.DOCUMENT_ID_EXISTING,
              "The document id "+cfile.documentid+" is already being used ("+turi.getDecodedPath()+").");
          return;
        }
      }

      // Check before we add as publication
      if (!Strings.isEmpty(cfile.publicationType) && !Publications.isValidPublicationType(cfile.publicationType)) {
        // The publication type is checked before anything else is created, so an invalid type
        // leaves no URI behind.
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_PUBLICATION_TYPE, "The publication type "+cfile.publicationType+" is invalid.");
        return;
      }

      //Publications must have a unique publicationID
      if (!Strings.isEmpty(cfile.publicationId)) {
        // Publication ids are unique per host. When the host has no record there can be no
        // existing publication, so the lookup is skipped.
        if (!Publications.isValidPublicationID(cfile.publicationId)) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_PUBLICATION_ID, "The publication id "+cfile.publicationId+" is invalid.");
          return;
        }
        // check it's not in use
        Host h = DatabaseQuery.getHostByName(db, destination.getHost());
        Publication existing = h == null? null : DatabaseQuery.getPublicationByPublicationIDHost(db, cfile.publicationId, h);
        if (existing != null) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.PUBLICATION_ID_EXISTING,
                  "The publication id "+cfile.publicationId+" is already being used (URI id "+existing.getRootURIId()+").");
          return;
        }
      }

      // Create any missing parent
      toindex.addAll(URIRule.ensureFolderURIsExist(db, member, destination.getProtocol(),
          destination.getHost(), port, cfile.path));

      // Parent folders have just been ensured. The document URI is created with the config
      // behavior, the processed title and description, and the media type of the target file.
      // Labels are split on commas, or passed as null when empty.
      try {
        String[] labelsArray = Strings.isEmpty(labels) ? null : labels.split(",");
        turi = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db,
          null, destination.getProtocol(), destination.getHost(), port, cfile.path, cfile.behavior, cfile.description,
          cfile.title, Medias.getMediaType(cfile.file), labelsArray, true);
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to create URI in DB" , ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create URI in DB: " + ex.getMessage());
      }
      // A null URI here means no group URI covers cfile.path.
      if (turi == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "No group URI for path: " + cfile.path);
        return;
      }
      toindex.add(turi);

      // Set the document ID if any
      if (!Strings.isEmpty(cfile.documentid))
        turi.setDocID(cfile.documentid);

      // Create URI history record & XLink record
      String[] msgLabelsArray = Strings.isEmpty(msglabels) ? null : msglabels.split(",");
      // The history entry records the "creation" event with the optional notification labels, and
      // keeps the generated bytes as the document content.
      URIRule.addURIHistoryXLink(turi, member, turi.getDateCreated(), null, "creation",
        msgLabelsArray, null, null, cfile.content, db);

      // The edit group can differ from the request group when the document lies in a folder owned
      // by another group.
      Group editgroup = GroupRule.getEditGroup(db, group, turi);

      // Create XREFs and STRUCTURE record for the new document
      XRefMediator mediator = new XRefMediator(editgroup, turi, member, turi.getDateCreated(), db);
      // The mediator creates edit records, collects every xref error instead of stopping at the
      // first, and builds the structure XML. getStructureXML is only read after mediateNewDocument
      // has parsed the content.
      mediator.setCreateEdit(true);
      mediator.setFailOnFirstError(false);
      mediator.setBuildStructure(true);
      try {
        mediator.mediateNewDocument(new ByteArrayInputStream(cfile.content));
      } catch (XRefException ex) {
        LOGGER.error("Failed to create XRefs", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.XREF_PROCESSING_ERROR, "Failed to create XRefs: " + ex.getMessage());
        return;
      }

      // store the structure xlink
      try {
        Structure.createStructureXLink(mediator.getStructureXML(), turi, editgroup, member, turi.getDateCreated(),
            "Document Create", db);
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to create structure in DB" , ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create structure: " + ex.getMessage());
        return;
      }

      // create the publication if required
      if (!Strings.isEmpty(cfile.publicationId)) {
        // The publication type falls back to "default" when the config gives none.
        try {
          Publications.create(db, member, cfile.publicationId, turi, group, Strings.isEmpty(cfile.publicationType) ? "default" : cfile.publicationType);
        } catch (DatabaseException ex) {
          LOGGER.error("Failed to create publication for new document {}", cfile.path, ex);
          res.setError(GeneratorStatus.BAD_REQUEST, "Failed to create publication: " + ex.getMessage());
          return;
        }
      }

      // Only "normal" and "announce" send emails, one call per notification group, with the
      // announce flag set for "announce". Default subject: title "Report" gives "Document Created:
      // Report", and no title gives "Document Created".
      try {
        // Generate Notifications - call before committing and after anything else that could throw an exception
        // Notify for normal and announce only.
        if ("normal".equals(notify) || "announce".equals(notify)) {
          // Send notifications to notify groups
          if (subject == null)
            subject = title != null && !"".equals(title) ?
                 "Document Created: "+title : "Document Created";
          // Default message: with description "Q1 figures" the message becomes "A new document has
          // been created with the following description:" followed by a blank line and "Q1
          // figures"; with no description it ends with ".".
          if (message == null) {
            message = "A new document has been created";
            if (cfile.description != null && cfile.description.length() > 0)
              message += " with the following description:\n\n"+cfile.description;
            else message += ".";
          }
          for (Group grp : notifyGroups) {
            Emails.sendNewURI(db, member, subject, message, "File Creation", msgLabelsArray,
              Collections.singleton(turi), grp, "announce".equals(notify), Emails.getNotifyAsyncParameter(req));
          }
        }
      } catch (Exception ex) {
        LOGGER.error("Failed to create notification", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create notification: "+ex.getMessage());
        return;
      }
      // the original content of the document is its file, written once nothing can refuse the request
      java.nio.file.Files.write(cfile.file.toPath(), cfile.content);
      // The size is the byte length of the UTF-8 content just written.
      turi.setSize(Long.valueOf(cfile.content.length));
      // Commits all database work for the document and starts a new transaction for the changes
      // index below. If writing the file or committing throws, the Throwable handler reports a
      // server error.
      req.getTransaction().commitAndStart();
    } catch (Throwable ex) {
      // Create a body for the response explaining the error
      LOGGER.error("Failed to create document", ex);
      // Catching Throwable also covers runtime errors and the IOException from writing the file,
      // so the client always receives an error body.
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create document: "+ex.getMessage());
      return;
    }

    // add to changes index
    ChangesManager changes = ChangesManager.getInstance();
    // A single batch, named after the new path, registers every collected URI with its groups and
    // the bi-directional xref sources and targets. completeBatch then closes it.
    ChangesBatch batch = new ChangesBatch("Creating new document "+turi.getDecodedPath());
    changes.startBatch(db, batch);
    for (URI auri : toindex) {
      changes.createURI(db, batch, auri, DatabaseQuery.getGroupsByURIIdCol(db, auri.getId()));
    }
    // update the bi-directional xrefs
    PSML.indexXRefSourceTargetURIsWithBatch(db, turi, batch);
    changes.completeBatch(db, batch);

    // create the response
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("document-creation");
    // originalFileName is set only when the config renamed the requested file without numbering,
    // so the client learns the name it actually got.
    if (cfile.originalFileName != null) {
      out.field("renamed", "true");
      out.field("original-name", cfile.originalFileName);
    }
    out.writeURI(turi);
    out.endObject();
    out.flush();
  }

  /**
   * Check the mutually exclusive parameters.
   */
  private boolean checkParameters(@Nullable String url, @Nullable String dadurl, @Nullable String filename,
      @Nullable String dadname, GeneratorResponse res) {
    // Four pairs are mutually exclusive: url with name, url with parenturl, parenturl with
    // parentfolder, and url with parentfolder. The first conflict found sets a BAD_REQUEST error.
    // Name combined with parenturl or parentfolder is allowed.
    if (filename != null && url != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, "Cannot specify both url and name parameters");
      return false;
    }

    if (dadurl != null && url != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, "Cannot specify both url and parenturl parameters");
      return false;
    }

    if (dadurl != null && dadname != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, "Cannot specify both parentfolder and parenturl parameters");
      return false;
    }

    if (url != null && dadname != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, "Cannot specify both parentfolder and url parameters");
      return false;
    }
    return true;
  }

  /**
   * Holds the status of the validation but also the errors occuring if any.
   */
  private static final class ValidationResult {
    /**
     * validated tells whether a schema could be applied; errors holds the combined messages, and
     * null means the content is valid.
     */
    private boolean validated = false;
    @Nullable
    private String errors = null;
  }

  /**
   * Validate a content PSML and return the result of the validation.
   *
   * @param contents The XML content to be validated
   *
   * @return the result of the validation including the errors if any and whether
   *         the file could be validated or not (missing schema).
   */
  private ValidationResult validateContents(String contents) {
    // Runs schema validation and then Schematron validation, and joins their messages. Empty
    // messages are normalised to null, so callers only need to test errors for null.
    ValidationResult result = new ValidationResult();
    result.validated = true;

    String schemaPath = "ps://com/obvavik/load/psml-portable.xsd";
    // validate against schema
    try {
      // XML and I/O problems during schema validation are turned into error text instead of being
      // thrown, which makes the caller reject the content.
      result.errors = XMLHelpers.validateXmlFileWithSchema(contents, schemaPath, null);
    } catch (SAXException ex) {
      result.errors = "XML error when validating new file with schema: " + ex.getMessage();
    } catch (IOException ex) {
      result.errors = "IO error when validating new file with schema: " + ex.getMessage();
    }
    if (result.errors.isEmpty())
      result.errors = null;

    // validate against Schematron rules as well
    String err = null;
    try {
      err = PSML.validateWithSchematron(new StringReader(contents));
    } catch (SchematronException ex) {
      result.errors = "XML error when validating new file with schematron: " + ex.getMessage();
    }
    // Schema and Schematron errors are joined with a comma; for example "A" and "B" give "A, B".
    if (err != null)
      result.errors = result.errors == null ? err : result.errors + ", " + err;

    if (result.errors != null && result.errors.isEmpty())
      result.errors = null;

    return result;
  }

  /**
   * Compute the URL always underneath the one specified.
   *
   * @param uri       The parent URI, if not null then dadurl is ignored
   * @param dadurl    The parent URL, only used if uri is null
   * @param dadname   The parent name
   * @param group The group
   *
   * @return the computed destination
   *
   * @throws DatabaseException if thrown while retrieving the group URI
   * @throws URIException      if the destination is not a valid folder URL
   */
  private URL computeDestination(URI uri, String dadurl, String dadname,
    Group group) throws DatabaseException, URIException {
    // Resolution order: the request URI, which must be a folder; then dadurl; then a URL built
    // from the group's default or folder group URI, the site prefix, the group name and dadname.
    if (uri != null) {
      if (!"folder".equals(uri.getType())) throw new URIException("Invalid parent URI specified (not a folder)");
      try {
        return RuleUtils.urlEncodeNormalize(URIRule.getURIString(uri));
      } catch (MalformedURLException ex) {
        throw new URIException("Invalid URL " + URIRule.getURIString(uri) + ": " + ex.getMessage());
      }
    }
    // The destination folder
    String parenturl = dadurl;
    if (parenturl == null) {
      // check if it's a folder group's group
      final GroupURI defaultguri;
      // Groups whose flags contain "f" take their scheme, host and port from their folder group
      // URI instead of the default group URI.
      if (group.getFlags() != null && group.getFlags().contains("f"))
        defaultguri = GroupRule.getFolderGroupURI(group);
      else
        defaultguri = GroupURIRule.getDefaultGroupURI(group);

      // dadname is made absolute: "docs" becomes "/docs", and null becomes "". Dashes in the group
      // name become path separators, so group "team-docs" gives the path of the site prefix
      // followed by "/team/docs/docs".
      String dad;
      if (dadname != null && dadname.charAt(0) != '/')
        dad = "/"+dadname;
      else if (dadname != null)
        dad = dadname;
      else
        dad = "";

      // reconstruct own URL
      parenturl = URIRule.getURIString(defaultguri.getScheme(),
          defaultguri.getHost().getName(), defaultguri.getPort(),
          GlobalSettings.getSitePrefix()+"/"+group.getName().replace('-', '/')+dad);
    }
    parenturl = parenturl.replaceAll("/$", "");
    try {
      // A malformed URL becomes a URIException, which callers report as an invalid destination.
      return RuleUtils.urlEncodeNormalize(parenturl);
    } catch (MalformedURLException ex) {
      throw new URIException("Invalid URL "+parenturl+": "+ex.getMessage());
    }
  }

  /**
   * Creates a PSML file based on the document creation config provided, the destination and the title/description.
   *
   * @param doctype   The type of document
   * @param group The group
   * @param member The user to use for auditing
   * @param userFilename   The filename requested
   * @param title     The document title
   * @param documentid The document id if any
   * @param description The document description
   * @param destination The parent folder
   * @param params    The template parameters (ui.xxx) in URL (may be null)
   * @param db        The database to use
   * @param mem       The member creating the file
   * @param toindex   Updated with the URIs of folders that have been created
   *
   * @return The created file
   *
   * @throws IOException      If an I/O error occurs
   */
  private CreatedFile createPSMLFile(String doctype, Group group, Member member, String userFilename, String title,
                                     String documentid, String description, URL destination, Map<String, String> params,
                                     Database db, Member mem, Collection<URI> toindex) throws IOException {
    // Turns the creation config, the context folder and the template into a CreatedFile with
    // content, path, ids, title, description and behavior. Every problem is returned as a
    // CreatedFile carrying an error status rather than thrown; only IOException propagates. Folder
    // URIs it creates are appended to toindex.
    PSMLFileCreator creator;

    // find doc type config file
    try {
      // The creation config for the doctype is looked up under the group's owner directory.
      // Failure to find or parse it is a server error.
      String config = PSMLFiles.findCreationConfig(group.getOwnerDirectory(), doctype);
      creator = PSMLFileCreator.buildCreator(config);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to load/parse config file", ex);
      return new CreatedFile("Failed to parse config file: "+ex.getMessage(), GeneratorStatus.SERVER_ERROR, null);
    }

    // check the default document type requires the filename
    if (userFilename == null && !creator.isFilenameSpecified()) {
      // Without a requested filename, the config must define one itself.
      return new CreatedFile("Filename is required for document type "+doctype, GeneratorStatus.BAD_REQUEST, null);
    }

    // for auto-numbering the context might have to be computed
    URI contextURI = null;

    int port = destination.getPort();
    if (port == -1)
      port = Rules.getDefaultPort(destination.getProtocol());

    // compute context folder
    String context = creator.getFolderContext();
    // The destination path is decoded, non-folder characters are replaced, the path is re-encoded
    // and its trailing slash removed. The document goes under this path unless a context folder
    // replaces it.
    String escapedParentPath = RuleUtils.replaceNonFolderCharsKeepSlashes(URLCoder.decode(destination.getPath()));
    String encodedParentPath = RuleUtils.urlEncodeFilepath(escapedParentPath);
    String destinationPath = encodedParentPath.replaceAll("/$","");
    Group cgroup = group;
    try {
      // compute context group
      if (!(destinationPath+"/").startsWith(Groups.getDefaultPath(group))) {
        // When the destination lies outside the group's default path, the group owning that URL
        // becomes the context group. This group is used for context paths, for ps.group in the
        // template, and for an extra edit check.
        final Group g = URIRule.getDefaultGroupForURL(db, destination);
        if (g != null) cgroup = g;
      }

      // compute context URI
      if (Strings.isEmpty(context)) { // Use the group folder as context if no context specified
        // Without a context, every folder down to the destination is ensured by passing a dummy
        // "/file" child, and the context URI becomes the context group's root folder.
        List<URI> created = URIRule.ensureFolderURIsExist(db, member, destination.getProtocol(),
          destination.getHost(), port, destinationPath+"/file");
        toindex.addAll(created);
        contextURI = DatabaseQuery.getURIBySchemeHostPortPath(db, destination.getProtocol(),
            destination.getHost(), port, GlobalSettings.getSitePrefix()+"/"+cgroup.getName().replace('-', '/'));
      } else {
        // An absolute context without "*" is taken relative to the context group's folder; for
        // example "/reports" for group "team-docs" gives the site prefix plus
        // "/team/docs/reports". The document is then placed in that context folder instead of the
        // destination.
        if (context.indexOf('*') == -1 && context.charAt(0) == '/') {
          String newpath = GlobalSettings.getSitePrefix()+"/"+cgroup.getName().replace('-', '/')+context;
          // check if it's a folder group's group
          final GroupURI guri;
          if (cgroup.getFlags() != null && cgroup.getFlags().contains("f"))
            guri = GroupRule.getFolderGroupURI(cgroup);
          else
            guri = GroupURIRule.getDefaultGroupURI(cgroup);
          newpath = RuleUtils.replaceNonFolderCharsKeepSlashes(newpath).replaceAll("/$", "");
          contextURI = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(),
              guri.getHost().getName(), guri.getPort(), RuleUtils.urlEncodeFilepath(newpath));
          // Create a folder URI if it doesn't exist
          if (contextURI == null) {
            List<URI> created = URIRule.ensureFolderURIsExist(db, member, guri.getScheme(),
                guri.getHost().getName(), guri.getPort(), newpath+"/file");
            contextURI = created.get(0);
            toindex.addAll(created);
          }
          destinationPath = contextURI.getPath();
        } else {
          // Any other context is resolved by the config from the decoded destination path and the
          // group name. null means this doctype cannot be created there, and the document again
          // goes into the context folder.
          String contextFolder = creator.retrieveFolderContext(URLCoder.decode(destination.getPath()), cgroup.getName());
          if (contextFolder == null) {
            return new CreatedFile("Unable to create "+doctype+" document in "+destination.getPath(), GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DESTINATION);
          }
          contextFolder = RuleUtils.replaceNonFolderCharsKeepSlashes(contextFolder).replaceAll("/$","");
          contextURI = DatabaseQuery.getURIBySchemeHostPortPath(db, destination.getProtocol(),
                  destination.getHost(), port, RuleUtils.urlEncodeFilepath(contextFolder));
          // Create a folder URI if it doesn't exist
          if (contextURI == null) {
            List<URI> created = URIRule.ensureFolderURIsExist(db, member, destination.getProtocol(),
              destination.getHost(), port, contextFolder+"/file");
            contextURI = created.get(0);
            toindex.addAll(created);
          }
          destinationPath = contextURI.getPath();
        }

        // check edit permission on context URI if not same group as destination
        if (cgroup != group) {
          // When the context group differs from the request group, the member also needs edit
          // rights on the context folder, because the document is placed relative to it.
          if (!PermissionManager.check(member.getId(),
                    new UserDetailsManager().get(db, member.getId()), db, new Permissions(),
                new EditURICheck(contextURI))) {
            return new CreatedFile("Edit access denied for folder: " + contextURI.getDecodedPath(),
                    GeneratorStatus.FORBIDDEN, null);
          }
        }
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to retrieve context target URI from DB" , ex);
      return new CreatedFile("Failed to retrieve context target URI from DB: "+ex.getMessage(),
                  GeneratorStatus.SERVER_ERROR, null);
    }

    CreatedFile cf = new CreatedFile();
    // One timestamp is used throughout, so the autonumber, the dynamic strings and the template
    // dates all agree.
    Date today = new Date();

    // set the ui parameters (title, docid and template parameters)
    Map<String, String> parameters = new HashMap<>();
    // Dynamic strings see ui.title, ui.docid and one ui.<name> entry per template parameter;
    // template.colour, for example, is available as ui.colour.
    parameters.put("ui.title", title);
    parameters.put("ui.docid", documentid);
    if (params != null)
      for (Map.Entry<String, String> parameter : params.entrySet())
        parameters.put("ui."+parameter.getKey(), parameter.getValue());

    // check if it's auto-numbering and compute the next number from the context
    int number = -1;
    // number stays -1 when there is no autonumbering or no context URI, and -1 means "no number"
    // in the steps below.
    if ((creator.hasAutoIncrementNumbering() || creator.hasAutoIncrementDocID()) && contextURI != null) {
      try {
        number = creator.computeAutoNumbering(contextURI, doctype, parameters, today, db);
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to retrieve auto number from DB" , ex);
        return new CreatedFile("Failed to retrieve auto number from DB: "+ex.getMessage(), GeneratorStatus.SERVER_ERROR, null);
      } catch (ParseException ex) {
        LOGGER.error("Failed to parse ", ex);
        return new CreatedFile("Failed to retrieve auto number from DB: "+ex.getMessage(), GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE);
      }
    }

    // document ID
    cf.documentid = documentid;
    // Config patterns override the request values for document id, title and description. The
    // publication id and type come only from the config.
    if (creator.getDocumentID() != null) {
      try {
        cf.documentid = DynamicStrings.process(creator.getDocumentID(),
            parameters, number, today);
      } catch (ParseException ex) {
        LOGGER.error("Failed to parse document ID", ex);
        return new CreatedFile("Failed to parse document ID: "+ex.getMessage(), GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE);
      }
    }

    // publication properties
    cf.publicationType = creator.getPublicationType();
    cf.publicationId = creator.getPublicationId();
    if (cf.publicationId != null) {
      try {
        cf.publicationId = DynamicStrings.process(cf.publicationId, parameters, number, today);
      } catch (ParseException ex) {
        LOGGER.error("Failed to create publication ID", ex);
        return new CreatedFile("Failed to create publication ID: "+ex.getMessage(), GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE);
      }
    }

    // document title
    cf.title = title;
    if (creator.getDocumentTitle() != null) {
      try {
        cf.title = DynamicStrings.process(creator.getDocumentTitle(), parameters, number, today);
      } catch (ParseException ex) {
        LOGGER.error("Failed to create document title", ex);
        return new CreatedFile("Failed to create document title: "+ex.getMessage(), GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE);
      }
    }

    // document description
    cf.description = description;
    if (creator.getDocumentDescription() != null) {
      try {
        cf.description = DynamicStrings.process(creator.getDocumentDescription(), parameters, number, today);
      } catch (ParseException ex) {
        LOGGER.error("Failed to create document description", ex);
        return new CreatedFile("Failed to create document description: "+ex.getMessage(), GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE);
      }
    }

    // document file
    String dadpath = URIRule.getRealPath(Settings.getContextPath(), destinationPath);
    try {
      // Rename example: request "notes" with a config that yields "notes-2.psml" does not match
      // "notes.psml". originalFileName is then set only when number is negative, and the title
      // falls back to "notes.psml" when it is null.
      cf.file = creator.computeDestinationFile(number, dadpath, userFilename, parameters, today);
      // Document was renamed
      if (userFilename != null && !userFilename.isEmpty() && !(userFilename + ".psml").equals(cf.file.getName())) {
        // Only set original file name if there is no sequence number or autonumbering.
        if (number < 0) cf.originalFileName = userFilename + ".psml";
        if (cf.title == null) cf.title = userFilename + ".psml";
      }
    } catch (ParseException ex) {
      LOGGER.error("Failed to create document filename", ex);
      return new CreatedFile("Failed to create document filename: "+ex.getMessage(), GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE);
    }

    File dir = cf.file.getParentFile();
    // The parent directory is created if missing. An existing file is rejected with BAD_REQUEST
    // rather than overwritten, and the content is not written here; process writes it later.
    if (!dir.exists() && !dir.mkdirs())   {
      return new CreatedFile("Failed to create parent directory: "+Files.path(new File(Settings.getDocumentPath()), dir), GeneratorStatus.SERVER_ERROR, null);
    } else if (!dir.isDirectory()) {
      return new CreatedFile("Parent is not a directory: "+Files.path(new File(Settings.getDocumentPath()), dir), GeneratorStatus.SERVER_ERROR, null);
    } else if (cf.file.exists()) {
      return new CreatedFile("The file " + cf.file.getName() + " already exists.", GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DESTINATION);
    }

    // build destination URL
    String relativePath = Files.path(new File(dadpath), cf.file);
    if (relativePath.charAt(0) == File.separatorChar) relativePath = relativePath.substring(1);
    cf.path = destinationPath + "/" + URLCoder.encode(relativePath.replace(File.separatorChar, '/')).replaceAll("%2F", "/");

    // find template resource
    TemplateFiles resources = new TemplateFiles(group.getOwnerDirectory());
    // The doctype's own template is tried first, then the default template; if neither exists,
    // content creation fails with a server error.
    File template = resources.findFile("psml/"+doctype+"/document-template.psml");

    if (template == null || !template.exists()) {
      // try default document-template.psml
      template = resources.findFile("psml/default/document-template.psml");
    }

    // create file contents
    StringWriter contentsWriter = new StringWriter();
    try {
      PrintWriter page = new PrintWriter(contentsWriter);
      if (template != null && template.exists()) {
        // The processor is set to fail on any template error. It receives the template parameters
        // without their prefix plus ps.* values; ps.autonumber is added only when number is 0 or
        // more.
        var processor = new Processor(StandardCharsets.UTF_8);
        processor.setFailOnError(true);
        // The parameters are copied so the ps.* entries do not change the caller's map.
        var processParams = new HashMap<>(params);
        processParams.put("ps.title", cf.title);
        processParams.put("ps.filename", cf.file.getName());
        processParams.put("ps.description", cf.description);
        processParams.put("ps.author", MemberRule.getFullName(mem));
        processParams.put("ps.docid", cf.documentid);
        processParams.put("ps.group", cgroup.getName());
        processParams.put("ps.path", cf.path);
        processParams.put("ps.currentdate", ISO8601.format(today.getTime(), ISO8601.CALENDAR_DATE));
        processParams.put("ps.currentdatetime", ISO8601.format(today.getTime(), ISO8601.DATETIME));
        processParams.put("ps.currenttime", ISO8601.format(today.getTime(), ISO8601.TIME));
        if (number >= 0) {
          processParams.put("ps.autonumber", Integer.toString(number));
        }
        processor.process(new InputSource(template.toURI().toASCIIString()), page, processParams);
      } else {
        return new CreatedFile("Could not find Document template: psml/"+doctype+"/document-template.psml", GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE);
      }
    } catch (TemplateException ex) {
      return new CreatedFile("Failed to create content: "+ex.getMessage(), GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE);
    }

    // The string form is validated, and its UTF-8 bytes are what process stores and writes.
    String contents = contentsWriter.toString();
    cf.content = contents.getBytes(StandardCharsets.UTF_8);

    // validate new file contents
    ValidationResult result = validateContents(contents);
    if (!result.validated) {
      LOGGER.warn("new file could not be validated because no schema/schematron was found.");
    }
    // Invalid generated content is a BAD_REQUEST listing the errors; no file has been written at
    // this point.
    if (result.errors != null) {
      return new CreatedFile("The document could not be created as it is not valid: \n" + result.errors, GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_PSML_CONFIG_FILE);
    }

    // set the autonumbering on the parent folder
    if (number > 0) {
      // Only a positive number is stored on the context folder for this doctype. A database
      // failure here turns the whole creation into a server error.
      try {
        PSMLFileCreator.setAutonumbering(contextURI, doctype, number, mem, db);
      } catch (DatabaseException ex) {
        LOGGER.debug("Failed to set counter on parent folder", ex);
        return new CreatedFile("Failed to set counter "+number+" on parent folder: "+ex.getMessage(), GeneratorStatus.SERVER_ERROR, null);
      }
    }

    // For example, "default" gives "psml--" and "report" gives "psml-report-".
    cf.behavior = "psml-"+("default".equals(doctype) ? "" : doctype)+"-";

    return cf;
  }

  // Result of createPSMLFile. On success the status is OK and path, content, file and the metadata
  // are filled in; on failure only message, status and error are set.
  private static final class CreatedFile {

    /**
     * Encoded URI path of the new document, under the destination or context folder.
     */
    private String path = null;

    private String behavior = null;

    private String title = null;

    private String documentid = null;

    private String publicationId = null;

    private String publicationType = null;

    private String description = null;

    /**
     * Generated document bytes in UTF-8, used for history, xrefs and the file write.
     */
    private byte[] content = null;

    private File file = null;

    /**
     * Requested name plus ".psml", set only when the file was renamed without numbering.
     */
    private String originalFileName = null;

    private String message = null;

    private URIErrorID error = null;

    /**
     * Defaults to OK, so the no-argument constructor represents success.
     */
    private GeneratorStatus status = GeneratorStatus.OK;

    private CreatedFile() {
    }

    /**
     * Builds a failed result; id may be null, in which case process sets the error without an
     * error id.
     */
    private CreatedFile(String err, GeneratorStatus s, URIErrorID id) {
      this.message = err;
      this.status = s;
      this.error = id;
    }

  }


}
