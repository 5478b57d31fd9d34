/*
 * Streams the manifest of URIs created by an upload back to the member, then deletes it, so a
 * second request for the same upload finds no file. process finds the manifest in the member's
 * temp folder. It then either copies the file whole or passes it through an XSLT stylesheet that
 * receives the requested maximum. createFilterTemplates compiles that stylesheet on first use and
 * keeps it in a static field shared by all requests.
 */
package com.obvavik.load.generators;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.util.MemberTempFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Requires(group=true, member=true)
public final class GetCreatedURIs implements Generator, SingleCheck {

  /**
   * Logger for class.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(GetCreatedURIs.class);

  /**
   * Stylesheet name, resolved on the classpath next to this class by createFilterTemplates.
   */
  private static final String XSLT_FILTER_FILE_NAME = "GetCreatedURIs.xsl";
  /**
   * Compiled stylesheet, null until the first successful load and then reused; a Templates object
   * can be shared across threads, and each request creates its own Transformer from it.
   */
  private static @Nullable Templates urisFilterTemplates = null;

  /**
   * Number of URIs used when no max parameter is given; a max of -1 bypasses the stylesheet
   * entirely.
   */
  private static final int DEFAULT_MAX_NB = 10;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Access needs the member view check, with a group view check nested inside it.
    return new ViewMemberCheck(req.getMember(), new ViewGroupCheck(req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String uploadid = com.obvavik.load.LoadingZone.getUploadID(req, res);
    // The upload ID is optional: null selects the unprefixed manifest, while an empty string ends
    // the request here without writing any output.
    if (uploadid != null && uploadid.isEmpty()) return;
    // Example: upload ID "u42" gives "u42-uploaded-uris.xml", and no upload ID gives
    // "uploaded-uris.xml".
    String manifestName = (uploadid != null ? uploadid+"-" : "")+"uploaded-uris.xml";
    File manifest = new File(MemberTempFiles.getTempFolder(req.getMember(), req.getGroup()), manifestName);
    if (manifest != null && manifest.exists() && manifest.isFile()) {
      long max = req.getParameter(StandardParameters.max, DEFAULT_MAX_NB);
      // -1 copies the manifest unchanged as UTF-8 text, with no XSLT step.
      if (max == -1) {
        try (FileInputStream input = new FileInputStream(manifest)) {
          IOUtils.copy(input, res.getPrinter(), StandardCharsets.UTF_8);
        }
      } else {
        try (FileInputStream fis = new FileInputStream(manifest)) {
          Transformer t = createFilterTemplates().newTransformer();
          // XSLT parameters are passed as strings here, so a max of 10 becomes "10".
          t.setParameter("max", String.valueOf(max));
          // The manifest is parsed through XMLHelpers.safeXMLReader rather than the transformer's
          // default parser.
          Source source = new SAXSource(XMLHelpers.safeXMLReader(), new InputSource(fis));
          t.transform(source, new StreamResult(res.getPrinter()));

        } catch (SAXException ex) {
          // Each handled failure is logged through the request logger and reported as
          // SERVER_ERROR; execution then continues to the deletion below.
          org.slf4j.Logger logger = req.getLogger(this);
          logger.error("Failed to create XML reader for XSLT transformation", ex);
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create XML reader for XSLT transformation: "+ex.getLocalizedMessage());

        } catch (TransformerConfigurationException ex) {
          org.slf4j.Logger logger = req.getLogger(this);
          logger.error("Failed to create XSLT transformer", ex);
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create XSLT transformer: "+ex.getLocalizedMessage());

        } catch (TransformerException ex) {
          org.slf4j.Logger logger = req.getLogger(this);
          logger.error("Failed to transform Log file", ex);
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to transform manifest file: "+ex.getLocalizedMessage());
        }
      }
      // The manifest is deleted after the copy, a transformation or a handled failure. An
      // IOException from opening or copying propagates first and leaves the file in place.
      if (!manifest.delete()) {
        LOGGER.warn("Failed to delete member resource {}, it should be deleted when the JVM exits", manifest.getAbsolutePath());
        // deleteOnExit only queues the removal for JVM shutdown.
        manifest.deleteOnExit();
      }
    } else {
      // A missing manifest, or a directory with that name, reports NOT_FOUND together with the
      // expected file name.
      res.setError(GeneratorStatus.NOT_FOUND, "Manifest file not found ("+manifestName+")");
    }
  }


  /**
   * Return the templates for filtering the created URIs.
   *
   * @return The templates for limiting the number of created URIs.
   * @throws IOException if any issue arise during loading of templates.
   */
  private static Templates createFilterTemplates() throws IOException {
    if (urisFilterTemplates == null) {
      try {
        // The resource path is built from the package name: com.obvavik.load.generators becomes
        // /com/obvavik/load/generators/GetCreatedURIs.xsl.
        urisFilterTemplates = XMLHelpers.safeTransformerFactory().newTemplates(
            new StreamSource(
                GetCreatedURIs.class.getResourceAsStream(
                    "/"+ GetCreatedURIs.class.getPackage().getName().replace('.', '/')+"/"+ XSLT_FILTER_FILE_NAME)));
      } catch (TransformerConfigurationException e) {
        // Both configuration failures are rethrown as IOException. process has no catch block for
        // that, so a stylesheet that cannot load propagates out of process and skips the manifest
        // deletion.
        throw new IOException("Failed to load filter stylesheet: " + e.getMessageAndLocation(), e);
      } catch (TransformerFactoryConfigurationError e) {
        throw new IOException("Failed to load filter stylesheet", e);
      }
    }
    return urisFilterTemplates;
  }

}
