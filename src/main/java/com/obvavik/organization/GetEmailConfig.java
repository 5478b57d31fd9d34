package com.obvavik.organization;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.organization.EmailConfig;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A generator returning the organization's email config for the request project.
 *
 * <p>This will return the EmailConfig for the group owner directory.
 * If there is none and the global template is set then the values from the global template are returned.
 */
@Requires(database=true, group=true)
public class GetEmailConfig implements Generator, SingleCheck {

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

    Group group = req.getGroup();
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    String project = group.getOwnerDirectory();
    EmailConfig config = orgManager.getEmailConfig(project);
    if (config == null && globalTemplate != null) {
      project = globalTemplate;
      config = orgManager.getEmailConfig(globalTemplate);
    }

    XMLWriter xml = res.getXMLWriter();
    xml.openElement("email", true);
    xml.attribute("project", project);
    if (config != null) {
      String dkimDomain = config.getDKIMDomain();
      String dkimSelector = config.getDKIMSelector();
      Boolean dkimDisabled = config.getDKIMDisabled();
      if (dkimDomain != null || dkimSelector != null || dkimDisabled != null) {
        xml.openElement("dkim", true);
        if (dkimDomain != null)
          xml.attribute("domain", dkimDomain);
        if (dkimSelector != null)
          xml.attribute("selector", dkimSelector);
        if (dkimDisabled != null)
          xml.attribute("disabled", dkimDisabled.toString());
        xml.closeElement();
      }

      String emailDomain = config.getEmailDomain();
      if (emailDomain != null) {
        xml.openElement("emails", true);
        xml.attribute("domain", emailDomain);
        xml.closeElement();
      }

      xml.writeXML(config.getNotificationXML());
    }

    SecurityConfig securityConfig = orgManager.getSecurityConfig();

    // add token config
    Map<SecurityConfig.TokenType, Duration> tokens = securityConfig.getTokenExpirations();
    for (Map.Entry<SecurityConfig.TokenType, Duration> entry : tokens.entrySet()) {
      xml.openElement("token", false);
      xml.attribute("type", entry.getKey().toString());
      xml.attribute("expiration", entry.getValue().toString());
      xml.closeElement();
    }

    xml.closeElement(); // email
  }
}
