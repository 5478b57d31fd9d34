/*
 * Builds an email from submitted XML content and a named template, then returns it as an XML
 * preview instead of sending it. After the template lookup, EmailSender renders the content for
 * the request's group and then takes its From, default and content-derived headers. The recipient
 * list, the headers and the HTML and text bodies are written inside one email-preview element.
 * Access needs the admin system check, and each failure ends the request early with an error
 * status.
 */
package com.obvavik.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailSender;
import com.obvavik.base.mail.EmailTemplate;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Expected parameters:
 * <ul>
 *   <li>Required: @template, @content</li>
 *   <li>Optional: @subject, @clear-cache, @default</li>
 * </ul>
 *
 */
@Requires(group=true, parameters={"template", "content"})
public class PreviewEmail implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // A new check is returned for every request; the request itself is not consulted.
    return new AdminSystemCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Get required parameters
    Group group = req.getGroup();
    // The @Requires annotation declares the group and both parameters as required; these asserts
    // only restate that and run only when assertions are enabled.
    assert group != null;
    String content  = req.getParameter(StandardParameters.content);
    String templateName = req.getParameter(StandardParameters.template);
    String subject = req.getParameter(StandardParameters.subject);
    boolean defaultTemplates = req.getParameter(StandardParameters.default_, false);
    assert content != null && templateName != null;

    // A null here means the filename names no template, so the request fails with 400 before the
    // cache is touched or anything is built.
    EmailTemplate template = EmailTemplate.forFilename(templateName);
    if (template == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Unknown template: "+templateName);
      return;
    }

    // Clear email generator cache
    if (req.getParameter(StandardParameters.clear_cache, false)) {
      // Runs before the builder below is created, so this request's content is built after the
      // clear.
      EmailSender.clearCache();
    }

    // Create email builder
    EmailSender builder = new EmailSender(template);
    // The second argument is fixed at true here, while SendEmail.process passes false for
    // external-template content that does not start with a notification element.
    builder.setXMLSource(content, true, defaultTemplates);
    try {
      builder.createContent(null, group);
    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create email content ("+ex.getMessage()+")");
      return;
    } catch (TransformerException ex) {
      // Instead of a plain error message, the transform failure is written as an XML body with
      // location, message and stack trace, and the status is set after it.
      XMLWriter xml = res.getXMLWriter();
      xml.writeXML(failedTransform(ex));
      res.setStatus(GeneratorStatus.SERVER_ERROR);
      return;
    }
    // Headers are set only after createContent succeeded, and the content-derived headers come
    // last; the subject parameter may be null here.
    builder.setFromTemplate(template, req.getMember());
    builder.setDefaultHeaders(req.getDatabase(), group);
    builder.setHeadersFromContent(subject);

    // Write output
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("email-preview");
    // Headers and recipient
    xml.openElement("headers", true);
    // First we print the recipient list
    Collection<String> recipientTos = builder.getRecipientTos();
    // The To header is written only for a non-empty list, and each address is followed by ' ,', so
    // a@x and b@y give the value 'a@x ,b@y ,'.
    if (!recipientTos.isEmpty()) {
      xml.openElement("header");
      xml.attribute("name", "To");
      // Get recipients as comma-separated list
      String tos = "";
      for (String email : recipientTos) {
        tos += email+" ,";
      }
      xml.attribute("value", tos);
      xml.closeElement();
    }
    // And then the headers
    Map<String, String> headers = builder.getHeaders();
    for(Map.Entry<String, String> header : headers.entrySet()) {
      xml.openElement("header");
      xml.attribute("name", header.getKey());
      xml.attribute("value", header.getValue());
      xml.closeElement();
    }
    xml.closeElement();
    // Content
    // HTML code
    String htmlOutput = builder.getHTMLContent();
    if (htmlOutput != null) {
      xml.openElement("output", true);
      xml.attribute("format", "html");
      // The HTML is embedded as markup rather than text, so its doctype is removed first; the text
      // body below goes through writeText instead.
      xml.writeXML(XMLUtils.removeDoctype(htmlOutput));
      xml.closeElement();
    }
    // Text code
    String textOutput = builder.getTextContent();
    if (textOutput != null) {
      xml.openElement("output", true);
      xml.attribute("format", "text");
      xml.writeText(textOutput);
      xml.closeElement();
    }
    xml.closeElement();

  }

  // Private helpers
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns the error XML to return when the XSLT transformation failed.
   *
   * @param ex  The exception thrown.
   *
   * @return the error XML to return when the XSLT transformation failed.
   */
  private String failedTransform(TransformerException ex) {
    // Writes into a separate string writer, not the response, so the caller decides where and when
    // the error XML is emitted.
    XMLStringWriter error = new XMLStringWriter(XML.NamespaceAware.No);
    error.openElement("error");
    error.attribute("type", "xslt");
    error.element("location", ex.getLocationAsString());
    error.element("message", ex.getMessageAndLocation());
    // Stack trace
    StringWriter stackTrace = new StringWriter();
    ex.printStackTrace(new PrintWriter(stackTrace));
    error.element("stacktrace", stackTrace.toString());
    error.closeElement();
    return error.toString();
  }

}
