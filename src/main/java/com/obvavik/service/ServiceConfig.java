package com.obvavik.service;

import com.obvavik.base.generator.Generator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jspecify.annotations.Nullable;
import org.obvavik.furi.URIPattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads the services configuration (<code>WEB-INF/config/services.xml</code>) into a
 * {@link ServiceRegistry}.
 *
 * <pre>{@code
 * <services>
 *   <service method="GET" pattern="/groups/{group:group}/members/{member:member}"
 *            generator="com.obvavik.membership.GetMembership" resource="get-membership"
 *            since="5.9" deprecated="" obsolete="" cache-control="no-cache">
 *     <parameter name="email"/>                   <!-- the request parameter of that name -->
 *     <parameter name="type" value="question"/>   <!-- a value, "{token}" for a parameter or path variable -->
 *     <tunnel prefix="action."/>                  <!-- every request parameter starting with it -->
 *   </service>
 * </services>
 * }</pre>
 *
 * <p>The method is GET, POST, PUT, PATCH or DELETE (GET by default). Pattern variables typed
 * <code>group</code>, <code>uri</code> and <code>member</code> are looked up in the database, and
 * a variable named <code>name</code> is a plain name. The resource ID defaults to the generator's
 * simple name. One generator instance serves every service that names its class. A service whose
 * generator cannot be loaded is left out with an error in the log, so that the rest still work.
 */
final class ServiceConfig {

  private static final Logger LOGGER = LoggerFactory.getLogger(ServiceConfig.class);

  private ServiceConfig() {
  }

  /**
   * Registers the services of the configuration.
   *
   * @param in       the configuration
   * @param registry the registry to add the services to
   *
   * @return the number of services registered
   *
   * @throws IOException if the configuration cannot be read or is not well formed
   */
  static int load(InputStream in, ServiceRegistry registry) throws IOException {
    Document doc = parse(in);
    Map<String, Generator> generators = new HashMap<>();
    // Every service element at any depth, in document order.
    NodeList services = doc.getDocumentElement().getElementsByTagName("service");
    int count = 0;
    for (int i = 0; i < services.getLength(); i++) {
      Element element = (Element) services.item(i);
      // A failing service is logged and skipped. This covers a bad pattern or unknown method
      // (IllegalArgumentException), a class that is not a Generator (ClassCastException), a
      // missing class or constructor (ReflectiveOperationException), and a class that fails to
      // load or initialise (LinkageError). Only registered services are counted.
      try {
        registry.register(toService(element, generators));
        count++;
      } catch (IllegalArgumentException | IllegalStateException | ClassCastException | ReflectiveOperationException
          | LinkageError ex) {
        LOGGER.error("Ignoring service {} {}: {}", element.getAttribute("method"), element.getAttribute("pattern"),
            ex.toString());
      }
    }
    return count;
  }

  /**
   * Makes a service from its element.
   *
   * @param element    the service element
   * @param generators the generators made so far, by class name
   *
   * @return the service
   *
   * @throws ReflectiveOperationException if the generator cannot be made
   */
  static Service toService(Element element, Map<String, Generator> generators) throws ReflectiveOperationException {
    String pattern = element.getAttribute("pattern");
    // getAttribute returns an empty string for an absent attribute, so a missing pattern also
    // fails here.
    if (pattern.isEmpty() || pattern.charAt(0) != '/')
      throw new IllegalArgumentException("Service pattern must start with '/': " + pattern);
    String method = element.getAttribute("method");
    // Upper-cased with Locale.ROOT so that the server's locale cannot change the name. A name
    // outside the enum throws.
    Service.HttpMethod m = Service.HttpMethod.valueOf(method.isEmpty() ? "GET" : method.toUpperCase(Locale.ROOT));
    String className = element.getAttribute("generator");
    // A generator is cached only once it has been made, so a failing class is tried again, and
    // logged again, for each service naming it.
    Generator generator = generators.get(className);
    if (generator == null) {
      // The class needs an accessible no-argument constructor, or this throws a
      // ReflectiveOperationException.
      generator = Class.forName(className).asSubclass(Generator.class).getDeclaredConstructor().newInstance();
      generators.put(className, generator);
    }
    Map<String, String> parameters = new LinkedHashMap<>();
    List<String> tunnels = new ArrayList<>();
    // Only direct children count; text and comment nodes are skipped.
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element child)) continue;
      if ("parameter".equals(child.getTagName())) {
        String name = child.getAttribute("name");
        if (name.isEmpty()) throw new IllegalArgumentException("Parameter without name in service " + pattern);
        // A repeated name takes the last value but keeps its first position. A parameter without a
        // value goes into the same list as the tunnel prefixes.
        if (child.hasAttribute("value")) parameters.put(name, child.getAttribute("value"));
        else tunnels.add(name);
      } else if ("tunnel".equals(child.getTagName())) {
        tunnels.add(child.getAttribute("prefix"));
      }
    }
    String resource = element.getAttribute("resource");
    return new Service.Builder(new URIPattern(pattern), m, generator)
        .parameters(parameters)
        .parameterTunnels(tunnels)
        .cacheControl(attribute(element, "cache-control"))
        .resource(resource.isEmpty() ? generator.getClass().getSimpleName() : resource)
        .since(attribute(element, "since"))
        .deprecated(attribute(element, "deprecated"))
        .obsolete(attribute(element, "obsolete"))
        .build();
  }

  /**
   * An absent attribute and an empty one both become null.
   */
  private static @Nullable String attribute(Element element, String name) {
    String value = element.getAttribute(name);
    return value.isEmpty() ? null : value;
  }

  private static Document parse(InputStream in) throws IOException {
    try {
      // The factory is not namespace aware, so tag names compare as written, prefix included.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // Any DOCTYPE is refused, so no DTD or entity is ever loaded. A parser without this feature
      // fails with a ParserConfigurationException, which becomes an IOException.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      // Fatal errors, such as malformed XML, stop the parse; warnings and recoverable errors are
      // ignored.
      builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
        @Override
        public void fatalError(org.xml.sax.SAXParseException ex) throws SAXException {
          throw ex;
        }
      });
      return builder.parse(in);
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IOException("Unable to read services configuration: " + ex.getMessage(), ex);
    }
  }

}
