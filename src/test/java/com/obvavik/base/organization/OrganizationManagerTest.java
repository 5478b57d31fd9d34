/*
 * Reads an organization's security, UI and email configuration with OrganizationManager from a web
 * application folder and an optional template name. For a template, the files sit under
 * WEB-INF/config/template, in the template's organization folder. If the folder is missing,
 * defaults apply without error. An unknown value or malformed XML sets hasError instead of
 * throwing. Tests cover the files shipped in the source tree, files written to a temporary folder,
 * and both kinds of failure.
 */
package com.obvavik.base.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The organization's configuration files.
 */
final class OrganizationManagerTest {

  @TempDir
  Path webapp;

  @Test
  void shippedFilesAreValid() {
    // A null template name reads the shipped files under src/main/webapp, so the test must run
    // from the project root.
    OrganizationManager m = OrganizationManager.read(new File("src/main/webapp"), null);
    assertFalse(m.hasError());
    assertEquals(UIConfig.Theme.BLUE, m.getUIConfig().getTheme());
    // Expirations are kept per token type, and the shipped value for password reset is one day.
    assertEquals(Duration.ofDays(1), m.getSecurityConfig().getTokenExpirations().get(SecurityConfig.TokenType.RESET_PASSWORD));
    // getDKIMDisabled is a Boolean that the shipped file sets to true.
    assertEquals(Boolean.TRUE, m.getEmailConfig("default").getDKIMDisabled());
  }

  @Test
  void readFromTheGlobalTemplate() throws Exception {
    Path org = this.webapp.resolve("WEB-INF/config/template/acme/organization");
    Files.createDirectories(org);
    // The login groups are comma separated with spaces and come back as trimmed names.
    Files.writeString(org.resolve("security-config.xml"), "<security-config><login groups=\"acme-staff, acme-ops\"/>"
        + "<token type=\"access\" expiration=\"PT2H\"/><members><email domain=\"acme.org\"/></members></security-config>");
    Files.writeString(org.resolve("ui-config.xml"), "<ui-config><style theme=\"teal\"/><images logo=\"logo.svg\"/>"
        + "<legal><document name=\"terms\" title=\"Terms\" agree-on=\"registration\"/></legal>"
        + "<account-home><p>Welcome</p></account-home></ui-config>");
    Files.writeString(org.resolve("email-config.xml"), "<email-config><dkim domain=\"acme.org\" selector=\"s1\"/>"
        + "<emails domain=\"acme.org\"/><notification digest=\"daily\"/></email-config>");

    OrganizationManager m = OrganizationManager.read(this.webapp.toFile(), "acme");
    assertFalse(m.hasError());
    assertEquals(List.of("acme-staff", "acme-ops"), m.getSecurityConfig().getLoginGroups());
    assertEquals(Duration.ofHours(2), m.getSecurityConfig().getTokenExpirations().get(SecurityConfig.TokenType.ACCESS));
    // A token type absent from the file keeps its default, seven days for member activation.
    assertEquals(Duration.ofDays(7), m.getSecurityConfig().getTokenExpirations().get(SecurityConfig.TokenType.ACTIVATE_MEMBER));
    assertEquals(List.of("acme.org"), m.getSecurityConfig().getEmailDomains());
    UIConfig ui = m.getUIConfig();
    assertEquals(UIConfig.Theme.TEAL, ui.getTheme());
    assertEquals("logo.svg", ui.getLogo());
    // The images element has no icon attribute, so getIcon gives null.
    assertNull(ui.getIcon());
    assertEquals("registration", ui.getLegalDocuments().get(0).getAgreeOn());
    // The account-home content is returned as its raw inner XML.
    assertEquals("<p>Welcome</p>", ui.getAccountHomeXML());
    EmailConfig email = m.getEmailConfig("acme");
    assertEquals("s1", email.getDKIMSelector());
    // The file has no DKIM disabled setting, which gives null rather than false.
    assertNull(email.getDKIMDisabled());
    assertTrue(email.getNotificationXML().contains("digest=\"daily\""));
    // The template just read is listed among the email config templates.
    assertTrue(m.getEmailConfigTemplates().contains("acme"));
  }

  @Test
  void defaultsWhenMissingAndErrorWhenInvalid() throws Exception {
    // No folder exists for "none", so defaults apply without error: the ANY theme and no login
    // groups.
    OrganizationManager empty = OrganizationManager.read(this.webapp.toFile(), "none");
    assertFalse(empty.hasError());
    assertEquals(UIConfig.Theme.ANY, empty.getUIConfig().getTheme());
    assertTrue(empty.getSecurityConfig().getLoginGroups().isEmpty());

    Path org = this.webapp.resolve("WEB-INF/config/template/bad/organization");
    Files.createDirectories(org);
    // "forever" is not a token type, so reading flags an error.
    Files.writeString(org.resolve("security-config.xml"), "<security-config><token type=\"forever\" expiration=\"P1D\"/></security-config>");
    assertTrue(OrganizationManager.read(this.webapp.toFile(), "bad").hasError());
    // An unclosed root element is malformed XML and also flags an error instead of throwing.
    Files.writeString(org.resolve("security-config.xml"), "<security-config>");
    assertTrue(OrganizationManager.read(this.webapp.toFile(), "bad").hasError());
  }
}
