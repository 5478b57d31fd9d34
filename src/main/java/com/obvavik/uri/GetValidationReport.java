package com.obvavik.uri;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Output;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Resource;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.resource.ResourceInfo;
import com.obvavik.util.MemberTempFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Servlet used to retrieve or delete the validation report for a group.
 *
 * <p>This servlet handles GET and DELETE requests.
 * It retrieves or deletes validation report files stored in a temporary or shared folder
 * associated with a specific group.</p>
 *
 * <h3>Request Parameters</h3>
 * <ul>
 *   <li>{@code group} – (required) the group identifier whose validation report is targeted</li>
 *   <li>{@code name} – (optional) the name of the report file (if omitted, a default is used)</li>
 *   <li>{@code format} – (optional) if set to {@code "csv"}, the report is returned in CSV format</li>
 *   <li>{@code http-code} – (optional) if {@code false}, no HTTP error code is sent when the report is not found</li>
 * </ul>
 *
 * <h3>Behavior</h3>
 * <ul>
 *   <li>The method checks permissions using {@link PermissionManager} before accessing resources</li>
 *   <li>If {@code name} is not provided, a default validation report file is used</li>
 *   <li>When the format is {@code csv}, the report is converted to CSV using {@link CSVReportBuilder}</li>
 *   <li>For GET requests, the file content is streamed to the client</li>
 *   <li>For DELETE requests, the file is removed if it exists</li>
 * </ul>
 *
 * <h3>Error Handling</h3>
 * <ul>
 *   <li>Returns HTTP 404 if the report file is not found</li>
 *   <li>Handles permission and database transaction errors with appropriate responses</li>
 * </ul>
 *
 * @see PermissionManager
 * @see MemberTempFiles
 * @see HttpRequests
 */
@Output(types = {OutputType.XML, OutputType.CSV})
@PublicAPI(PublicAPI.Support.SUPPORTED)
public final class GetValidationReport extends HttpServlet {
  private static final long		 serialVersionUID = 1L;

  /** Logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(GetValidationReport.class);

  /** Size of read buffer (2Kb) */
  private static final int READ_BUFFER = 2 * 1024;

  /** Size of write buffer (2Kb) */
  private static final int WRITE_BUFFER = 2 * 1024;

  @Override
  public void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // Get group name
    String group = request.getParameter("group");
    if (group == null) throw new ServletException("Group parameter is missing");
    // Get report name
    String name = request.getParameter("name");
    if (name != null) {
      name = RuleUtils.replaceNonFilenameChars(name);
    }

    Database db  = WebRequest.getDatabase(response);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    File resource;
    String resourcePath;
    try {
      tr.begin();
      Permissions perm = new Permissions();
      Group gp = GroupRule.getGroup(db, group);
      // This exception is thrown inside the try, so the generic catch aborts the transaction and
      // wraps it in another ServletException.
      if (GroupRule.isProject(gp)) throw new ServletException(group+"is a project");

      // A missing name targets the caller's own temporary folder and needs only EditURICheck,
      // while a named report lives in the group's shared folder and needs EditGroupCheck. If the
      // check fails, it has already written the response, so the method only aborts the
      // transaction and returns.
      if (!PermissionManager.check(request, response, db, perm, name == null ? new EditURICheck(gp) : new EditGroupCheck(gp))) {
        tr.abort();
        return;
      }

      Member mem = DatabaseQuery.getMemberById(db, perm.getMemberId());

      // Without a name the report is read from the member's own temporary folder for this group;
      // with a name it comes from the group's "shared/validation" folder. Changing either folder
      // here must be matched in doGet.
      File folder = name == null ? MemberTempFiles.getTempFolder(mem, gp) : MemberTempFiles.getTempFolder("shared/validation", gp.getName());
      String filename = name == null ? "validation_output.xml" : name;
      // The name has already had non-filename characters replaced, so it is resolved as a plain
      // file name under the chosen folder.
      resource = Files.descendantFile(folder, filename);
      resourcePath = Files.path(new File(Settings.getDocumentPath()), resource);
      tr.commit();
    } catch (StartTransactionException ex) {
      WebRequest.sendError(request, response, ex);
      return;
    } catch (Exception ex) {
      tr.abort();
      throw new ServletException(ex);
    } finally {
      // The database is closed on every path, including after a failed permission check and after
      // a transaction error. The file work below runs with no open connection.
      db.close();
      db = null;
    }

    // The file is only touched after the transaction has finished, so a failed delete leaves no
    // database state to roll back.
    if (resource != null && resource.exists()) {
      if (!resource.delete()) throw new ServletException("Unable to delete validation");
      // return a response to the client
      response.setContentType("application/xml");
      XMLWriter xml = new XMLWriterImpl(response.getWriter());
      xml.openElement("validation-report");
      xml.attribute("deleted", "true");
      xml.closeElement();
      return;
    }
    notFound(request, response, resourcePath);
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // Get group name
    String group = request.getParameter("group");
    if (group == null) throw new ServletException("Group parameter is missing");
    // Get report name
    String name = request.getParameter("name");
    if (name != null) {
      name = RuleUtils.replaceNonFilenameChars(name);
    }

    Database db  = WebRequest.getDatabase(response);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    File resource;
    String resourcePath;
    try {
      tr.begin();
      Permissions perm = new Permissions();
      Group gp = GroupRule.getGroup(db, group);
      if (GroupRule.isProject(gp)) throw new ServletException(group+"is a project");

      if (!PermissionManager.check(request, response, db, perm, new ViewGroupCheck(gp))) {
        tr.abort();
        return;
      }

      Member mem = DatabaseQuery.getMemberById(db, perm.getMemberId());

      // These must pick the same folder and file as doDelete, so that a report can be deleted from
      // where it is read.
      File folder = name == null ? MemberTempFiles.getTempFolder(mem, gp) : MemberTempFiles.getTempFolder("shared/validation", gp.getName());
      String filename = name == null ? "validation_output.xml" : name;
      resource = Files.descendantFile(folder, filename);
      resourcePath = Files.path(new File(Settings.getDocumentPath()), resource);
      tr.commit();
    } catch (StartTransactionException ex) {
      WebRequest.sendError(request, response, ex);
      return;
    } catch (Exception ex) {
      tr.abort();
      throw new ServletException(ex);
    } finally {
      db.close();
      db = null;
    }

    if (resource != null && resource.exists()) {
      // A resolved path ending in a separator is a directory, not a report, so it is answered as
      // not found rather than streamed.
      if (resourcePath.endsWith("/") || resourcePath.endsWith("\\")) {
        // If the URI is a directory only, return a 404
        notFound(request, response, resourcePath);
        LOGGER.debug("Illegal path ending: {}", resourcePath);
        return;
      }

      boolean csvFormat = "csv".equals(request.getParameter("format"));
      String csvString = null;
      String contentType = csvFormat ? "text/csv; charset=utf-8" : "application/xml";

      // Build resource info
      ResourceInfo info;
      if (csvFormat) {
        // The CSV is built in full before any header is sent, because its length is needed for the
        // conditional checks and for Content-Length.
        csvString = buildCSVReport(resource);
        info = new ResourceInfo("validation_output.csv",
            contentType,
            resource.lastModified(),
            csvString.getBytes(StandardCharsets.UTF_8).length);
      } else {
        info = new ResourceInfo(resource.getName(),
            contentType,
            resource.lastModified(),
            resource.length());
      }

      // Disable caching of the report
      response.setHeader("Cache-Control", "no-cache");

      // Check the If- conditional headers
      if (!HttpRequests.checkIfHeaders(request, response, info)) return;

      // Range requests are not supported
      if (request.getHeader("Range") != null) {
        // The full content is still sent. This header only tells the client that ranges are
        // ignored.
        response.setHeader("Accept-Ranges", "none");
      }

      long contentLength = info.contentLength();
      // A zero-length report gets headers only: no stream or writer is obtained and no body is
      // written.
      boolean includeContent = contentLength != 0L;

      ServletOutputStream ostream = null;
      PrintWriter writer = null;

      if (includeContent) {
        try {
          // If a writer was already taken from this response, getOutputStream throws
          // IllegalStateException, so the content falls back to character output through
          // getWriter.
          ostream = response.getOutputStream();

        } catch (IllegalStateException e) {
          writer = response.getWriter();
        }
      }

      if (contentType != null) response.setContentType(contentType);

      if (resource != null && contentLength >= 0L) {
        HttpRequests.setContentLength(response, contentLength);
      }

      if (includeContent) {

        // The buffer size is only set on an unwrapped response. A late call that fails because
        // output has started is logged and ignored.
        if (!(response instanceof HttpServletResponseWrapper)) {
          try {
            response.setBufferSize(GetValidationReport.WRITE_BUFFER);

          } catch (IllegalStateException ex) {
            LOGGER.warn("Response already written to", ex);
          }
        }

        Resource resourceObj = new Resource(resource);

        if (ostream != null) {
          // CSV output is written from the string already built, not from the file, so it matches
          // the length declared above.
          if (csvFormat) {
            ostream.write(csvString.getBytes(StandardCharsets.UTF_8));
          } else {
            copy(resourceObj, ostream);
          }
        } else {
          if (csvFormat) {
            writer.write(csvString);
          } else {
            copy(resourceObj, writer);
          }
        }
      }
      return;
    }
    notFound(request, response, resourcePath);
  }

  /**
   * Sends a 404 response to the client.
   *
   * <p>If the request parameter {@code http-code} is set to {@code false}, the response
   * contains an XML error message instead of using the HTTP status code.</p>
   *
   * @param request  the HTTP request
   * @param response the HTTP response
   * @param resourcePath the path of the requested resource
   *
   * @throws IOException if an I/O error occurs
   */
  private void notFound(HttpServletRequest request, HttpServletResponse response, String resourcePath) throws IOException {
    boolean noHttpCode = "false".equals(request.getParameter("http-code"));

    // With http-code=false the response keeps status 200 and reports the 404 inside an XML body,
    // for clients that treat error statuses as failures.
    if(noHttpCode) {
      XMLWriter xml = new XMLWriterImpl(response.getWriter());
      xml.openElement("root");
      xml.element("status", "error");
      xml.element("http-code", "404");
      xml.element("message", "Validation output was not found");
      xml.closeElement();
    }
    else {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Validation output was not found");
    }
    LOGGER.debug("Validation output not found: {}", resourcePath);
  }

  /**
   * Streams a resource to a servlet output stream.
   *
   * @param resource the resource to copy
   * @param ostream  the output stream
   *
   * @throws IOException if an I/O error occurs
   */
  protected void copy(Resource resource, ServletOutputStream ostream) throws IOException {
    if (resource == null) throw new IllegalArgumentException("Cannot copy content of null resource");

    // Optimise when the resource cache the content of the resource
    byte[] buffer = resource.getContent();
    if (buffer != null) {
      ostream.write(buffer, 0, buffer.length);
      return;
    }

    InputStream resourceInputStream = resource.streamContent();
    InputStream istream = new BufferedInputStream(resourceInputStream, GetValidationReport.READ_BUFFER);

    // The copy returns any I/O error instead of throwing it, so the input is always closed before
    // the error is rethrown.
    IOException exception = copy(istream, ostream);

    // Clean up the input stream
    istream.close();

    if (exception != null) throw exception;
  }

  /**
   * Streams a text resource to a {@link PrintWriter}.
   *
   * @param resource the resource to copy
   * @param writer   the writer
   *
   * @throws IOException if an I/O error occurs
   */
  protected void copy(Resource resource, PrintWriter writer) throws IOException {
    if (resource == null) throw new IllegalArgumentException("Cannot copy content of null resource");

    InputStream resourceInputStream = resource.streamContent();
    Reader reader = new InputStreamReader(resourceInputStream, StandardCharsets.UTF_8);

    // The report is decoded as UTF-8 when it is copied through a writer.
    IOException exception = copy(reader, writer);

    // Clean up the reader
    reader.close();

    if (exception != null) throw exception;
  }

  /**
   * Copies data from the input stream to the output stream.
   *
   * <p>Ensure that both streams are properly closed after invocation.</p>
   *
   * @param istream where to copy from
   * @param ostream where to copy to
   *
   * @return The exception thrown during I/O, if one occurs
   */
  protected IOException copy(InputStream istream, ServletOutputStream ostream) {
    IOException exception = null;
    byte[] buffer = new byte[GetValidationReport.WRITE_BUFFER];
    int len = buffer.length;
    try {
      while (true) {
        len = istream.read(buffer);
        if (len == -1) break;
        ostream.write(buffer, 0, len);
      }
    } catch (IOException e) {
      exception = e;
      len = -1;
    }

    return exception;
  }

  /**
   * Streams text data from a {@link Reader} to a {@link PrintWriter}.
   *
   * @param reader the source reader
   * @param writer the destination writer
   *
   * @return the exception thrown during I/O, if one occurs; otherwise {@code null}
   */
  private @Nullable IOException copy(Reader reader, PrintWriter writer) {
    IOException exception = null;
    char[] buffer = new char[GetValidationReport.WRITE_BUFFER];
    int len = buffer.length;
    try {
      while (true) {
        len = reader.read(buffer);
        if (len == -1) break;
        writer.write(buffer, 0, len);
      }
    } catch (IOException e) {
      exception = e;
      len = -1;
    }
    return exception;
  }

  private String buildCSVReport(File report) {
    if (report != null && report.exists() && report.isFile()) {
      CSVReportBuilder builder = new CSVReportBuilder();
      try (FileInputStream in = new FileInputStream(report)) {
        XMLHelpers.parse(in, builder);
      } catch (FileNotFoundException ex) {
        LOGGER.error("CSV report file not found", ex);
      } catch (FoundationException | IOException ex) {
        LOGGER.error("Failed to build CSV report", ex);
      }
      // If parsing fails partway, the rows printed so far are still returned. The result is empty
      // if the root element was never reached.
      return builder.getCSVReport();
    }
    // Returns null when the report is missing or is not a regular file.
    return null;
  }

  private static class CSVReportBuilder extends DefaultHandler {

    private static final String SVRL_URI = "http://purl.oclc.org/dsdl/svrl";

    private CSVPrinter printer;
    private StringBuilder text = null;
    private String uriid = "";
    private String docid = "";
    private String path = "";
    private String location = "";
    private String test = "";
    private String message = "";

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // The printer, and with it the header row, is only created when the root "validation-report"
      // element is seen. Records found before that point are dropped.
      if ("validation-report".equals(localName)) {
        CSVFormat format = CSVFormat.DEFAULT.withHeader("URI ID", "Doc ID", "Path", "Type", "Location", "Test", "Message");
        try {
          this.printer = new CSVPrinter(new StringBuilder(), format);
        } catch (IOException ex) {
          LOGGER.error("Failed to create CSV printer", ex);
          this.printer = null;
        }

      } else if ("uri".equals(localName)) {
        uriid = attributes.getValue("id");
        docid = attributes.getValue("docid");
        path = attributes.getValue("path");

      } else if (SVRL_URI.equals(uri) && ("successful-report".equals(localName) || "failed-assert".equals(localName))) {
        location = attributes.getValue("location");
        test = attributes.getValue("test");
      } else if (SVRL_URI.equals(uri) && "text".equals(localName)) {
        text = new StringBuilder();
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("uri".equals(localName)) {
        // The URI fields are cleared at the end of each uri element, so assertions outside any uri
        // get empty ID and path columns.
        uriid = "";
        docid = "";
        path = "";
      } else if (SVRL_URI.equals(uri) && ("successful-report".equals(localName) || "failed-assert".equals(localName))) {
        try {
          // A successful-report row gets the type "report" and a failed-assert row gets the type
          // "fail".
          String type = "successful-report".equals(localName) ? "report" : "fail";
          if (this.printer != null) {
            this.printer.printRecord(uriid, docid, path, type, location, test, message);
          }
        } catch (IOException ex) {
          throw new SAXException("Failed to write CSV output, ex");
        }
        // The assertion fields are cleared after each row so that values do not carry over to the
        // next assertion.
        location = "";
        test = "";
        message = "";
      } else if (SVRL_URI.equals(uri) && "text".equals(localName)) {
        if (text != null) {
          // Runs of whitespace collapse to a single space, keeping each message on one CSV line.
          // For example, "a\n   b" becomes "a b".
          message = text.toString().replaceAll("\\s+", " ");
          text = null;
        }
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (this.text != null) {
        this.text.append(ch, start, length);
      }
    }

    public String getCSVReport() {
      // Returns an empty string, not null, when no printer was created.
      if (this.printer == null) {
        return "";
      }
      return this.printer.getOut().toString();
    }
  }

}
