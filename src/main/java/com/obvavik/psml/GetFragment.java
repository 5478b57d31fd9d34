/*
 * Returns the XML of one fragment of a PSML document for the request's member. process finds the
 * edit group and rejects unknown fragment IDs with a 404. It then sets up a
 * DocumentContentResolver for that fragment, with optional transclusion, publication context and
 * the member's draft content. With newproperties=true, PropertiesFragmentHandler parses the
 * content, and for properties fragments the properties from the matching document, URL or
 * extension template are placed between the handler's before and after XML. Otherwise the raw
 * content is read as UTF-8. Any XML declaration is then removed, and the content must contain a
 * locator unless the fragment is "default". The result is written to the response unchanged.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.document.PropertiesFragmentHandler;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.url.URLFiles;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.uri.URIErrorID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator that retrieves one fragment for a PSML document.
 *
 */
@Requires(group=true, uri=true, member=true, parameters= {"fragment"})
public final class GetFragment implements Generator, SingleCheck {

  private final static Logger LOGGER = LoggerFactory.getLogger(GetFragment.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Access needs the request member's check to pass together with view access to the URI in its
    // group.
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {

    Database db = req.getDatabase();
    String fragment = req.getParameter(StandardParameters.fragment);
    URI uri = req.getURI();
    // The fragment check and the resolver both use the edit group for this URI, not the request
    // group directly.
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);

    // Check fragment ID
    if (!URIRule.hasFragment(uri, group, fragment, db)) {
      // @Requires makes the fragment parameter mandatory, so only its existence within the edit
      // group is checked here.
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: "+fragment);
      return;
    }

    // Prepare the content resolver
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setFragment(fragment);
    resolver.setFragmentInfo(true);
    resolver.setPSMLFormat(true);

    // Load contents
    String content;

    // Transclude?
    if (req.getParameter(StandardParameters.transclude, false)) {
      // Unlike GetDraftEdits, a member is always required here, so transclusion always uses that
      // member's details.
      UserDetails userdetails = new UserDetailsManager().get(db, req.getMember().getId(), false);
      resolver.setTransclude(userdetails);
      // setup publication
      String publicationid = req.getParameter(StandardParameters.publicationid);
      if (!Strings.isEmpty(publicationid)) {
        int position = (int)req.getParameter(StandardParameters.position, 1l);
        Publication publication = Publications.findValidURIPublication(db, publicationid, true, uri);
        if (publication != null) {
          resolver.setPublication(publication, position, null, true);
        }
      } else if ("true".equals(req.getParameter(StandardParameters.publication))) {
        resolver.setPublication(Publications.blank(uri, group), 1, null, true);
      }
    }

    if (req.getParameter(StandardParameters.includedraft, false)) {
      // Merges the requesting member's own draft into the fragment content.
      resolver.includeDraftContent(req.getMember().getId());
    }

    // Only the exact value "true" chooses the parsing path; any other value returns the stored
    // content as it is.
    if ("true".equals(req.getParameter(StandardParameters.newproperties))) {
      PropertiesFragmentHandler handler = new PropertiesFragmentHandler();
      try {
        XMLHelpers.parse(resolver.getContent(db), handler);
      } catch (FoundationException ex) {
        // A NOT_FOUND status from the resolver becomes a 404; any other parse failure is logged
        // and rethrown as an IOException.
        if (resolver.getStatus() == URIFetcherStatus.NOT_FOUND) {
          res.setError(GeneratorStatus.NOT_FOUND, ex.getMessage());
          return;
        }
        LOGGER.error("Failed to parse fragment", ex);
        throw new IOException("Failed to parse fragment: "+ex.getMessage(), ex);
      }

      // The final content is built in three parts: the before XML, any template properties, then
      // the after XML.
      content = handler.getBeforeXML();

      // For a properties fragment, add the properties defined in the template
      if ("properties-fragment".equals(handler.getFragmentElement()) || "properties".equals(handler.getFragmentElement())) {
        // we have to get the properties
        File template = uri.isExternal() ? URLFiles.findURLTemplate(URIRule.getStyleConfig(uri))
              : URIRule.isPSML(uri) ? PSMLFiles.findDocumentTemplate(group.getOwnerDirectory(), URIRule.getStyleConfig(uri))
                  : PSMLFiles.findExtensionMediaTemplate(group.getOwnerDirectory(), URIRule.getFileExtension(uri));
        // If we have one, we parse the properties
        if (template != null) {
          try {
            // The template is parsed for the same fragment element and type, given the property
            // names the fragment already has; the properties it produces are appended after the
            // before part.
            DocumentTemplateHandler templateHandler = new DocumentTemplateHandler(handler.getFragmentElement(), handler.getFragmentType(), handler.getPropertyNames(), false);
            XMLHelpers.parse(new FileInputStream(template), templateHandler);
            content = content + templateHandler.getPropertyXML();
          } catch (FoundationException ex) {
            LOGGER.error("Failed to parse fragment", ex);
            throw new IOException("Failed to parse fragment: "+ex.getMessage(), ex);
          }
        }
      }

      // Closes off the content with the part the handler captured after the insertion point.
      content = content + handler.getAfterXML();
    } else {
      // Just the content
      try {
        // On this path only a URIException is handled; the resolver status decides between a 404
        // and a server error.
        content = IOUtils.toString(resolver.getContent(db), StandardCharsets.UTF_8);
      } catch (URIException ex) {
        if (resolver.getStatus() == URIFetcherStatus.NOT_FOUND) {
          res.setError(GeneratorStatus.NOT_FOUND, ex.getMessage());
        } else {
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document's content: "+ex.getMessage());
        }
        return;
      }
    }


    // If empty, create an empty node
    if (content == null || content.isEmpty()) {
      // Empty content becomes an empty element, so a non-default fragment such as "2" that has no
      // content then fails the locator check below with a 404.
      content = "<document-fragment/>";
    } else {
      // Remove XML declaration is there is one
      content = content.replaceAll("<\\?xml(.*?)>", "");
    }

    // check the root
    if (!"default".equals(fragment) && !content.contains("<locator")) {
      // Any fragment other than "default" must contain a locator element, or it is reported as not
      // found.
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: "+fragment);
      return;
    }

    XMLWriter xml = res.getXMLWriter();
    // The content is written as raw XML, without a wrapping element.
    xml.writeXML(content);
  }
}
