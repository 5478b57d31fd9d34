package com.obvavik.publish;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles a response from the publish server.
 *
 */
public final class PublishResponseHandler extends DefaultHandler {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublishResponseHandler.class);

  /**
   * Where to print the content of this handler.
   */
  private UniversalPrinter out = null;

  /**
   * Where to print the XML content of this handler.
   */
  private XMLStringWriter xml = null;

  /**
   * The factory used to create the parsers for the publish response XML.
   */
  private static SAXParserFactory factory;

  /**
   * Writer used to construct the XML of the 'message' element.
   */
  private XMLStringWriter messageContent = null;

  /**
   * The character buffer used to capture message content.
   */
  private final StringBuilder ch = new StringBuilder();

  /**
   * The names of the currently open elements, innermost first.
   */
  private final Deque<String> elements = new ArrayDeque<>();

  /**
   * Collection of messages included in the the publish report.
   */
  private final Stack<PublishLogMessage> messages = new Stack<>();

  /**
   * The message currently loaded by the SAX parser.
   */
  private @Nullable PublishLogMessage currentMessage = null;

  /**
   * A collection of jobs included in the log.
   */
  private final Map<String, PublishJobDetails> jobs = new HashMap<>();

  /**
   * Reference to logger to log entries to database.
   */
  private final PublishLogger logger;

  /**
   * The ObvaVik Path of the resource used to publish, as recorded in parameters of the publishing request.
   */
  private @Nullable String uriPath = null;

  /**
   * The ID of the publication being loaded.
   */
  private @Nullable String pubId = null;

  /**
   * The project ID, group ID or library ID recorded in parameters in the publishing request or in the publishing
   * XML document.
   */
  private @Nullable String groupId = null;

  /**
   * The project name or group name recorded in parameters in the publishing request or in the publishing
   * XML document.
   */
  private @Nullable String groupName = null;

  /**
   * The username of the user who initially requested this publication job.
   */
  private @Nullable String username = null;

  /**
   * The ID of the publication job.
   */
  private final String processID;

  /**
   * The start date of this publication job recorded in parameters in the publishing request.
   */
  private long started = -1L;

  /**
   * Flag that indicates that the message should be logged.
   *
   * <p>If the message's 'logged' attribute is 'true', then the message has already been logged and this flag will be false.
   */
  private boolean logMessage = false;

  /**
   * Creates a new handler for a publish response.
   *
   * @param logger The logger to use to log messages returned in the report after a publish.
   * @param jobID  The publish job ID
   */
  public PublishResponseHandler(PublishLogger logger, String jobID) {
    this.logger = logger;
    this.processID = jobID;
  }

  /**
   * @return Public list of messages.
   */
  public Stack<PublishLogMessage> getMessages() {
    return this.messages;
  }

  /**
   * Parses the response from the ObvaVik Server.
   *
   * @param response The response for the publish server.
   *
   * @return an XML string corresponding to the report
   *
   * @throws IOException  if there is a problem accessing the XML response.
   * @throws SAXException If the response is not valid XML.
   */
  public String parse(String response) throws IOException, SAXException {
    // Output is written into a fresh string writer for each call, so the returned string holds
    // only this response's report.
    this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    this.out = new UniversalPrinter(new XMLOutputPrinter(this.xml));
    parseResponse(response);
    return this.xml.toString();
  }


  /**
   * Parses the response from the ObvaVik Server.
   *
   * @param response The response for the publish server.
   * @param output   Where to print the response
   *
   * @throws IOException  if there is a problem accessing the XML response.
   * @throws SAXException If the response is not valid XML.
   */
  public void parse(String response, UniversalPrinter output) throws IOException, SAXException {
    // No string writer here, so the 'other-job' XML in startElement falls back to an 'xml' field
    // on the caller's printer.
    this.xml = null;
    this.out = output;
    parseResponse(response);
  }

  /**
   * Parses the response from the ObvaVik Server.
   *
   * @param response The response for the publish server.
   *
   * @throws IOException  if there is a problem accessing the XML response.
   * @throws SAXException If the response is not valid XML.
   */
  private void parseResponse(String response) throws IOException, SAXException {
    try {
      // The factory is created lazily on first use and then kept in a static field shared by every
      // handler.
      if (factory == null) {
        initFactory();
      }
      XMLReader reader = factory.newSAXParser().getXMLReader();
      // Messages are cleared per parse, but the job map, publication fields and parameters are not
      // reset, so values from an earlier response on the same handler carry over.
      this.messages.clear();
      reader.setContentHandler(this);
      reader.parse(new InputSource(new StringReader(response)));
      // Log the messages from the job
      for (PublishLogMessage msg : this.messages) {
        String jobid = msg.getJobid();
        if (jobid != null && !"".equals(jobid)) {
          if ("in-progress".equals(msg.getEventType())) {
            continue; // no point storing per-file progress information
          } else if ("error".equals(msg.getEventType())) {
            this.logger.error(msg);
          } else if ("warn".equals(msg.getEventType())) {
            this.logger.warn(msg);
          } else {
            this.logger.info(msg);
          }

        } else if (this.processID != null && "error".equals(msg.getEventType())) {
          if ("This publishing action is not currently running.".equals(msg.getContent())) {
            PublishJobs.removeJob(this.processID);
          }
        }
      }
      // Check the jobs
      for (PublishJobDetails job : this.jobs.values()) {
        // create the job
        PublishJobs.synchroniseJob(job);

        if (job.isCompleted()) {
          PublishScheduler.getInstance().setEventStatus(job.id(), job.getStatus());
        }
      }

    } catch (SAXException ex) {
      LOGGER.error("PublishControl.response: {}", response);
      // The rethrown exception carries the raw response as its message, not the parser's own
      // message.
      throw new SAXException(response);
    } catch (ParserConfigurationException ex) {
      LOGGER.error("Failed to create XML Reader.", ex);
      throw new SAXException("Failed to create XML Reader.", ex);
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    // Print the element and its attributes
    this.out.startObject(localName);
    for (int i = 0; i < atts.getLength(); i++) {
      this.out.field(atts.getLocalName(i), atts.getValue(i));
    }
    // A 'check' element gets the local time at which the response was read, in ISO 8601 form.
    if ("check".equals(localName)) {
      this.out.field("date", ISO8601.DATETIME.format(System.currentTimeMillis()));
    }

    // Construct message content using XMLStringWriter
    if (this.messageContent != null) {
      this.messageContent.openElement(uri, localName, true);
      if ("stacktrace".equals(localName)) {
        this.ch.setLength(0);
      }
      for (int i = 0; i < atts.getLength(); i++) {
        // Preserve the namespace URI and the local name
        this.messageContent.attribute(atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
      }

      // Include the XML of the other job
      if ("other-job".equals(localName)) {
        String jobAsXML = PublishJobs.getJobAsXML(atts.getValue("id"));
        if (jobAsXML != null) {
          if (this.xml != null) {
            this.xml.writeXML(jobAsXML);
          } else {
            this.out.field("xml", jobAsXML);
          }
        }
      }
    } else {
      // Outside a message the text buffer restarts at each element, so 'status' and 'stacktrace'
      // capture only their own text.
      this.ch.setLength(0);
      if ("publish".equals(localName)) {
        this.pubId = atts.getValue("id");
      } else if ("message".equals(localName)) {
        // A message already flagged logged="true" is still parsed and can update its job, but is
        // not added to the message list.
        this.logMessage = !"true".equals(atts.getValue("logged"));
        this.currentMessage = new PublishLogMessage(atts.getValue("type"), atts.getValue("target"), this.pubId,
            this.groupId, this.groupName);
        this.currentMessage.setURIPath(this.uriPath);
        this.currentMessage.setStarted(this.started);
        this.currentMessage.setUser(this.username);
        this.currentMessage.setProgress(atts.getValue("progress"));
        this.messageContent = new XMLStringWriter(XML.NamespaceAware.Yes);
      } else if ("param".equals(localName)
          && "parameters".equals(this.elements.peek())) {
        String name = atts.getValue("name");
        String value = atts.getValue("value");
        if ("ps-uriPath".equals(name)) {
          this.uriPath = value;
        } else if ("ps-username".equals(name)) {
          this.username = value;
        } else if ("ps-started".equals(name)) {
          try {
            // A start time that is not a number leaves the previous value, -1 by default, in
            // place.
            this.started = Long.parseLong(value);
          } catch (NumberFormatException ex) {
            LOGGER.warn("Failed to load start time for {}: {}", this.processID, value);
          }
        } else if ("ps-groupId".equals(name)) {
          this.groupId = value;
        } else if ("ps-groupName".equals(name)) {
          this.groupName = value;
        }
      }
    }
    // Pushed for every element, including those inside a message, so it stays in step with the pop
    // in endElement.
    this.elements.push(localName);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    this.out.endObject();
    this.elements.pop();
    // Any element closing inside a message, other than 'message' itself, closes the copy in the
    // message XML and, for 'stacktrace', records its text.
    if (!"message".equals(localName) && this.messageContent != null) {
      this.messageContent.closeElement();
      if ("stacktrace".equals(localName) && this.currentMessage != null) {
        this.currentMessage.setStacktrace(this.ch.toString().trim());
      }
      return;
    } else {
      if ("publish".equals(localName)) {
        this.pubId = null;
      } else if ("message".equals(localName) && this.currentMessage != null) {
        this.currentMessage.setContent(this.messageContent.toString().trim());
        // Messages with no text and no progress value are dropped, e.g. an empty &lt;message
        // type="info"/&gt;.
        if (this.currentMessage.getContent().length() > 0 || this.currentMessage.getProgress() != null) {
          if (this.logMessage) {
            this.messages.push(this.currentMessage);
          }
          // The job is found by the publication ID still open, so a 'status' before the message is
          // needed for the job to get this text.
          PublishJobDetails job = jobs.get(this.pubId);
          if (job != null) {
            job.setCurrentMessage(this.currentMessage.getContent());
          }
        }
        this.messageContent = null;
        this.logMessage = false;
        this.currentMessage = null;
      } else if ("stacktrace".equals(localName) && this.currentMessage != null) {
        this.currentMessage.setStacktrace(this.ch.toString().trim());
      } else if ("status".equals(localName) && this.currentMessage == null && this.pubId != null) {
        PublishJobDetails job = new PublishJobDetails(this.pubId, this.started, this.uriPath, this.username,
            this.groupName);
        job.setCurrentStatus(this.ch.toString().trim());
        this.jobs.put(this.pubId, job);
      }
      this.ch.setLength(0);
    }
  }

  @Override
  public void characters(char[] buf, int pos, int len) {
    // All text goes to the output printer as well, whether or not it also goes into a message.
    this.out.field("value", new String(buf, pos, len), OutputPrinter.FieldOption.XML_TEXT);
    if (this.messageContent != null) {
      this.messageContent.writeText(new String(buf, pos, len));
    }
    this.ch.append(buf, pos, len);
  }

  /**
   * Creates a namespace aware factory.
   *
   * @throws ParserConfigurationException
   * @throws SAXException
   */
  private static void initFactory() throws ParserConfigurationException, SAXException {
    SAXParserFactory f = XMLHelpers.safeSAXParserFactory();
    f.setValidating(false);
    f.setNamespaceAware(true);
    // Parsers that reject these features keep the settings made above; the error is ignored on
    // purpose.
    try {
      f.setFeature("http://xml.org/sax/features/validation", false);
      f.setFeature("http://xml.org/sax/features/namespaces", true);
      f.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
    } catch (SAXException | ParserConfigurationException ex) {
    }
    factory = f;
  }

}
