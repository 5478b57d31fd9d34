package com.obvavik.load;

import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Creates loading and preview threads, either with defaults or from an XML upload request.
 */
public final class LoadingThreadFactory {

  /**
   * loader logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LoadingThreadFactory.class);

  /**
   * the xml parser to build the Threads.
   */
  private static @Nullable SAXParserFactory factory = null;

  private LoadingThreadFactory() {
    // do not need an instance
  }

  // ---------- Static methods -------------------------------------------------------------------

  private static void initFactory() throws ParserConfigurationException, SAXException {
    // The factory is created lazily and kept for all later calls. The check and the assignment are
    // not synchronized, so concurrent first calls may each build one; the last assignment wins and
    // each is configured the same way.
    if (factory != null) return;
    SAXParserFactory f = XMLHelpers.safeSAXParserFactory();
    f.setValidating(true);
    String validation = "http://xml.org/sax/features/validation";
    // A failure to set the feature is only logged; setValidating(true) has already been applied,
    // so validation still depends on that setting.
    try { f.setFeature(validation, true); } catch (SAXNotRecognizedException | ParserConfigurationException | SAXNotSupportedException ex) {
      LOGGER.error("Failed to create SAX parser factory", ex);
    }
    factory = f;
  }

  public static LoadingThread createDefault(String username, boolean isContributor, Group group,
      LoadingZone loadingZone) {
    LoadingThread thread = new LoadingThread(username, isContributor, group, loadingZone);
    thread.setDefaults();
    return thread;
  }

  public static LoadingThread createDefault(String username, boolean isContributor, Long groupid, String groupname,
      LoadingZone loadingZone) {
    LoadingThread thread = new LoadingThread(username, isContributor, groupid, groupname, loadingZone);
    thread.setDefaults();
    return thread;
  }

  /**
   * Create a thread to load a zip
   *
   * @param stream to read
   * @param username
   *          name of user
   * @param isContributor
   *          true if the user is contributor
   * @param group
   *          the group
   * @param jsessionid the session for API access
   * @param token the user token for API access
   * @param loadingZone where to save the files
   * @return the thread
   *
   * @throws IOException if something went wrong
   * @throws SAXException if the request could not be parsed
   */
  public static LoadingThread createFromXMLRequest(InputStream stream, String username, boolean isContributor,
      Group group, @Nullable String jsessionid, @Nullable String token, LoadingZone loadingZone) throws IOException, SAXException {

    LoadingThread thread = new LoadingThread(username, isContributor, group, loadingZone);
    XMLReader parser;
    try {
      initFactory();
      // factory is non-null here because initFactory either assigns it or throws.
      parser = factory.newSAXParser().getXMLReader();
    } catch (ParserConfigurationException ex) {
      LOGGER.error("Failed to create SAX parser", ex);
      // Parser configuration problems are wrapped unchecked, so callers only see IOException or
      // SAXException for bad input.
      throw new UnforeseenException(ex);
    }
    parser.setContentHandler(new Handler(thread, loadingZone, isContributor, jsessionid, token));
    parser.setEntityResolver(ENTITY_RESOLVER);
    parser.setErrorHandler(ERROR_HANDLER);
    String content = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    // The request is read whole into a string so its upload-request version can be detected and a
    // matching DOCTYPE inserted after any XML declaration unless it has its own; the parser
    // validates, so without a DOCTYPE every element would be reported as undeclared and the error
    // handler would abort the parse.
    parser.parse(new InputSource(new StringReader(withDTDDeclaration(content))));
    return thread;
  }

  /**
   * Create a processing thread to preview a zip file
   *
   * @param stream to read
   * @param username
   *          name of user
   * @param group
   *          the group
   * @param jsessionid the session for API access
   * @param token the user token for API access
   * @param loadingZone where to save the files
   * @return the thread
   *
   * @throws IOException if something went wrong
   * @throws SAXException if the request could not be parsed
   */
  public static PreviewThread createPreviewFromXMLRequest(InputStream stream, String username, Group group,
      @Nullable String jsessionid, @Nullable String token, LoadingZone loadingZone) throws IOException, SAXException {

    PreviewThread thread = new PreviewThread(username, group, loadingZone);
    XMLReader parser;
    try {
      initFactory();
      parser = factory.newSAXParser().getXMLReader();
    } catch (ParserConfigurationException ex) {
      LOGGER.error("Failed to create SAX parser", ex);
      throw new UnforeseenException(ex);
    }
    // Preview requests are never treated as coming from a contributor.
    Handler handler = new Handler(thread, loadingZone, false, jsessionid, token);
    parser.setContentHandler(handler);
    parser.setEntityResolver(ENTITY_RESOLVER);
    parser.setErrorHandler(ERROR_HANDLER);
    String content = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    // Same version detection and DTD insertion as for loading threads.
    parser.parse(new InputSource(new StringReader(withDTDDeclaration(content))));
    return thread;
  }

  private static String withDTDDeclaration(String content) {
    if (content.contains("<!DOCTYPE")) return content;
    int end = content.startsWith("<?xml") ? content.indexOf("?>") : -1;
    int start = end < 0 ? 0 : end + 2;
    return content.substring(0, start) + getDTDDeclaration(content) + content.substring(start);
  }

  private final static String DTD_DECLARATION_1_0 = "<!DOCTYPE upload-request PUBLIC \"-//ObvaVik//DTD::Upload Request 1.0//EN\" \"upload-request-1.0.dtd\" >";
  private final static String DTD_DECLARATION_2_0 = "<!DOCTYPE upload-request PUBLIC \"-//ObvaVik//DTD::Upload Request 2.0//EN\" \"upload-request-2.0.dtd\" >";
  private final static String DTD_DECLARATION_3_0 = "<!DOCTYPE upload-request PUBLIC \"-//ObvaVik//DTD::Upload Request 3.0//EN\" \"upload-request-3.0.dtd\" >";

  /**
   * Picks the DTD by a plain text search for the opening tag with a version attribute of 3.0 or
   * 2.0, in either quote style. Anything else, including a tag with extra whitespace or attributes
   * before version, falls back to 1.0. If both 2.0 and 3.0 tags appear, 3.0 wins.
   */
  private static String getDTDDeclaration(String content) {
    boolean isNot3 = !content.contains("<upload-request version=\"3.0\"")
        && !content.contains("<upload-request version='3.0'");
    boolean isNot2 = !content.contains("<upload-request version=\"2.0\"")
        && !content.contains("<upload-request version='2.0'");

    if (isNot2 && isNot3) return DTD_DECLARATION_1_0;
    if (isNot3) return DTD_DECLARATION_2_0;
    return DTD_DECLARATION_3_0;
  }

  private static final LoadEntityResolver ENTITY_RESOLVER = new LoadEntityResolver();
  private static final LoadingThreadErrorHandler ERROR_HANDLER = new LoadingThreadErrorHandler();

  /**
   * Resolve base on public Id.
   */
  private static final class LoadEntityResolver implements EntityResolver {
    /**
     * Resolve using public Id
     */
    @Override
    public @Nullable InputSource resolveEntity(@Nullable String publicId, String systemId) throws SAXException {
      // Matches on the public identifier prefix only, so the system identifier in the inserted
      // DOCTYPE is never fetched; the DTDs are loaded from the classpath instead.
      if (publicId != null && publicId.startsWith("-//ObvaVik//DTD::Upload Request 1.0"))
        return new InputSource(LoadingThreadFactory.class.getResourceAsStream("/com/obvavik/upload/upload-request-1.0.dtd"));
      if (publicId != null && publicId.startsWith("-//ObvaVik//DTD::Upload Request 2.0"))
        return new InputSource(LoadingThreadFactory.class.getResourceAsStream("/com/obvavik/upload/upload-request-2.0.dtd"));
      if (publicId != null && publicId.startsWith("-//ObvaVik//DTD::Upload Request 3.0"))
        return new InputSource(LoadingThreadFactory.class.getResourceAsStream("/com/obvavik/upload/upload-request-3.0.dtd"));
      // Returning null lets the parser use its default resolution for any other public identifier.
      return null;
    }
  }

  /**
   * Treats warnings and recoverable validation errors as fatal, so any DTD violation makes the
   * factory methods throw SAXException and no thread is returned.
   */
  private static class LoadingThreadErrorHandler implements ErrorHandler {

    @Override
    public void error(SAXParseException exception) throws SAXException {
      throw exception;
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
      throw exception;
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
      throw exception;
    }
  }

  /**
   * Handle XML events.
   */
  private static final class Handler extends DefaultHandler {

    // Names
    // -----------------------------------------------------------------------------------

    /** the name of the parsed file element */
    private static final String FILE_ELEMENT = "file";

    /** the name of the parsed mediatype element */
    private static final String MEDIATYPE_ELEMENT = "mediatype";

    /** the name of the title attribute */
    private static final String TITLE_ATTRIBUTE = "title";

    /** the name of the document id attribute */
    private static final String DOCID_ATTRIBUTE = "docid";

    /** the name of the labels attribute */
    private static final String LABELS_ATTRIBUTE = "labels";

    /** the name of the filename attribute */
    private static final String FILENAME_ATTRIBUTE = "filename";

    /** the name of the desripiton attribute */
    private static final String DESCRIPTION_ATTRIBUTE = "description";

    /** the name of the path attribute */
    private static final String PATH_ATTRIBUTE = "path";

    /** the name of the parsed action element */
    private static final String ACTION_ELEMENT = "action";

    /** the name of the target attribute */
    private static final String TARGET_ATTRIBUTE = "target";

    /** the name of the project attribute */
    private static final String PROJECT_ATTRIBUTE = "project";

    /** the name of the doctype attribute */
    private static final String DOCTYPE_ATTRIBUTE = "doctype";

    /** the name of the delay attribute */
    private static final String DELAY_ATTRIBUTE = "delay";

    /** the name of the parsed param element */
    private static final String PARAM_ELEMENT = "param";

    /** the name of the name attribute */
    private static final String NAME_ATTRIBUTE = "name";

    /** the name of the value attribute */
    private static final String VALUE_ATTRIBUTE = "value";

    /** the name of the create crossrefs element */
    private static final String CREATEXREFS_ELEMENT = "createxrefs";

    /** the name of the createindex elementl */
    private static final String INDEX_ELEMENT = "index";

    /** the name of the validate element */
    private static final String VALIDATE_ELEMENT = "validate";

    /** the name of the overwrite elementl */
    private static final String OVERWRITE_ELEMENT = "overwrite";

    /** the name of the overwrite include-properties attribute */
    private static final String INCLUDE_PROPERTIES_ATTRIBUTE = "include-properties";

    /** the name of the overwrite summary attribute */
    private static final String SUMMARY_ATTRIBUTE = "summary";

    /** the name of the workflow element */
    private static final String WORKFLOW_ELEMENT = "workflow";

    /** the name of the workflow status attribute */
    private static final String WORKFLOW_STATUS_ATTRIBUTE = "status";

    /** the name of the workflow priority attribute */
    private static final String WORKFLOW_PRIORITY_ATTRIBUTE = "priority";

    /** the name of the workflow assignto attribute */
    private static final String WORKFLOW_ASSIGNTO_ATTRIBUTE = "assignto";

    /** the name of the workflow due date attribute */
    private static final String WORKFLOW_DUEDATE_ATTRIBUTE = "duedate";

    /** the name of the workflow labels attribute */
    private static final String WORKFLOW_LABELS_ATTRIBUTE = "labels";

    /** the name of the workflow notification attribute */
    private static final String WORKFLOW_NOTIFICATION_ATTRIBUTE = "notification";

    /** the name of the workflow/message element */
    private static final String MESSAGE_ELEMENT = "message";

    /** the name of the workflow/message subject attribute */
    private static final String MESSAGE_SUBJECT_ATTRIBUTE = "subject";

    /** the name of the workflow/message labels attribute */
    private static final String MESSAGE_LABELS_ATTRIBUTE = "labels";

    /** the name of the workflow/message notification attribute */
    private static final String MESSAGE_NOTIFICATION_ATTRIBUTE = "notification";

    /** the name of the notification element */
    private static final String NOTIFICATION_ELEMENT = "notification";

    /** the name of the notification subject attribute */
    private static final String NOTIFICATION_SUBJECT_ATTRIBUTE = "subject";

    /** the name of the notification broadcast attribute */
    private static final String NOTIFICATION_BROADCAST_ATTRIBUTE = "broadcast";

    /** the name of the notification broadcastall attribute */
    private static final String NOTIFICATION_BROADCASTALL_ATTRIBUTE = "broadcastall";

    /** the name of the notification broadcastapprovers attribute */
    private static final String NOTIFICATION_BROADCASTAPPROVERS_ATTRIBUTE = "broadcastapprovers";

    /** the name of the notification labels attribute */
    private static final String NOTIFICATION_LABELS_ATTRIBUTE = "labels";

    /** the name of the notification status attribute */
    private static final String NOTIFICATION_STATUS_ATTRIBUTE = "status";

    // Attributes
    // -----------------------------------------------------------------------------------

    /** the thread to be instantiated */
    private final @Nullable LoadingThread thread;

    /** the thread to be instantiated */
    private final @Nullable PreviewThread previewthread;

    /** the session ID passed on to ant scripts */
    private final @Nullable String jsessionid;

    /** the user token passed on to ant scripts */
    private final @Nullable String userToken;

    /** is the user a contriubtor */
    private final boolean isContributor;

    /** the loading zone */
    private final LoadingZone zone;

    // Transient

    /** the current file */
    private transient @Nullable IncomingFile currentFile = null;

    /** the process detail if any */
    private transient @Nullable AntScriptDetails currentScript = null;

    /** the notification sender if any */
    private transient @Nullable SendNotification currentNotificationSender = null;

    /** the workflow to be set if any */
    private transient @Nullable AddWorkflow workflow = null;

    /** the current parsed element */
    private transient @Nullable String currentElement = null;

    private transient @Nullable String currentMediaType = null;

    private transient boolean overwriteSummary = false;

    /** the currently parsed text */
    private final StringBuilder currentText = new StringBuilder();

    // Constructor
    // -----------------------------------------------------------------------------------

    /**
     * Creates a new Handler.
     * @param thread    the thread to instantiate
     * @param zone      the loading zone
     * @param contributor creator is a contributor
     * @param jsessionid the session ID
     */
    public Handler(LoadingThread thread, LoadingZone zone, boolean contributor,
                   @Nullable String jsessionid, @Nullable String token) {
      this.thread = thread;
      this.zone = zone;
      this.previewthread = null;
      this.isContributor = contributor;
      this.jsessionid = jsessionid;
      this.userToken = token;
    }

    /**
     * Creates a new Handler.
     * @param thread    the thread to instantiate
     * @param zone      the loading zone
     * @param contributor creator is a contributor
     * @param jsessionid the session ID
     */
    public Handler(PreviewThread thread, LoadingZone zone, boolean contributor,
                   @Nullable String jsessionid, @Nullable String token) {
      this.thread = null;
      this.zone = zone;
      this.previewthread = thread;
      this.isContributor = contributor;
      this.jsessionid = jsessionid;
      this.userToken = token;
    }

    // Methods
    // -----------------------------------------------------------------------------------

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {

      // Remembered so characters() knows whether the text belongs to an element whose content is
      // read.
      this.currentElement = qName;

      if (FILE_ELEMENT.equals(qName)) {
        // The path attribute is dereferenced without a null check, so a file element without a
        // path, or with an empty one, throws at charAt(0).
        String path = atts.getValue(PATH_ATTRIBUTE);
        // A leading slash is dropped so the path is resolved relative to the loading zone.
        if (path.charAt(0) == '/')
          path = path.substring(1);
          IncomingFile actualFile = this.zone.existingFile(path);
        // Files that do not exist in the zone are skipped and clear currentFile.
        if (!actualFile.exists()) {
          this.currentFile = null;
          return;
        }
        this.currentFile = actualFile;
        if (atts.getValue(DOCID_ATTRIBUTE) != null) {
          this.currentFile.setDocumentid(atts.getValue(DOCID_ATTRIBUTE));
        }
        if (atts.getValue(TITLE_ATTRIBUTE) != null) {
          this.currentFile.setUsertitle(atts.getValue(TITLE_ATTRIBUTE));
        }
        if (atts.getValue(DESCRIPTION_ATTRIBUTE) != null) {
          this.currentFile.setDescription(atts.getValue(DESCRIPTION_ATTRIBUTE));
        }
        if (atts.getValue(FILENAME_ATTRIBUTE) != null) {
          this.currentFile.setFilename(atts.getValue(FILENAME_ATTRIBUTE));
        }
        String labels = atts.getValue(LABELS_ATTRIBUTE);
        if (labels != null) {
          // Labels are comma-separated; the same split is used for media types, workflows and
          // messages.
          this.currentFile.setLabels(Strings.split(labels, ','));
        }

      } else if (MEDIATYPE_ELEMENT.equals(qName) && thread != null) {

        // A media type without a value is ignored entirely; the later action elements then fall
        // through to the per-file branch.
        this.currentMediaType = atts.getValue(VALUE_ATTRIBUTE);
        if (this.currentMediaType == null) return;

        String[] labels = null;
        if (atts.getValue(LABELS_ATTRIBUTE) != null) {
          labels = Strings.split(atts.getValue(LABELS_ATTRIBUTE), ',');
        }

        // Only loading threads register media types; for previews this branch is skipped and
        // currentMediaType stays unset.
        this.zone.addMediaType(this.currentMediaType, labels, atts.getValue(TITLE_ATTRIBUTE),
            atts.getValue(DOCID_ATTRIBUTE));

      } else if (ACTION_ELEMENT.equals(qName)) {
        // we need project and target
        String actionProject = atts.getValue(PROJECT_ATTRIBUTE);
        String actionTarget = atts.getValue(TARGET_ATTRIBUTE);
        // An action needs both project and target; otherwise currentScript stays null and nested
        // params and the closing tag are ignored.
        if (actionProject != null && actionTarget != null) {
          this.currentScript = new AntScriptDetails(actionProject, atts.getValue(DOCTYPE_ATTRIBUTE), actionTarget,
              atts.getValue(DELAY_ATTRIBUTE));
        }

      } else if (PARAM_ELEMENT.equals(qName) && this.currentScript != null) {
        String name = atts.getValue(NAME_ATTRIBUTE);
        String val = atts.getValue(VALUE_ATTRIBUTE);
        if (name != null && val != null) {
          this.currentScript.params.put(name, val);
        }

      } else if (WORKFLOW_ELEMENT.equals(qName)) {
        String status = atts.getValue(WORKFLOW_STATUS_ATTRIBUTE);
        // A workflow without a status is not created, so the closing workflow tag does nothing.
        if (status == null || status.isEmpty()) return;
        this.workflow = new AddWorkflow(thread);
        this.workflow.setStatus(status);
        this.workflow.setPriority(atts.getValue(WORKFLOW_PRIORITY_ATTRIBUTE));

        String assign = atts.getValue(WORKFLOW_ASSIGNTO_ATTRIBUTE);
        // An empty assignto is stored as 0, which differs from leaving it out, where no assignee
        // is set at all.
        if ("".equals(assign)) {
          this.workflow.setAssignTo(0L);
        } else if (assign != null) {
          // Only plain digit strings are parsed, which avoids a NumberFormatException for
          // non-numeric values; anything else is logged and skipped.
          if (Strings.isDigits(assign)) {
            this.workflow.setAssignTo(Long.parseLong(assign));
          } else {
            LOGGER.warn("Ignoring invalid assignto {}", assign);
          }
        } // else leave it unspecified

        String due = atts.getValue(WORKFLOW_DUEDATE_ATTRIBUTE);
        if ("".equals(due)) {
          // An empty due date is stored as the epoch, so it is distinguishable from an absent one,
          // which leaves the due date unset.
          this.workflow.setDueDate(new Date(0L));
        } else if (due != null) {
          try {
            this.workflow.setDueDate(XLinkRule.parseDueDate(due));
          } catch (ParseException ex) {
            // An unparsable due date is logged and the workflow is still kept without it.
            LOGGER.warn("Ignoring invalid due date {}: {}", due, ex.getMessage());
          }
        } // else leave it unspecified
        this.workflow.setNotification(Notify.fromString(atts.getValue(WORKFLOW_NOTIFICATION_ATTRIBUTE)));

        String labels = atts.getValue(WORKFLOW_LABELS_ATTRIBUTE);
        if (labels != null) {
          this.workflow.setLabels(Strings.split(labels, ','));
        }

      } else if (MESSAGE_ELEMENT.equals(qName)) {
        this.currentNotificationSender = new SendNotification(thread);
        this.currentNotificationSender.setSubject(atts.getValue(MESSAGE_SUBJECT_ATTRIBUTE));
        this.currentNotificationSender.setNotify(atts.getValue(MESSAGE_NOTIFICATION_ATTRIBUTE));
        String labels = atts.getValue(MESSAGE_LABELS_ATTRIBUTE);
        if (labels != null) {
          this.currentNotificationSender.setLabels(Strings.split(labels, ','));
        }

      } else if (NOTIFICATION_ELEMENT.equals(qName)) {
        this.currentNotificationSender = new SendNotification(thread);
        // A notification element uses the broadcast attribute as its notify value, whereas a
        // message element uses notification.
        this.currentNotificationSender.setStatus(atts.getValue(NOTIFICATION_STATUS_ATTRIBUTE));
        this.currentNotificationSender.setSubject(atts.getValue(NOTIFICATION_SUBJECT_ATTRIBUTE));
        this.currentNotificationSender.setNotify(atts.getValue(NOTIFICATION_BROADCAST_ATTRIBUTE));
        // The parsed value is discarded, so broadcastapprovers currently has no effect.
        Boolean.parseBoolean(atts.getValue(NOTIFICATION_BROADCASTAPPROVERS_ATTRIBUTE));
        String labels = atts.getValue(NOTIFICATION_LABELS_ATTRIBUTE);
        if (labels != null) {
          this.currentNotificationSender.setLabels(Strings.split(labels, ','));
        }
      } else if ("overwrite".equals(qName) && thread != null) {
        // Check if we should overwrite properties
        thread.setOverwriteExistingProperties("true".equals(atts.getValue(INCLUDE_PROPERTIES_ATTRIBUTE)));
        // Check if we should overwrite summary
        this.overwriteSummary = "true".equals(atts.getValue(SUMMARY_ATTRIBUTE));
      }
    }

    /**
     * SAX may deliver an element's text in several chunks, so it is accumulated and only read at
     * the end tag.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // record text locally
      if (INDEX_ELEMENT.equals(this.currentElement)
          || CREATEXREFS_ELEMENT.equals(this.currentElement)
          || OVERWRITE_ELEMENT.equals(this.currentElement)
          || VALIDATE_ELEMENT.equals(this.currentElement)
          || MESSAGE_ELEMENT.equals(this.currentElement)
          || NOTIFICATION_ELEMENT.equals(this.currentElement)
          || WORKFLOW_ELEMENT.equals(this.currentElement)) {
        // Text is only captured for elements whose content is used; the buffer is cleared at each
        // of their end tags.
        this.currentText.append(ch, start, length);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

      // An action inside a media type applies to every incoming file registered under that type,
      // producing one script per file; the order of branches matters because the next branch would
      // otherwise bind it to a single file.
      if (ACTION_ELEMENT.equals(qName) && this.currentScript != null && thread != null && this.currentMediaType != null) {
        // get all that match the media type
        for (IncomingFile file : this.zone.getIncomingFiles(this.currentMediaType)) {
          thread.addAntScript(this.currentScript.toAntScript(thread, this.jsessionid, this.userToken, file));
        }
        this.currentScript = null;

      } else if (ACTION_ELEMENT.equals(qName) && this.currentScript != null && thread != null) {
        // add ant script using the current file, if it exists
        if (this.currentFile != null)
          thread.addAntScript(this.currentScript.toAntScript(thread, this.jsessionid, this.userToken, this.currentFile));
        this.currentScript = null;

      } else if (ACTION_ELEMENT.equals(qName) && this.currentScript != null && this.previewthread != null && this.currentFile != null) {
        // add ant script using the current file
        this.previewthread.setAntScript(this.currentScript.toAntScript(this.previewthread, this.jsessionid, this.userToken, this.currentFile));
        this.currentScript = null;

      } else if (FILE_ELEMENT.equals(qName) && this.currentFile != null && thread != null) {
        // A file is added to the zone at its end tag, so actions nested inside it run against
        // currentFile before it is registered.
        this.zone.addIncomingFile(this.currentFile);

      } else if (MEDIATYPE_ELEMENT.equals(qName) && this.currentMediaType != null) {
        this.currentMediaType = null;

      } else if (INDEX_ELEMENT.equals(qName) && thread != null) {
        // Boolean.parseBoolean returns false for anything but a case-insensitive "true", including
        // surrounding whitespace.
        boolean indexIt = Boolean.parseBoolean(this.currentText.toString());
        thread.setIndex(indexIt);
        this.currentText.setLength(0);

      } else if (CREATEXREFS_ELEMENT.equals(qName) && thread != null) {
        boolean createXRefs = Boolean.parseBoolean(this.currentText.toString());
        thread.setCreateXRefs(createXRefs);
        this.currentText.setLength(0);

      } else if (OVERWRITE_ELEMENT.equals(qName) && thread != null) {
        boolean overwite = Boolean.parseBoolean(this.currentText.toString());
        // Combines the text with the summary attribute, e.g. text "true" with summary="true" gives
        // SUMMARY_ALWAYS, text "false" with summary="true" gives SUMMARY_IF_NEEDED, and both false
        // gives FAIL.
        thread.setOverwrite(
            overwite && this.overwriteSummary ? LoadingThread.OverwriteBehavior.SUMMARY_ALWAYS :
            overwite                          ? LoadingThread.OverwriteBehavior.OVERWRITE :
            this.overwriteSummary             ? LoadingThread.OverwriteBehavior.SUMMARY_IF_NEEDED : LoadingThread.OverwriteBehavior.FAIL);
        this.currentText.setLength(0);

      } else if (VALIDATE_ELEMENT.equals(qName) && thread != null) {
        boolean validateSchematron = Boolean.parseBoolean(this.currentText.toString());
        thread.setValidateSchematron(validateSchematron);
        this.currentText.setLength(0);

      } else if (WORKFLOW_ELEMENT.equals(qName) && this.workflow != null && thread != null) {
        // An empty element keeps any existing description rather than setting an empty one.
        if (this.currentText.length() > 0)
          this.workflow.setDescription(this.currentText.toString());
        // Workflow, message and notification are only attached to loading threads; in a preview
        // they are built and dropped.
        thread.setWorkflow(this.workflow);
        this.currentText.setLength(0);

      } else if (MESSAGE_ELEMENT.equals(qName) && this.currentNotificationSender != null && thread != null) {
        if (this.currentText.length() > 0)
          this.currentNotificationSender.setMessage(this.currentText.toString());
        // A message and a notification share one sender slot on the thread, so whichever closes
        // last wins.
        thread.setNotificationSender(this.currentNotificationSender);
        this.currentText.setLength(0);

      } else if (NOTIFICATION_ELEMENT.equals(qName) && this.currentNotificationSender != null && thread != null) {
        if (this.currentText.length() > 0)
          this.currentNotificationSender.setMessage(this.currentText.toString());
        thread.setNotificationSender(this.currentNotificationSender);
        this.currentText.setLength(0);
      }
    } // end method endElement

  } // end class Handler

  /** Container class for ant scripts. */
  private static final class AntScriptDetails {

    /** the project name */
    private final String project;

    /** the doctype */
    private final String doctype;

    /** the target name */
    private final String target;

    /** the delay between checks */
    private final @Nullable Long delay;

    /** the list of parameters */
    private final Map<String, String> params = new HashMap<>();

    /** ctor parse delay */
    public AntScriptDetails(String project, String doctype, String target, @Nullable String delayBetweenChecks) {
      this.project = project;
      this.doctype = doctype;
      this.target = target;
      // A delay that is absent or not a valid long is left null, so the script keeps its default
      // status check delay.
      Long d;
      if (delayBetweenChecks != null) {
        try {
          d = Long.valueOf(delayBetweenChecks);
        } catch (NumberFormatException e) {
          d = null;
        }
      } else {
        d = null;
      }
      this.delay = d;
    }

    /**
     * Transform in an ant script
     * @param thread process that will host the script to be assigned to a thread
     * @param jsessionid the session ID to be passed on as parameter
     * @param token the user token to be passed on to the script
     * @param file the file to be assigned to the thread
     * @return the reconstructed antscript
     */
    private AntScript toAntScript(ProcessThread thread, @Nullable String jsessionid, @Nullable String token,
        IncomingFile file) {
      // Every script built from these details shares the same params; for media type actions that
      // means the same values go to each matching file.
      AntScript ascript = new AntScript(thread, this.project, this.doctype, this.target, jsessionid, token, file);
      if (this.delay != null) {
        ascript.setStatusCheckDelay(this.delay.longValue());
      }
      for (Map.Entry<String, String> p : this.params.entrySet()) {
        ascript.addParam(p.getKey(), p.getValue());
      }
      return ascript;
    }
  } // end class AntscriptDetails

} // end class LoadingThreadFactory
