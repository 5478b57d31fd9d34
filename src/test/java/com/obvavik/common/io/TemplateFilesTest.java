package com.obvavik.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateFilesTest {

  @TempDir
  File webapp;

  private static final Template ACME = new Template("acme");

  @Test
  void zonesOfCustomAndDefaultTemplates() {
    assertEquals("/WEB-INF/config/template/acme", TemplateFiles.Zone.TEMPLATE.folder(ACME));
    assertEquals("/WEB-INF/template/default", TemplateFiles.Zone.TEMPLATE.folder(Template.DEFAULT));
    assertEquals("/woconfig/acme", TemplateFiles.Zone.WEB.folder(ACME));
    assertEquals("/weborganic", TemplateFiles.Zone.WEB.folder(new Template(null)));
    assertEquals(TemplateFiles.Zone.TEMPLATE, TemplateFiles.getZone(ACME, "/WEB-INF/config/template/acme/psml/a.xml"));
    assertEquals(TemplateFiles.Zone.WEB, TemplateFiles.getZone(ACME, "/woconfig/acme"));
    assertNull(TemplateFiles.getZone(ACME, "/WEB-INF/config/template/acme2/a.xml"));
  }

  @Test
  void templatesOfLocations() {
    assertEquals(ACME, TemplateFactory.forLocation("/WEB-INF/config/template/acme/psml/a.xml"));
    assertEquals(ACME, TemplateFactory.forLocation("/woconfig/acme/style.css"));
    assertTrue(TemplateFactory.forLocation("/WEB-INF/template/default/psml/").isDefault());
    assertTrue(TemplateFactory.forLocation("/weborganic/a.css").isDefault());
    assertNull(TemplateFactory.forLocation("/WEB-INF/config/template/acme"));
    assertNull(TemplateFactory.forLocation("/WEB-INF/config/global.properties"));
    assertNull(TemplateFactory.forLocation("/WEB-INF/config/template/acme/../../global.properties"));
  }

  @Test
  void findsFilesInTemplateThenDefault() throws IOException {
    File own = new File(this.webapp, "WEB-INF/config/template/acme/psml/default/document-config.xml");
    File def = new File(this.webapp, "WEB-INF/template/default/psml/default/document-template.psml");
    FileUtils.writeStringToFile(own, "<config/>", "UTF-8");
    FileUtils.writeStringToFile(def, "<document/>", "UTF-8");
    TemplateFiles files = new TemplateFiles(ACME, this.webapp);
    assertEquals(own, files.findFile("/psml/default/document-config.xml"));
    assertEquals(def, files.findFile("psml/default/document-template.psml"));
    assertNull(files.findFile("psml/other/document-template.psml"));
    assertFalse(files.overridesDefault("/WEB-INF/config/template/acme/psml/default/document-config.xml"));
    FileUtils.writeStringToFile(new File(this.webapp, "WEB-INF/template/default/psml/default/document-config.xml"), "<config/>", "UTF-8");
    assertTrue(files.overridesDefault("/WEB-INF/config/template/acme/psml/default/document-config.xml"));
  }

  @Test
  void keepsHistoryOfSavedFiles() throws IOException {
    String location = "/WEB-INF/config/template/acme/psml/a.xml";
    FileUtils.writeStringToFile(new File(this.webapp, location), "v1", "UTF-8");
    TemplateHistory history = new TemplateHistory(new TemplateFiles(ACME, this.webapp));
    history.backup(TemplateFiles.Zone.TEMPLATE, "/psml/a.xml");
    List<File> copies = history.getHistory(location);
    assertEquals(1, copies.size());
    assertEquals("v1", FileUtils.readFileToString(copies.getFirst(), "UTF-8"));
  }

  @Test
  void refusesLocationsOutsideTheWebApplication() throws IOException {
    assertThrows(IOException.class, () -> Locations.toFile(this.webapp, "/WEB-INF/../../etc/passwd"));
    assertThrows(IOException.class, () -> Files.descendantFile(this.webapp, "../x"));
    assertEquals(new File(this.webapp, "WEB-INF/a"), Locations.toFile(this.webapp, "/WEB-INF/a"));
  }

}
