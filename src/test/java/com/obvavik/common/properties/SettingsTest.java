/*
 * Tests loading, saving and merging of settings against a temporary web application folder. Before
 * each test, three properties files are written under WEB-INF/config and Settings.init is called
 * again, so every test starts from the same state freshly read from disk. Settings are read
 * through static calls, so whatever a test changes stays until the next init. Tests that save call
 * init once more to check that what was written reads back.
 */
package com.obvavik.common.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

  @TempDir
  Path webapp;

  /** A servlet context that only knows its folder and its path. */
  static ServletContext context(@org.jspecify.annotations.Nullable Path folder) {
    // A dynamic proxy stands in for a servlet container. getRealPath answers with the folder, or
    // null when the folder is null, getContextPath answers "/ps", and every other method answers
    // null.
    return (ServletContext) Proxy.newProxyInstance(SettingsTest.class.getClassLoader(), new Class<?>[] { ServletContext.class },
        (proxy, method, args) -> switch (method.getName()) {
          case "getRealPath" -> folder == null ? null : folder.toString();
          case "getContextPath" -> "/ps";
          default -> null;
        });
  }

  @BeforeEach
  void writeSettings() throws IOException {
    Path config = Files.createDirectories(this.webapp.resolve("WEB-INF/config"));
    // The defaults hold mailPort=25 and urlRequestDelay=1. global.properties overrides mailPort
    // with 2525 and adds webSitePort=8080, so the reads show both an override and a default
    // filling a missing key.
    Files.writeString(config.resolve("global-default.properties"), "mailPort=25\nurlRequestDelay=1\n");
    Files.writeString(config.resolve("global.properties"), "mailPort=2525\nwebSitePort=8080\n");
    // The password is written in plain text so the encryption test can check that it disappears
    // from the saved file.
    Files.writeString(config.resolve("database.properties"), "DBURL=\nLoginName=obvavik\nLoginPassword=secret\n");
    Settings.init(context(this.webapp), false);
  }

  @Test
  void readsGlobalSettingsWithDefaults() {
    // The context path is the real path of the folder followed by the platform file separator.
    assertEquals(this.webapp + java.io.File.separator, Settings.getContextPath());
    assertEquals(2525, GlobalSettings.getInt("mailPort", 0));
    assertEquals("1", GlobalSettings.get("urlRequestDelay"));
    assertEquals("/ps", GlobalSettings.getSitePrefix());
    assertEquals("/ps/servlet", GlobalSettings.getServletPrefix());
    // The expected base URL joins localhost with the port 8080 from global.properties.
    // getDocumentPort below is expected to give the same port.
    assertEquals("http://localhost:8080", GlobalSettings.getBaseUrl());
    assertEquals(8080, Settings.getDocumentPort());
    assertNull(GlobalSettings.getGlobalTemplate());
    // No mime settings file was written, so that file counts as not defined.
    assertFalse(Settings.isDefined(SettingsFile.MIME));
  }

  @Test
  void savesAndReloads() throws IOException {
    Settings.set(SettingsFile.GLOBAL, "emailDomain", "example.org");
    // Setting null removes the key. After the reload below, the website port falls back to 80.
    Settings.set(SettingsFile.GLOBAL, "webSitePort", null);
    Settings.save(SettingsFile.GLOBAL);
    // Init reads the files again, so the assertions see what save wrote rather than the values
    // held in memory.
    Settings.init(context(this.webapp), false);
    assertEquals("example.org", GlobalSettings.get("emailDomain"));
    assertEquals(80, GlobalSettings.getWebsitePort());
    // Saving kept the previous file as a .bak copy next to it.
    assertTrue(Files.exists(this.webapp.resolve("WEB-INF/config/global.properties.bak")));
  }

  @Test
  void mergeAddsMissingDefaultsOnly() throws IOException {
    // The merge writes global.properties with each default key that it lacks added, and keeps the
    // keys it already has.
    Settings.mergeTemplateWithGlobalSettings();
    String saved = Files.readString(this.webapp.resolve("WEB-INF/config/global.properties"));
    assertTrue(saved.contains("urlRequestDelay=1"));
    assertTrue(saved.contains("mailPort=2525"));
    // The trailing newline matters. "mailPort=2525\n" contains "mailPort=25" but not
    // "mailPort=25\n", so only a copied default value would match.
    assertFalse(saved.contains("mailPort=25\n"));
  }

  @Test
  void encryptsTheDatabasePassword() throws IOException {
    // The plain password is passed back through setPassword before the save. The saved file must
    // then no longer contain "secret".
    DatabaseSettings.setPassword(DatabaseSettings.getPassword());
    Settings.save(SettingsFile.DATABASE);
    String saved = Files.readString(this.webapp.resolve("WEB-INF/config/database.properties"));
    assertFalse(saved.contains("secret"));
    Settings.init(context(this.webapp), false);
    // After the reload, the raw LoginPassword key reads as null, while getPassword still returns
    // the plain value.
    assertNull(DatabaseSettings.get("LoginPassword"));
    assertEquals("secret", DatabaseSettings.getPassword());
    // The save above left database.properties.bak behind, and this call deletes it.
    Settings.removeBackupDatabaseSettings();
    assertFalse(Files.exists(this.webapp.resolve("WEB-INF/config/database.properties.bak")));
  }

  @Test
  void refusesAWebApplicationWithoutFolder() {
    // With no real path for the web application, init fails with IllegalStateException.
    assertThrows(IllegalStateException.class, () -> Settings.init(context(null), false));
  }

}
