/*
 * Serves a sample notification XML document looked up by name in the classpath folder
 * /com/obvavik/mail/sample/. The first request for a name streams the resource through
 * SampleHandler. The handler copies every element, attribute and text node, but on notification
 * elements it replaces emaildomain and hosturl with values from the settings and the current
 * request. The copy is cached in the instance map; an unknown name gives 404 and a parse failure
 * gives 500.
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
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Returns the sample notification XML for the specified name.
 *
 * <p>If the name is not recognised, a 404 not found will be returned as response.
 *
 * <p>Expected parameters:
 * <ul>
 *   <li>Required: @name</li>
 * </ul>
 */
@Requires(parameters="name")
public class SampleXML implements Generator, SingleCheck {

  /**
   * Built samples keyed by name; a cached hosturl keeps the host of the request that first built
   * it.
   */
  private final Map<String, String> samples = new HashMap<>();

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String name = req.getParameter(StandardParameters.name);
    assert name != null;

    // get returns null both when the name was never built and when it was stored as null, so both
    // cases rebuild.
    String sample = this.samples.get(name);
    if (sample == null) {
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No, false);
      // Null when no such resource exists; the writer then stays empty.
      InputStream in = getClass().getResourceAsStream("/com/obvavik/mail/sample/"+name+".xml");
      if (in != null) {
        SampleHandler handler = new SampleHandler(xml, req.getHttpServletRequest());
        try {
          // On a parse failure the request ends with 500 and nothing is cached; the finally block
          // closes the stream on every path.
          XMLHelpers.parse(in, handler);
        } catch(FoundationException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to parse sample XML: " + ex.getMessage());
          return;
        } finally {
          in.close();
        }
      }
      // Get XML
      sample = xml.toString();
      // An empty result means no resource was found, which becomes null and leads to the 404
      // below.
      if (sample.isEmpty()) {
        sample = null;
      }
      samples.put(name, sample);
    }
    if (sample == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Invalid notification sample name "+name);
    } else {
      XMLWriter xml = res.getXMLWriter();
      xml.writeXML(sample);
    }
  }

  /**
   * A filter used to return the appropriate attribute values in the generated XML.
   *
   */
  private static final class SampleHandler extends DefaultHandler {

    /**
     * The XML writer to use to echo the source XML with filtered values.
     */
    private final XMLWriter output;

    /**
     * The server host name from the request.
     */
    private final String host;

    /**
     * The email domain to use.
     */
    private final String emailDomain;

    public SampleHandler(XMLWriter out, HttpServletRequest request) {
      this.output = out;
      this.host = request.getServerName();
      // emailSenderDomain falls back to emailDomain; a null, empty or 'pshosts' value is replaced
      // by the website address.
      String domain = GlobalSettings.getString("emailSenderDomain", GlobalSettings.get("emailDomain"));
      if (domain == null || domain.isEmpty() || "pshosts".equals(domain)) {
        domain = GlobalSettings.getWebsiteAddress();
      }
      this.emailDomain = domain;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      try {
        boolean notification = "notification".equals(localName);
        this.output.openElement(localName, true);
        for (int i = 0; i < attributes.getLength(); i++) {
          String name = attributes.getLocalName(i);
          // The source's own emaildomain and hosturl are dropped so that each appears once, with
          // the replacement values added after the loop.
          if (notification && ("emaildomain".equals(name) || "hosturl".equals(name))) continue;
          this.output.attribute(name, attributes.getValue(i));
        }
        if (notification) {
          this.output.attribute("emaildomain", this.emailDomain);
          // Host URL including the site prefix
          String siteprefix = GlobalSettings.getSitePrefix();
          // The configured scheme and port combine with the request's host name and the site
          // prefix.
          this.output.attribute("hosturl", URLs.asString(GlobalSettings.getWebsiteScheme(), host, GlobalSettings.getWebsitePort(), siteprefix));
        }
      } catch (IOException ex) {
        // SAX callbacks can only throw SAXException, so the writer's IOException is wrapped along
        // with the element name.
        throw new SAXException("Failed to open element "+localName, ex);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      try {
        // Each end event closes the element its start event opened, keeping the copy's nesting
        // equal to the source.
        this.output.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close element "+localName, ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      try {
        // The parser may split one text node into several calls; each part is copied as it comes.
        this.output.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }

  }

}
