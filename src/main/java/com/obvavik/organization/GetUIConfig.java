package com.obvavik.organization;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.UIConfig;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

/**
 * A generator returning the organization's UI configuration.
 */
@Output(types={OutputType.XML, OutputType.JSON})
public class GetUIConfig implements Generator, SingleCheck {

  @ContentPermission(NoCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    OrganizationManager orgManager = OrganizationManager.instance();
    if (req.getParameter(StandardParameters.reload, false)) {
      orgManager = orgManager.load();
      if (orgManager.hasError()) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Error loading organization config, see general logs for details.");
        return;
      }
    }

    UIConfig config = orgManager.getUIConfig();

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("ui");
    out.startObject("style");
    out.field("theme",  config.getTheme().toString());
    out.endObject();

    out.startObject("images");
    out.optionalField("logo-filename", config.getLogo());
    out.optionalField("icon-filename", config.getIcon());
    out.endObject();

    out.startCollection("legal");
    for (UIConfig.LegalDocument doc : config.getLegalDocuments()) {
      out.startObject("document");
      out.optionalField("name", doc.getName());
      out.optionalField("title", doc.getTitle());
      out.optionalField("agree-on", doc.getAgreeOn());
      out.endObject();
    }
    out.endCollection();

    if (config.getAccountHomeXML() != null) {
      out.field("account-home", config.getAccountHomeXML(), OutputPrinter.FieldOption.XML_COPY);
    }
    out.endObject();
  }
}
