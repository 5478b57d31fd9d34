package com.obvavik.publish;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Handles publishing or checking a ObvaVik resource.
 *
 * <p>The publisher class can process publishing and checking of a uri, a group or a batch of uris.
 *
 * <p>To use the publisher, instantiate it first; you can set common parameters for this class, such as the
 * username, the project name, the target, and a processID (to identify the publish event).
 *
 * <p>You can also use the publisher to check the progress of a publication, or to cancel it.
 *
 * <p>Publishing requires a target for the publication.
 *
 * <p>The publisher keeps track of error and other log messages produced by the publisher engine.
 * Once finished, use the {@link #getPublishMessages()} to retrieve the messages for further processing.
 *
 * <p>The publisher engine response can be written to an output if needed by setting an instance of
 * UniversalPrinter with the <code>setOutput()</code> method.
 *
 * <p>Once all the parameters have been set, the process is started with the {@link #run()} method,
 * which will throw an exception if it could not connect or be processed by the publisher engine.
 *
 * <p>It does not throw an error if a publication failed, and the error will have to be inferred from the
 * {@link #getPublishMessages()}.
 *
 * @see #run()
 * @see #setOutput(UniversalPrinter)
 * @see #getPublishMessages()
 * @see #getResponse()
 */
public final class Publisher {

  private static final int BEHAVIOR_SIZE = 3;

  /**
   * Buffer size.
   */
  private static final int BUFFER_SIZE = 2048;

  public enum PublisherAction {
    PUBLISH,
    CHECK,
    CANCEL,
    CHECKALL,
    PEEK
  }

  /**
   * The type of action to perform.
   */
  private final PublisherAction action;

  /** Logger for this class */
  private static final Logger logger = LoggerFactory.getLogger(Publisher.class);

  // Input parameters
  // -------------------------------------------------------------------------------------------------------

  private @Nullable String sourceProjectName = null;

  private @Nullable String sourceActionType = null;

  private @Nullable String sourceDoctype = null;

  private @Nullable String sourceUrltype = null;

  private @Nullable String sourceType = null;

  private @Nullable String jsessionid = null;

  private @Nullable String processID = null;

  private @Nullable String username = null;

  private @Nullable String userID = null;

  private @Nullable String userFirstname = null;

  private @Nullable String userSurname = null;

  private @Nullable String userToken = null;

  private @Nullable String antiCSRFToken = null;

  /**
   * The URI id(s) to publish or check as a batch.
   */
  private @Nullable List<Long> uriIds = null;

  private @Nullable URI uri;

  private @Nullable Publication publication;

  private @Nullable Group group;

  private @Nullable String response = null;

  private Stack<PublishLogMessage> messages = new Stack<>();

  private @Nullable String target = null;

  private final Map<String, List<String>> parameters = new ConcurrentHashMap<>();

  private final String sitePrefix;

  /**
   * Where to write the response.
   */
  private UniversalPrinter output;

  /**
   * If the file is an url.
   */
  private boolean isUrl = false;

  /**
   * Create a new publisher to perform the specified action.
   *
   * <h4>Checking:</h4>
   * <p>Checking with <code>CHECK</code> mode requires a process id, a uri or a group.
   *
   * <h4>Publishing:</h4>
   * <p>The publish mode requires a uri, a group or batch uri ids, AND a target.
   *
   * @param theaction The action to perform
   */
  public Publisher(PublisherAction theaction) {
    this.action = theaction;
    this.sitePrefix = GlobalSettings.getSitePrefix();

    // set host, port and root
    setParameter("ps-host", GlobalSettings.get("publishEngineUrl") == null ? "localhost" : GlobalSettings.getWebsiteAddress());
    setParameter("ps-port", GlobalSettings.getString("apiPort", GlobalSettings.get("webSitePort")));
    setParameter("ps-servletPrefix", GlobalSettings.getServletPrefix());
    setParameter("ps-sitePrefix", this.sitePrefix);
  }

  // Setters for the input parameters
  // -------------------------------------------------------------------------------------------------------

  /**
   * @param projectname The name of the project, see PublicationConfig
   */
  public void setConfigProjectName(String projectname) {
    this.sourceProjectName = projectname;
  }

  /**
   * @param actiontype The name of the action performed, see PublicationConfig
   */
  public void setActionType(String actiontype) {
    this.sourceActionType = actiontype;
  }

  /**
   * @param doctype The type of the source document, see PublicationConfig
   */
  public void setSourceDocumentType(@Nullable String doctype) {
    this.sourceDoctype = doctype;
  }

  /**
   * @param urltype The type of the sourceURL, if relevant, see PublicationConfig
   */
  public void setSourceURlType(@Nullable String urltype) {
    this.sourceUrltype = urltype;
  }

  /**
   * Source type may be url, document, folder, batch or group
   * @param type The type of action performed
   */
  public void setSourceType(String type) {
    this.sourceType = type;
  }

  /**
   * @param theprocessID The preassigned processID to use
   */
  public void setProcessID(@Nullable String theprocessID) {
    this.processID = theprocessID;
  }

  /**
   * @param thejsessionid The jsessionid to use
   */
  public void setJsessionid(String thejsessionid) {
    this.jsessionid = thejsessionid;
  }

  /**
   * @param thegroup The group to publish
   */
  public void setGroup(Group thegroup) {
    this.group = thegroup;
  }

  /**
   * Set the uri to publish or check and looks up the publication it is the root of.
   *
   * <p>May be a url rather than a proper URI in which case "isUrl" is set to true.
   *
   * @param theuri      The root document to publish
   * @param thegroup    The group associated with uri (not used)
   * @param db          The database used to look up the publication
   *
   * @throws QueryFailedException If a database issue occurred
   */
  public void setUri(URI theuri, Group thegroup, Database db)
      throws QueryFailedException {
    this.uri = theuri;
    this.publication = DatabaseQuery.getPublicationByRootURI(db, theuri);
    this.isUrl = URIs.isExternal(theuri);
  }

  /**
   * @return The process id to check when checking
   */
  public @Nullable String getProcessID() {
    return this.processID;
  }

  /**
   * @return The publisher response which may be null if it has not run.
   */
  public @Nullable String getResponse() {
    return this.response;
  }

  /**
   * @return The stack of log messages generated associated with this publication
   */
  public Stack<PublishLogMessage> getPublishMessages() {
    return this.messages;
  }

  /**
   * @param theUsername The name of the user using the client
   */
  public void setUsername(String theUsername) {
    this.username = theUsername;
  }

  /**
   * @param theID The ID of the user using the client
   */
  public void setUserID(String theID) {
    this.userID = theID;
  }

  /**
   * @param firstname The firstname of the user using the client
   */
  public void setUserFirstname(@Nullable String firstname) {
    this.userFirstname = firstname;
  }

  /**
   * @param surname The surname of the user using the client
   */
  public void setUserSurname(@Nullable String surname) {
    this.userSurname = surname;
  }

  /**
   * @param theToken The token of the user using the client
   */
  public void setUserToken(@Nullable String theToken) {
    this.userToken = theToken;
  }

  /**
   * @param theToken The Anti CSRF token of the user using the client
   */
  public void setAntiCSRFToken(String theToken) {
    this.antiCSRFToken = theToken;
  }

  /**
   * @param t The target of the publication
   */
  public void setTarget(@Nullable String t) {
    this.target = t;
  }

  /**
   * @param uriid The uri id of a document to publish or check
   */
  public void addUriId(Long uriid) {
    if (this.uriIds == null) {
      this.uriIds = new ArrayList<>();
    }
    if (!this.uriIds.contains(uriid)) {
      this.uriIds.add(uriid);
    }
  }

  /**
   * @param ids The uri ids of the documents to publish or check
   */
  public void setBatchUriIds(@Nullable List<Long> ids) {
    if (ids != null) {
      this.uriIds = new ArrayList<>();
      this.uriIds.addAll(ids);
    } else {
      this.uriIds = null;
    }
  }

  /**
   * Sets an optional printer to write the publisher response to.
   *
   * @param out   The output to write the response to.
   */
  public void setOutput(UniversalPrinter out) {
    this.output = out;
  }

  /**
   * Forwards any parameter to the servlet where the publication is being done.
   *
   * <p>Null names or values and the reserved names "action", "type", "script" and "ps-jsessionid" are ignored.
   *
   * @param name  The name of the parameter
   * @param value The parameter value
   */
  public void setParameter(@Nullable String name, @Nullable String value) {
    // Names written into the request header here are rejected so a caller cannot send a second,
    // conflicting value for them.
    if (name == null || value == null || "action".equals(name) || "type".equals(name) || "script".equals(name)
            || "ps-jsessionid".equals(name)) return;
    // Repeated names accumulate: each call adds one more value, and run writes one "&name=value"
    // pair per value in insertion order.
    List<String> alreadythere = this.parameters.get(name);
    if (alreadythere == null) {
      alreadythere = new ArrayList<>();
    }
    alreadythere.add(value);
    this.parameters.put(name, alreadythere);
  }

  /**
   * Performs the check or publication as required, and sets the response and the
   * list of publish messages.
   *
   * @throws IOException If the connection with the engine failed, or the response returned by
   *                     the engine didn't have a status 200.
   */
  public void run() throws IOException {
    // This must run before buildStartLogMessage and addParameters, which both read sourceType.
    calculateSourceType();
    if (this.action == PublisherAction.PUBLISH) {
      // Publishing needs a target and at least one source: a uri, a group, or a non-empty batch
      // list.
      if ((this.uri == null && this.group == null && (this.uriIds == null || this.uriIds.isEmpty())) || this.target == null)
        throw new IllegalStateException("Missing Parameters: you need to specify a uri or a group and a target.");

      // Assign a process id
      if (this.processID == null) {
        // The suffix comes from the uri id, else the group id prefixed with "0", else the first
        // batch id. For example, group 42 at time 1700000000000 gives "id-17000000000000042". The
        // earlier check guarantees one of them is present.
        String suffix = this.uri != null ? this.uri.getId().toString() : this.group != null ? "0" + this.group.getId() : this.uriIds.getFirst().toString();
        this.processID = "id-" + System.currentTimeMillis() + suffix;
      }

      // Create a message in the logger
      PublishLogMessage msg = PublishLogMessage.newInstance("start", null, this.processID, this.group);
      msg.setURIPath(this.uri == null ? null : this.uri.getDecodedPath());
      msg.setContent(buildStartLogMessage());
      msg.setTitle(getTitle());
      PublishLogger.getInstance().info(msg);
    } else if (this.action == PublisherAction.CHECK && (this.processID == null && this.uri == null && this.group == null)) {
      throw new IllegalStateException("Missing Parameters: you need to specify a uri or a group.");
    }

    // These run before the documents root is added and before the body is written. Every parameter
    // they set must exist by the time the parameters map is serialised.
    addURIDetails();
    addGroupDetails();
    addParameters();

    this.logger.debug("New {} with id {}", getAction(), getProcessID());

    // If no external Publish Engine is configured, add the documents root
    if (GlobalSettings.get("publishEngineUrl") == null) {
      // The documents root is added only when the engine is local, where it is reached through
      // localhost.
      setParameter("ps-documentsRoot", Settings.getDocumentPath());
    }

    HttpURLConnection con = (HttpURLConnection) new URL(PublisherUtils.getPublisherURL()).openConnection();
    con.setDoOutput(true);
    con.setInstanceFollowRedirects(false);
    con.setRequestMethod("POST");
    con.setDoInput(true);
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    con.connect();

    // Write parameters
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8));
    try {
      // The reserved names "action", "type" and "ps-jsessionid" are refused by setParameter, so
      // they appear only here, exactly once, ahead of every other parameter.
      writer.write("type=ant&action=" + getAction() + (this.jsessionid != null ? "&ps-jsessionid=" + this.jsessionid : ""));
      // Parameter names go out unencoded; only values pass through URLCoder, so a name with '&' or
      // '=' would split or corrupt the form body.
      for (Iterator<String> pns = this.parameters.keySet().iterator(); pns.hasNext(); ) {
        String pname = pns.next();
        List<String> pvalues = this.parameters.get(pname);
        for (String pvalue : pvalues) {
          writer.write("&" + pname + "=" + URLCoder.encode(pvalue));
          // Token values are masked in the logs
          this.logger.debug("Sending parameter {} with value {}", pname, pname.toLowerCase().contains("token") ? "***" : pvalue);
        }
      }

    } finally {
      writer.close();
    }

    // Read response
    int code = con.getResponseCode();
    // On a non-200 status the error stream is read so its body can go into the exception message.
    InputStream inputStream = code == HttpURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream();
    if (inputStream == null) {
      throw new IOException("Request to Publish Engine failed: " + con.getResponseMessage() + " ()");
    }
    StringBuilder out = new StringBuilder();
    char[] buffer = new char[BUFFER_SIZE];
    InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
    try {
      int read;
      while ((read = reader.read(buffer)) != -1) {
        // The reader decodes the stream as a whole, so multi-byte UTF-8 characters are kept
        // intact across buffer boundaries.
        out.append(buffer, 0, read);
      }
    } finally {
      inputStream.close();
    }
    // The body is read fully before the status is checked, so the engine's error text is available
    // for the exception.
    if (code != HttpURLConnection.HTTP_OK) {
      throw new IOException("Request to Publish Engine failed: " + con.getResponseMessage() + " (" + out.toString() + ")");
    }

    // process the response
    try {
      PublishResponseHandler handler = PublishLogger.getInstance().createPublishResponseHandler(getProcessID());
      // With an output printer set, the raw response is kept and the parsed form is written to the
      // printer. Otherwise the response holds the handler's parsed result.
      if (this.output != null) {
        this.response = out.toString();
        handler.parse(this.response, this.output);

      } else {
        this.response = handler.parse(out.toString());
      }
      this.messages = handler.getMessages();
    } catch (SAXException ex) {
      // some error occurred while parsing the message
      this.logger.error("Failed to parse publisher response", ex);
      // On a parse failure the raw body is kept as the response. An "info" message and then a
      // "fail" message are pushed so that callers still see an error in the messages.
      this.response = out.toString();
      PublishLogMessage msg = PublishLogMessage.newInstance("info", null, this.processID, this.group);
      msg.setContent("Publisher response was: " + this.response);
      this.messages.add(msg);
      PublishLogMessage msg2 = PublishLogMessage.newInstance("fail", null, this.processID, this.group);
      msg2.setContent("Failed to parse publisher response, see logs for more details");
      this.messages.add(msg2);
    }
  }

  /**
   * This computes the XML fragment that describes the parameters and the options used
   * in the log message, so that they can be rechecked.
   *
   * Example generated content:
   *
   * <pre>{@code &lt;script actiontype="publish" target="withResources"/&gt;
   * &lt;parameters&gt;
   * &lt;parameter name="Another parameter" value="value_1,value_2,value_3"/&gt;
   * &lt;/parameters&gt;}</pre>
   *
   * Only the parameters prefixed by <code>ps-param-</code> are included.
   *
   * @return An xml fragment describing the parameters, together with some additional
   *         contextual information
   */
  private String buildStartLogMessage() {
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);

    try {
      xml.openElement("script", false);
      // actiontype and target are written even when null; the behaviour for a null attribute
      // depends on the XMLWriter.
      xml.attribute("actiontype", this.sourceActionType);
      // Provide information on the source type it may be url, document, folder, batch or group
      if (!Strings.isEmpty(this.sourceType)) xml.attribute("sourcetype", this.sourceType);
      // Only one of urltype, documenttype or extension is written, in that order of preference.
      if (!Strings.isEmpty(this.sourceUrltype)) {
        xml.attribute("urltype", this.sourceUrltype);
      } else if (!Strings.isEmpty(this.sourceDoctype)) {
        xml.attribute("documenttype", this.sourceDoctype);
      } else if (this.uri != null) {
        String ext = URIRule.getFilename(this.uri)[1];
        if (!ext.isEmpty()) {
          // The extension part includes its leading dot, which is removed here. For example,
          // ".xml" becomes "xml".
          xml.attribute("extension", ext.substring(1));
        }
      }
      xml.attribute("target", this.target);
      xml.closeElement();

      xml.openElement("parameters", true);
      for (Iterator<Map.Entry<String, List<String>>> pnames = this.parameters.entrySet().iterator(); pnames.hasNext(); ) {
        Map.Entry<String, List<String>> parameter = pnames.next();
        String pname = parameter.getKey();
        if (pname.startsWith("ps-param-")) {
          List<String> pvalues = parameter.getValue();

          // Write values as one coma-separated string
          StringBuilder values = new StringBuilder();
          for (int i = 0, max = pvalues.size(); i < max; i++) {
            if (i != 0) values.append(',');
            values.append(pvalues.get(i));
          }
          xml.openElement("parameter", false);
          // 9 is the length of "ps-param-", so "ps-param-colour" is logged as "colour".
          xml.attribute("name", pname.substring(9));
          xml.attribute("value", values.toString());
          xml.closeElement();
        }
      }
      xml.closeElement();

    } catch (IOException ex) {
      // If the fragment cannot be written, the log message falls back to this plain text.
      return "Start of publishing";
    }
    return xml.toString();
  }

  /**
   * @return The string describing the action
   */
  private @Nullable String getAction() {
    // Returns null for any action not listed here; run then sends "action=null".
    if (this.action == PublisherAction.CANCEL) return "cancel";
    else if (this.action == PublisherAction.PUBLISH) return "publish";
    else if (this.action == PublisherAction.PEEK) return "peek";
    else if (this.action == PublisherAction.CHECK) return "check";
    else if (this.action == PublisherAction.CHECKALL) return "checkall";
    return null;
  }

  /**
   * Constructs a compound title that may be used as the title of the log message.
   *
   * @return The constructed title;
   */
  private String getTitle() {
    String title = "Publish";
    // Capitalises the first letter, so "publish" becomes "Publish". An empty action type would
    // throw here.
    if (this.sourceActionType != null) title = String.valueOf(this.sourceActionType.charAt(0)).toUpperCase() + this.sourceActionType.substring(1);
    if (this.uri != null) {
      title += "folder".equals(this.uri.getType()) ? " of folder " : " of document ";
      title += this.uri.getDisplayTitle() + " (" + this.uri.getId() + ")";
    } else if (this.group != null) {
      title += " group " + this.group.getName();
    }
    return title;
  }

  private void addGroupDetails() {
    // Group Information
    if (this.group != null) {
      // set the group name and group id
      String groupname = this.group.getName();
      setParameter("ps-groupName", groupname);
      setParameter("ps-groupId", this.group.getId().toString());
      // Dashes in the group name become folder levels. For example, with prefix "/ps", group
      // "acme-docs" maps to "/ps/acme/docs".
      String groupPath = this.sitePrefix + "/" + this.group.getName().replace('-', '/');
      setParameter("ps-groupFolder", groupPath);
      // This drops the site prefix, so "/ps/acme/docs" becomes "/acme/docs".
      setParameter("ps-groupFolderNoPrefix", groupPath.substring(this.sitePrefix.length()));
      GroupURI guri = null;
      // if that group is flagged a folder, use its folder group uri, otherwise look up the default group uri
      try {
        // The flag "f" selects the folder group URI. A lookup failure is only logged, and the
        // scheme, host and port parameters are then left out.
        if (this.group.getFlags() != null && this.group.getFlags().contains("f"))
          guri = GroupRule.getFolderGroupURI(this.group);
        else
          guri = GroupURIRule.getDefaultGroupURI(this.group);
      } catch (GetCollectionException e) {
        this.logger.error("Failed to load default Group URI", e);
      }
      // add scheme, host, and port
      if (guri != null) {
        setParameter("ps-groupScheme", guri.getScheme());
        setParameter("ps-groupHost", guri.getHost().getName());
        setParameter("ps-groupPort", guri.getPort().toString());
      }

      String globalTemplate = GlobalSettings.getGlobalTemplate();
      setParameter("ps-globalTemplate", globalTemplate);

      String template = this.group.getOwnerDirectory();
      // The owner directory takes precedence; the global template is used only when it is null.
      if (template == null) template = globalTemplate;
      if (template != null) setParameter("ps-groupTemplate", template);
    }
  }

  private void addURIDetails() {
    // URI information
    if (this.uri != null) {
      // Check if URI is external
      boolean isUrl = URIs.isExternal(this.uri);

      // Style Configuration
      String styleConfig = URIRule.getStyleConfig(this.uri);
      // For an external URI the style config is sent as the URL type instead of as "style-config".
      if (styleConfig != null) setParameter(isUrl ? "ps-urlType" : "style-config", styleConfig);

      // URI Type
      if (this.uri.getType() != null) setParameter("uri-type", this.uri.getType());

      // URI Identifier, Host, Port...
      setParameter("ps-uriId", this.uri.getId().toString());
      setParameter("ps-uriScheme", this.uri.getScheme());
      setParameter("ps-uriHost", this.uri.getHost().getName());
      setParameter("ps-uriPort", this.uri.getPort().toString());
      String uripath = this.uri.getDecodedPath();
      setParameter("ps-uriPath", uripath);
      // For internal URIs this assumes the decoded path begins with the site prefix.
      if (!isUrl)
        setParameter("ps-uriPathNoPrefix", uripath.substring(this.sitePrefix.length()));

      String groupPath = this.group == null ? null : this.sitePrefix + "/" + this.group.getName().replace('-', '/');
      // The substring assumes the path starts with the group folder; that is not checked here,
      // unlike for ps-uriFolderNoGroup below.
      if (!isUrl && groupPath != null)
        setParameter("ps-uriPathNoGroup", uripath.substring(groupPath.length()));
      if (this.uri.getDocID() != null) setParameter("ps-uriDocumentId", this.uri.getDocID());

      // Preferred Publication
      if (this.publication != null) {
        // URI is configured with a publication
        setParameter("ps-uriPublicationId", this.publication.getId());
        setParameter("ps-uriPublicationType", this.publication.getType());

      } else if (!isUrl) {
        // URI is not configured with a publication
        setParameter("ps-uriPublicationType", "default");
      }
      // Folder, filename and extension
      int i = uripath.lastIndexOf('/');
      if (i != -1) {
        setParameter("ps-uriFolder", uripath.substring(0, i));
        if (!isUrl) {
          setParameter("ps-uriFolderNoPrefix", uripath.substring(this.sitePrefix.length(), i));
          // The group folder is removed only when the path lies inside it; otherwise an empty
          // value is sent. For example, "/ps/acme/docs/sub/a.xml" gives "/sub".
          if (groupPath != null && uripath.startsWith(groupPath) && groupPath.length() <= i) {
            String p = uripath.substring(groupPath.length(), i);
            setParameter("ps-uriFolderNoGroup", p.isEmpty() ? "" : p);
          } else {
            setParameter("ps-uriFolderNoGroup", "");
          }
        }
        String filename = uripath.substring(i + 1);
        setParameter("ps-uriFilename", filename);
        int j = uripath.lastIndexOf('.');
        // A dot counts as an extension only if it comes after the last slash, so "/ps/v1.2/readme"
        // has no extension.
        if (j != -1 && i < j) {
          setParameter("ps-uriFilenameNoExt", uripath.substring(i + 1, j));
          setParameter("ps-uriExtension", uripath.substring(j + 1));
        } else {
          setParameter("ps-uriFilenameNoExt", filename);
          setParameter("ps-uriExtension", "");
        }
      }

    } else if (this.uriIds != null && !this.uriIds.isEmpty()) {
      // Batch ids are sent only when there is no single uri, as a comma-separated list such as
      // "12,15,20".
      setParameter("ps-batchIds", this.uriIds.stream().map(Object::toString).collect(Collectors.joining(",")));
    }
  }

  private void addParameters() {

    // Publisher parameters
    setParameter("ps-processId", this.processID);
    setParameter("ps-username", this.username);
    setParameter("ps-userId", this.userID);
    setParameter("ps-userFirstname", this.userFirstname);
    setParameter("ps-userSurname", this.userSurname);
    setParameter("ps-userToken", this.userToken);
    setParameter("ps-anticsrftoken", this.antiCSRFToken);

    setParameter("source-projectname", this.sourceProjectName);
    setParameter("source-actiontype", this.sourceActionType);
    setParameter("source-documenttype", this.sourceDoctype);
    setParameter("target", this.target);

    if (this.sourceType != null) {
      setParameter("source-type", this.sourceType);
      // URL sources always send a URL type, falling back to "default".
      if ("url".equals(this.sourceType))
        setParameter("source-urltype", this.sourceUrltype == null ? "default" : this.sourceUrltype);
    }
  }

  private void calculateSourceType() {
    if (this.sourceType == null) {
      // External URLs take precedence. A batch is chosen over a group when both are set, even
      // though getTitle and the process id prefer the group.
      if (this.isUrl) this.sourceType = "url";
      else if (this.uri != null)
        this.sourceType = "folder".equals(this.uri.getType()) ? "folder" : "document";
      else if (this.uriIds != null) this.sourceType = "batch";
      else if (this.group != null) this.sourceType = "group";
    }
  }
}
