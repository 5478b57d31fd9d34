/*
 * Duplicates a PSML document into a new file beside the original and registers it as a new URI.
 * The process method checks labels, the file name and the notification groups, and may first give
 * the original a document ID. It then calls createPSMLFile, which streams the original content
 * through DuplicatePSMLHandler and returns either the new content or an error in a CreatedFile.
 * After that, process creates the database URI, the creation history event, the XRefs and the
 * structure, and sends notifications. Only then does it write the file, commit, record a change
 * batch and print the new URI.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.PSMLContentResolver;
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
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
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
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.uri.URIErrorID;
import com.obvavik.uri.URIUtils;
import com.obvavik.xref.XRefMediator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Create a new PSML file with its creation event added and a copy of the original content.
 */
@Requires(database = true, group = true, member = true, uri = true,
    parameters = { "filename" })
@Output(types = { OutputType.XML, OutputType.JSON })
public final class DuplicateDocument implements Generator, SingleCheck {

  /**
   * Logger for this class
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(DuplicateDocument.class);

  /**
   * @return The permission check for this operation
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only documents whose style format is "psml" can be duplicated; any other format gets a check
    // that forbids the request.
    URI uri = req.getURI();
    assert uri != null;
    if (!"psml".equals(URIRule.getStyleFormat(uri))) {
      return new ForbiddenCheck();
    }
    // The EditURICheck for the request group and URI is wrapped in a ViewMemberCheck on the
    // member, so both checks apply.
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup(), req.getURI()));
  }

  // Each step stops on its first error by setting the error on the response and returning. Nothing
  // is written to disk before the URI, XRefs, structure and notifications have all succeeded.
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    URI original = req.getURI();
    Group group = req.getGroup();
    Member member = req.getMember();
    String filename = req.getParameter(StandardParameters.filename);
    String documentid = req.getParameter(StandardParameters.docid);
    String title = req.getParameter(StandardParameters.title);
    String description = req.getParameter(StandardParameters.description);
    // With the default "silent", the notification step later sends no email.
    String notify = req.getParameter(StandardParameters.notify, "silent");
    String labels = req.getParameter(StandardParameters.labels);
    // Notification groups default to the group of the request, so one group is notified when the
    // parameter is absent.
    String groups = req.getParameter(StandardParameters.notification_groups, group.getName());
    String message = req.getParameter(StandardParameters.notification_content);
    String subject = req.getParameter(StandardParameters.notification_subject);
    String msglabels = req.getParameter(StandardParameters.notification_labels);
    String original_docid = req.getParameter(StandardParameters.original_docid);
    // Defaults to true, which copies the original's document ID into the new file's metadata as an
    // "original-docid" property.
    boolean variation = req.getParameter(StandardParameters.variation, true);

    // checkLabels is given the response, so on invalid labels it is expected to have set the error
    // already; this method just stops.
    if (!URIUtils.checkLabels(res, labels))
      return;

    // avoid file names starting with a dot, not supported
    if (!filename.isEmpty() && filename.charAt(0) == '.') {
      // A name like ".hidden" is rejected before any file or database work is done.
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ILLEGAL_FILENAME, "Filename cannot start with a dot '.'");
      return;
    }

    UserDetailsManager user_manager = new UserDetailsManager();
    UserDetails userdetails = user_manager.get(db, req.getAuthenticatedMember().getId());
    Collection<Group> notify_groups = new ArrayList<>();
    // Names are split on commas only, with no trimming. With "a, b", the second lookup is for "
    // b".
    String[] groupnames = groups.split(",");
    for (String groupname : groupnames) {
      Group grp = DatabaseQuery.getGroupByName(db, groupname);
      if (grp == null) {
        // All groups must exist and be accessible to the authenticated member before anything is
        // created. One bad name fails the whole request.
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Invalid group name: "+groupname);
        return;
      } else if (!GroupRule.userHasAccess(grp, userdetails)) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "You do not have access to group: "+groupname);
        return;
      }
      notify_groups.add(grp);
    }

    // check if we need to add the docid before variation
    boolean original_updated = false;
    // The original gets a document ID only when it has none and original_docid is given. This lets
    // the copy's "original-docid" property refer to it.
    if (Strings.isEmpty(original.getDocID()) && !Strings.isEmpty(original_docid)) {
      // The lookup is scoped to the original's host, so document IDs are unique per host.
      URI turi = DatabaseQuery.getUriByHostDocumentID(db, original.getHost().getName(), original_docid);
      if (turi != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.DOCUMENT_ID_EXISTING, "The document id "+original_docid+" is already being used ("+turi.getDecodedPath()+").");
        return;
      }
      original.setDocID(original_docid);
      URIRule.addURIHistoryXLink(original, member, db);
      original.setLastModified(new Date());
      // This flag makes the change batch further down also record a modification of the original
      // URI.
      original_updated = true;
    }

    // The edit group is used to load the original content and to build the new document's XRefs
    // and structure.
    Group editgroup = GroupRule.getEditGroup(db, group, original);

    // The title falls back to the requested file name. For "report", the title is "report" and the
    // file becomes "report.psml".
    CreatedFile cfile = createPSMLFile(original, editgroup, filename, title == null ? filename : title, documentid, variation, db, member);
    if (cfile.status != GeneratorStatus.OK) {
      res.setError(cfile.status, cfile.message);
      return;
    }
    // make sure that the document id isn't being used
    if (!Strings.isEmpty(cfile.documentid)) {
      // The requested document ID must not already be used on the host, checked the same way as
      // original_docid above.
      URI turi = DatabaseQuery.getUriByHostDocumentID(db, original.getHost().getName(), cfile.documentid);
      if (turi != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.DOCUMENT_ID_EXISTING, "The document id "+cfile.documentid+" is already being used ("+turi.getDecodedPath()+").");
        return;
      }
    }
    // make sure the URL doesn't exist in the database
    URI turi = DatabaseQuery.getURIBySchemeHostPortPath(db, original.getScheme(), original.getHost().getName(), original.getPort(), cfile.path);
    if (turi != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EXISTING_URL, "The URI already exists.");
      return;
    }
    try {
      String[] labelsArray = Strings.isEmpty(labels) ? null : labels.split(",");
      // The media type is derived from the prepared File, even though that file has not been
      // written yet. The behavior comes from the document type found while parsing.
      turi = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, null, original.getScheme(), original.getHost().getName(), original.getPort(), cfile.path, cfile.behavior, description, cfile.title, Medias.getMediaType(cfile.file), labelsArray, true);
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to create URI in DB", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create URI in DB: "+ex.getMessage());
    }
    // turi is still null here if creation failed or returned nothing, so processing stops before
    // any history or XRefs are attached.
    if (turi == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "No group URI for path: "+cfile.path);
      return;
    }
    // add doc id if present
    if (!Strings.isEmpty(cfile.documentid)) {
      // The ID is validated only after the URI row exists; the uniqueness check above came first.
      if (!URIRule.isValidDocumentID(cfile.documentid)) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DOCUMENT_ID);
        return;
      }
      turi.setDocID(cfile.documentid);
    }
    // create creation event
    String[] msgLabelsArray = Strings.isEmpty(msglabels) ? null : msglabels.split(",");
    // The creation event stores the full duplicated content, dated at the new URI's creation date.
    URIRule.addURIHistoryXLink(turi, member, turi.getDateCreated(), null, "creation", msgLabelsArray, null, null, cfile.content, db);
    // index XRefs
    XRefMediator mediator = new XRefMediator(editgroup, turi, member, turi.getDateCreated(), db);
    // The mediator collects every XRef error instead of stopping on the first one. It also builds
    // the structure XML read by the next step, so mediateNewDocument must run first.
    mediator.setCreateEdit(true);
    mediator.setFailOnFirstError(false);
    mediator.setBuildStructure(true);
    try {
      mediator.mediateNewDocument(new ByteArrayInputStream(cfile.content));
    } catch (Exception ex) {
      LOGGER.error("Failed to create XRefs", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create XRefs: "+ex.getMessage());
      return;
    }
    // create structure
    try {
      // The structure is built from the mediator's output of the same content, with the same
      // group, member and date as the creation event.
      Structure.createStructureXLink(mediator.getStructureXML(), turi, editgroup, member, turi.getDateCreated(), "Document Create", db);
    } catch (Exception ex) {
      LOGGER.error("Failed to create structure in DB", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create structure in DB: "+ex.getMessage());
      return;
    }

    // create email notification
    if (subject == null) {
      // An empty or null title gives the subject "Document Created".
      subject = (title == null || "".equals(title)) ? "Document Created" : title;
    }

    if (message == null) {
      message = "A new document has been created";
    }
    // With the default message and description "Draft", the text becomes "A new document has been
    // created with the following description:\n\nDraft". Without a description it ends in ".".
    if (description != null && description.length() > 0)
      message += " with the following description:\n\n" + description;
    else
      message += ".";

    try{
      // Only "normal" and "announce" send mail, one call per validated group. The boolean passed
      // is true only for "announce".
      if ("normal".equals(notify) || "announce".equals(notify)) {
        for (Group grp : notify_groups)
          Emails.sendNewURI(db, member, subject, message, "File Creation", msgLabelsArray, Collections.singleton(turi), grp, "announce".equals(notify), Emails.getNotifyAsyncParameter(req));
      }
    } catch (Exception ex) {
      LOGGER.error("Failed to create notification", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create notification: "+ex.getMessage());
      return;
    }

    // the original content of the document is its file, written once nothing can refuse the request
    java.nio.file.Files.write(cfile.file.toPath(), cfile.content);
    // The size is the byte length of the UTF-8 content that was just written.
    turi.setSize(Long.valueOf(cfile.content.length));
    // ensure that created document sees changes
    req.getTransaction().commitAndStart();
    // record changes
    ChangesManager changes = ChangesManager.getInstance();
    ChangesBatch batch = new ChangesBatch("Duplicating document "+turi.getDecodedPath());
    changes.startBatch(db, batch);
    // The batch records the new URI with its groups, the XRef source and target URIs, and, when
    // its ID was set above, the modified original. It is then completed.
    changes.createURI(db, batch, turi, DatabaseQuery.getGroupsByURIIdCol(db, turi.getId()));
    PSML.indexXRefSourceTargetURIsWithBatch(db, turi, batch);
    if (original_updated) {
      changes.modifyURI(db, batch, original, DatabaseQuery.getGroupsByURIIdCol(db, original.getId()));
    }
    changes.completeBatch(db, batch);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("document-creation");
    // The renamed fields are written only when originalFileName has been set; createPSMLFile
    // leaves it null.
    if (cfile.originalFileName != null) {
      out.field("renamed", true);
      out.field("original-name", cfile.originalFileName);
    }
    out.writeURI(turi);
    out.endObject();
    out.flush();
  }

  /**
   * Prepares the duplicated file in the directory of the original document.
   *
   * @param original        The original document.
   * @param group           The group used to load the original content.
   * @param userFilename    The name of the file.
   * @param title           The file title.
   * @param docid           The document id.
   * @param variation       Whether to record the original document ID.
   * @param db              The current database.
   * @param mem             The member.
   *
   * @throws IOException
   */
  private CreatedFile createPSMLFile(URI original, Group group, String userFilename, String title, String docid, boolean variation, Database db, Member mem) throws IOException {
    // Errors are returned as a CreatedFile carrying a message and status, never thrown, except
    // IOException. The caller checks status before using the other fields.
    CreatedFile cf = new CreatedFile();
    cf.documentid = docid;
    cf.title = title;
    // The parent path is everything before the last slash. For "/docs/a/x.psml" it is "/docs/a",
    // and the copy goes into the same folder.
    String dadURIPath = original.getPath().substring(0, original.getPath().lastIndexOf('/'));
    String dadFilePath = URIRule.getRealPath(Settings.getContextPath(), dadURIPath);

    // Replace name if contains non-filename characters
    String filename = RuleUtils.replaceNonFilenameChars(userFilename);

    // The extension is added after character replacement, so "notes" becomes "notes.psml" while
    // "notes.psml" is kept as is.
    if (!filename.endsWith(".psml")) filename +=  ".psml";

    // make sure that the parent directory is ok
    cf.file = new File(dadFilePath, filename);
    File dir = cf.file.getParentFile();
    if (!dir.exists() && !dir.mkdirs()) {
      // Error messages show the directory relative to the document root, not its absolute
      // location.
      return new CreatedFile("Failed to create parent directory: "+Files.path(new File(Settings.getDocumentPath()), dir), GeneratorStatus.SERVER_ERROR);
    }
    if (!dir.isDirectory()) {
      return new CreatedFile("Parent is not a directory: "+Files.path(new File(Settings.getDocumentPath()), dir), GeneratorStatus.SERVER_ERROR);
    }

    // refuse overwriting existing files
    if (cf.file.exists()) {
      // The file is refused if it exists on disk, independently of the later database check on the
      // URI path.
      return new CreatedFile("The file "+cf.file.getName()+" already exists.", GeneratorStatus.BAD_REQUEST);
    }

    // Only the file name is URL-encoded; the parent part is reused as stored on the original URI.
    cf.path = dadURIPath + "/" + URLCoder.encode(filename);


    // load original content, duplicate it
    PSMLContentResolver resolver = new PSMLContentResolver(db, original, group.getName());
    InputStream in;
    try {
      in = resolver.getContent();
    } catch (URIException ex) {
      return new CreatedFile("Failed to load original content: "+ex.getMessage(), GeneratorStatus.SERVER_ERROR);
    }
    // With variation off, no document ID is passed, so the handler adds no "original-docid"
    // property.
    DuplicatePSMLHandler handler = new DuplicatePSMLHandler(cf.path, variation ? original.getDocID() : null);
    try {
      XMLHelpers.parse(in, handler);
    } catch (FoundationException ex) {
      return new CreatedFile("Failed to parse original XML to create content: "+ex.getMessage(), GeneratorStatus.SERVER_ERROR);
    }
    String contents = handler.getContent();
    cf.content = contents.getBytes(StandardCharsets.UTF_8);
    // A null or "default" type gives the behavior "psml--". A type "references" gives
    // "psml-references-".
    String doctype = handler.getDocumentType()  == null || "default".equals(handler.getDocumentType()) ? "" : handler.getDocumentType();
    cf.behavior = "psml-"+doctype+"-";
    return cf;
  }

  /**
   * Simple wrapper for the created file data used in processing.
   */
  private static final class CreatedFile {

    /**
     * The URI path of the new document; its last segment is URL-encoded.
     */
    private String path        = null;
    private String behavior    = null;
    private String title       = null;
    private String documentid  = null;
    /**
     * UTF-8 bytes of the duplicated XML, used for history, XRef mediation and the file write.
     */
    private byte[] content     = null;
    private File   file        = null;
    private String originalFileName = null;
    private String message     = null;
    /**
     * OK for a successful result. The two-argument constructor sets an error status and message
     * instead.
     */
    private GeneratorStatus status      = GeneratorStatus.OK;

    public CreatedFile() {
    }

    public CreatedFile(String err, GeneratorStatus s) {
      this.message = err;
      this.status  = s;
    }

  }

  /**
   * Creates a PSML document as close to the passed document as possible.
   */
  private static final class DuplicatePSMLHandler extends DefaultHandler {

    /**
     * The new document's URI path, used as the href of links that pointed to the original itself.
     */
    private final String internalPath;
    private final @Nullable String originalDocID;
    /**
     * The id attribute of the root document element, compared with xref uriid values to find links
     * to the document itself.
     */
    private String uriid  = null;
    private String documentType = null;
    private XMLWriter output = new XMLStringWriter(XML.NamespaceAware.Yes, false);
    /**
     * True while inside documentinfo, notes or compare; those elements and their contents are
     * dropped from the copy.
     */
    private boolean ignore = false;
    private boolean firstSection = true;
    /**
     * Set once an "original-docid" property has been copied or inserted, so at most one is added.
     */
    private boolean docIDHandled = false;
    private boolean inMetadataFragment = false;

    public DuplicatePSMLHandler(String path, String docid) {
      this.internalPath = path;
      this.originalDocID = docid;
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
      // Registers each prefix on the writer so the copy keeps the original namespace prefixes.
      this.output.setPrefixMapping(uri, prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      if ("document".equals(localName)) {
        this.uriid = atts.getValue("id");
        this.documentType = atts.getValue("type");
      } else if ("documentinfo".equals(localName) ||
                 "notes".equals(localName) ||
                 "compare".equals(localName)) {
        // The flag is set before the copy check below, so the skipped element's own start tag is
        // not written either.
        this.ignore = true;
      } else if ("metadata".equals(localName)) {
        this.inMetadataFragment = true;
      } else if ("section".equals(localName)) {
        // insert docid here, if not in metadata
        if (this.firstSection && !this.docIDHandled && this.originalDocID != null) {
          try {
            this.output.openElement("metadata");
            this.output.openElement("properties");
            this.output.openElement("property");
            this.output.attribute("name", "original-docid");
            this.output.attribute("title", "Document ID of original");
            this.output.attribute("value", this.originalDocID);
            this.output.closeElement();
            this.output.closeElement();
            this.output.closeElement();
          } catch (IOException ex) {
            throw new SAXException("Failed to create metadata fragment", ex);
          }
        }
        // Any metadata inserted or found after the first section no longer triggers this
        // insertion.
        this.firstSection = false;
      }
      if (!this.ignore) {
        boolean isLocator = "locator".equals(localName);
        boolean isXRef = "xref".equals(localName) || "blockxref".equals(localName);
        // An xref is internal when its uriid equals the root document id, meaning it links the
        // original to itself.
        boolean isInternalXRef = isXRef && this.uriid.equals(atts.getValue("uriid"));
        try {
          // An empty namespace URI is passed as null so the element is written without a
          // namespace.
          this.output.openElement(Strings.isEmpty(uri) ? null : uri, localName, false);
          for (int i = 0; i < atts.getLength(); i++) {
            String name = atts.getLocalName(i);
            boolean ignoreAttribute = false;
            if (isXRef) {
              if ("id".equals(name)) {
                // xref ids are always dropped, so the copy does not reuse the original's xref
                // identifiers.
                ignoreAttribute = true;
              } else if (isInternalXRef && "href".equals(name)) {
                // Internal links point at the new document's path instead, and their uriid and
                // docid are dropped below, so they resolve to the copy rather than the original.
                this.output.attribute(name, this.internalPath);
                ignoreAttribute = true;
              } else if (isInternalXRef) {
                ignoreAttribute = "uriid".equals(name) || "docid".equals(name);
              }
            } else {
              // A locator keeps only its fragment and modified attributes. The document element
              // loses its id, because the copy gets a new URI.
              ignoreAttribute = (isLocator && !"fragment".equals(name) && !"modified".equals(name)) ||
                                ("document".equals(localName) && "id".equals(name));
            }
            if (!ignoreAttribute)
              this.output.attribute(Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
            // An existing "original-docid" property in the source metadata is copied unchanged and
            // stops any insertion of the new value.
            if (this.inMetadataFragment && "property".equals(localName) && "original-docid".equals(atts.getValue("name"))) this.docIDHandled = true;
          }
        } catch (IOException ex) {
          throw new SAXException("Failed to open element "+localName, ex);
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // check if the original-docid has been handled yet
      if (("metadata".equals(localName) || "properties".equals(localName)) &&
          this.inMetadataFragment && !this.docIDHandled &&
          this.originalDocID != null) {
        try {
          // When properties existed, docIDHandled is already true by the end of metadata, so the
          // property is not added twice.
          if ("metadata".equals(localName)) this.output.openElement("properties");
          this.output.openElement("property");
          this.output.attribute("name", "original-docid");
          this.output.attribute("title", "Document ID of original");
          this.output.attribute("value", this.originalDocID);
          this.output.closeElement();
          if ("metadata".equals(localName)) this.output.closeElement();
          this.docIDHandled = true;
        } catch (IOException ex) {
          throw new SAXException("Failed to create original-docid property", ex);
        }
      }
      // Ignored elements were never opened, so they are not closed. The end tag of documentinfo,
      // notes or compare is still skipped because the flag is cleared only afterwards.
      if (!ignore) {
        try {
          this.output.closeElement();
        } catch (IOException ex) {
          throw new SAXException("Failed to close element "+localName, ex);
        }
      }
      if ("documentinfo".equals(localName) ||
          "notes".equals(localName) ||
          "compare".equals(localName)) {
        this.ignore = false;
      } else if ("metadata".equals(localName)) {
        this.inMetadataFragment = false;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Text inside ignored elements is dropped along with the elements.
      if (!this.ignore) {
        try {
          this.output.writeText(ch, start, length);
        } catch (IOException ex) {
          throw new SAXException("Failed to write content", ex);
        }
      }
    }

    public String getDocumentType() {
      return this.documentType;
    }

    /**
     * Holds the full duplicated XML only after parsing has completed.
     */
    public String getContent() {
      return this.output.toString();
    }
  }
}
