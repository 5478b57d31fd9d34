package com.obvavik.organization;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.obvavik.psml.md.MarkdownParser;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the document for the corresponding name parameter.
 * This can be used to return text documents such as a privacy policy etc.
 */
@Requires(parameters = "name")
public class MarkdownDocument implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(MarkdownDocument.class);

  @ContentPermission(NoCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new NoCheck();
  }

  @SuppressWarnings("null") // name has been checked
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String document = req.getParameter(StandardParameters.name);
    assert document != null;
    document = RuleUtils.replaceNonFilenameChars(document);

    String globalTemplate = GlobalSettings.getGlobalTemplate();
    if (globalTemplate != null) {
      String path = "/WEB-INF/config/template/"+globalTemplate+"/organization/"+document+".md";
      File file = new File(Settings.getContextPath(), path);
      LOGGER.debug("Loading organization document {}", file);
      if (file.exists() && file.isFile()) {
        try (Reader fileReader = new FileReader(file, StandardCharsets.UTF_8)) {
          // convert input markdown to psml document
          MarkdownParser parser = new MarkdownParser();
          PSMLElement psml = parser.parse(fileReader);

          // transform to psml and wrap inside document element
          XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
          psml.toXML(xml);
          String doc = xml.toString();
          if (!doc.startsWith("<document")) {
            doc = "<document>"+doc+"</document>";
          }
          res.getXMLWriter().writeXML(doc);
        }
      }
      else {
        res.setError(GeneratorStatus.NOT_FOUND, "Invalid document path "+path);
      }
    }
    else {
      res.setError(GeneratorStatus.BAD_REQUEST, "There is no globalTemplate property specified");
    }
  }
}
