/*
 * Serves a help page by reading a .psml file, named by the path parameter, from the help folder
 * under the webapp context path. The resolved file must normalize to a location inside that
 * folder. Its text is written inside a help-file element, without its XML declaration. Bad paths
 * give BAD_REQUEST, and unreadable or missing files give NOT_FOUND.
 */
package com.obvavik.help;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Loads a help file by searching in the local webapp
 *
 * Requires ?path=[returns help file]
 */
@Requires(parameters = "path")
public final class GetHelpContent implements Generator, SingleCheck {
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // A NoCheck is returned for every request.
    return new NoCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
        String path = req.getParameter(StandardParameters.path);
        File helpDir = new File(Settings.getContextPath() + "weborganic" + File.separator + "help");
        // The context path is joined to "weborganic" with no separator, and ".psml" is appended,
        // so path "intro" becomes help/intro.psml.
        File helpFile = new File(Settings.getContextPath() + "weborganic" + File.separator + "help" + File.separator + path + ".psml");
  
  
        try {
            // toPath throws InvalidPathException for strings the file system cannot represent; the
            // catch below handles that case.
            Path filePath = helpFile.toPath();
            // Reject paths resolving outside the help folder
            if (!filePath.toAbsolutePath().normalize().startsWith(helpDir.toPath().toAbsolutePath().normalize())) {
                // For example, path "../x" normalizes to a file beside the help folder and is
                // rejected here.
                res.setError(GeneratorStatus.BAD_REQUEST, "Invalid path for help file");
                return;
            }
            if (Files.isReadable(filePath)) {
                byte[] helpBytes = Files.readAllBytes(filePath);
                // The bytes are always decoded as UTF-8, whatever encoding the file declares.
                String psml = new String(helpBytes, StandardCharsets.UTF_8);
  
                // The declaration is removed because the text is embedded inside the help-file
                // element, and a declaration there would not be well-formed XML.
                String helpContent = XMLUtils.removeXMLDeclaration(psml);
  
                XMLWriter xml = res.getXMLWriter();
                xml.openElement("help-file");
                // The raw parameter is echoed here, not the resolved file path.
                xml.attribute("path", path);
                xml.writeXML(helpContent);
                xml.closeElement();
  
                xml.flush();
            } else {
  
                res.setError(GeneratorStatus.NOT_FOUND, "Unable to find readable help file at this location");
            }
  
        } catch (InvalidPathException ex) {
            res.setError(GeneratorStatus.BAD_REQUEST, "Invalid path for help file");
        }
  
  
  }
}
