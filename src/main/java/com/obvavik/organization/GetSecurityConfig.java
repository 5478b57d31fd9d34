package com.obvavik.organization;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * A generator returning the organization's security configuration: login restrictions,
 * token expirations and email domains.
 */
@Output(types={OutputType.XML, OutputType.JSON})
public class GetSecurityConfig implements Generator, SingleCheck {

  @ContentPermission(AdminSystemCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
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

    SecurityConfig config = orgManager.getSecurityConfig();

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("security");
    out.startObject("login");
    if (!config.getLoginGroups().isEmpty()) {
      out.field("groups", String.join(",", config.getLoginGroups()));
    }
    if (!config.getLoginProjects().isEmpty()) {
      out.field("projects", String.join(",", config.getLoginProjects()));
    }
    out.endObject();

    // add token config
    out.startCollection("tokens", OutputPrinter.CollectionOption.JSON_ONLY);
    Map<SecurityConfig.TokenType, Duration> tokens = config.getTokenExpirations();
    for (Map.Entry<SecurityConfig.TokenType, Duration> entry : tokens.entrySet()) {
      out.startObject("token");
      out.field("type", entry.getKey().toString());
      out.field("expiration", entry.getValue().toString());
      out.endObject();
    }
    out.endCollection();

    // add member email domains
    out.startCollection("members");
    List<String> domains = config.getEmailDomains();
    for (String domain : domains) {
      out.startObject("email");
      out.field("domain", domain);
      out.endObject();
    }
    out.endCollection();

    out.endObject();
  }
}
