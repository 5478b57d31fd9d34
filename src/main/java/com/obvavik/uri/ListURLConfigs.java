/*
 * Lists each URL type found for the default global template, with the files that define it and,
 * when requested, its loaded URL configuration. The project label configuration is loaded once and
 * passed to every config load. A label file that cannot be parsed therefore stops the whole
 * listing, while a bad URL config only marks its own entry with an error field.
 */
package com.obvavik.uri;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.url.URLConfig;
import com.obvavik.base.url.URLFiles;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Provides a list of available URL configurations defined in the default global template.
 */
@Output(types={OutputType.XML, OutputType.JSON })
public final class ListURLConfigs implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, IOException {
    // Get the parameters
    String ownerdir  = GlobalSettings.getGlobalTemplate("default");
    // The list is split on commas and matched exactly without trimming, so "editor-config,
    // url-config" yields " url-config" and the config is not printed; only the url-config entry
    // changes the output below.
    String includes  = req.getParameter(StandardParameters.includes, "url-config,url-template,editor-config");
    List<String> includeFiles = Arrays.asList(includes.split(","));
    UniversalPrinter out = res.getUniversalWriter();
    out.startCollection("url-types");
    LabelConfig labelConfig;
    try {
      // A SAX parse failure aborts the request as a generator error after the url-types collection
      // was already started.
      labelConfig = LabelConfigManager.getLabelConfig(ownerdir);
    } catch (SAXException ex) {
      throw new GeneratorException("Unable to load project labels", ex);
    }
    Set<String> types = URLFiles.listAvailableTypes(ownerdir);
    for (String type : types) {
      // The folder is relative to the template directory and uses the platform separator, for
      // example url/report on Unix-like systems for a type named report.
      String folder   = "url" + File.separator + type;
      // write the output
      out.startObject("url-type");
      out.field("name", type);
      out.field("definedby", PSMLFiles.listDefinedBy(ownerdir, folder));
      try {

        if (includeFiles.contains("url-config")) {
          URLConfig config = URLFiles.loadURLConfig(type, labelConfig);
          // A null config is skipped, leaving the entry with only its name and definedby fields.
          if (config != null) {
            config.print(out);
          }
        }
      } catch (FoundationException ex) {
        // An invalid config is reported on its own type; the other types are still listed.
        out.field("error", "Invalid document config file: "+ex.getMessage());
      }
      out.endObject();
    }
    out.endCollection();
  }

}
