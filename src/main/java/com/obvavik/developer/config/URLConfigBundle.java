package com.obvavik.developer.config;

import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateFiles.Zone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A Bundle for URL configuration.
 *
 */
public final class URLConfigBundle extends BundleBase implements Bundle {

  /**
   * Only names using alphanumeric and underscore characters are allowed.
   */
  private static final Pattern VALID_TYPE = Pattern.compile("\\w+");

  /**
   * Define the roles of the files.
   *
   * Not returned if not matching.
   */
  private static final UniversalPrinter.FileFields ROLES = (out, f, location) -> {
    String name = f.getName();
    String role = null;
    if ("url-template.psml".equals(name))    role = "URL Template";
    else if ("url-config.xml".equals(name))  role = "URL Config";
    else if ("editor-config.xml".equals(name)) role = "Editor Config";
    else if (name.endsWith(".sch"))          role = "Schematron";
    if (role != null) out.field("role", role);
    // Files under the default template or web folder are reported as not editable and as defined
    // by "default".
    boolean isDefaultTemplate = location.startsWith(Zone.TEMPLATE.folder(Template.DEFAULT));
    boolean isDefaultWeb = location.startsWith(Zone.WEB.folder(Template.DEFAULT));
    out.field("editable", Boolean.toString(!isDefaultTemplate && !isDefaultWeb));
    if (isDefaultTemplate || isDefaultWeb)
      out.field("definedby", "default");
    else if (location.startsWith(Zone.TEMPLATE.folder())) {
      // Takes the first path segment after the template folder and its separator as the defining
      // template name; for example "<templates>/acme/url/x/url-config.xml" gives "acme".
      out.field("definedby", location.substring(Zone.TEMPLATE.folder().length() + 1).split("/")[0]);
    }
  };

  public URLConfigBundle(String name) {
    super(name);
  }

  @Override
  public void load(Template template, File webapp) {
    TemplateFiles resources = new TemplateFiles(template, webapp);
    File dir = resources.get(Zone.TEMPLATE, "/url/" + name() + "/");
    assert dir != null;
    // Get the files
    File t = resources.get(Zone.TEMPLATE, "/url/" + name() + "/url-template.psml");
    File c = resources.get(Zone.TEMPLATE, "/url/" + name() + "/url-config.xml");
    File e = resources.get(Zone.TEMPLATE, "/url/" + name() + "/editor-config.xml");
    // default.sch is left out here so that it can be added once, after all the other schematrons.
    File[] schemas = dir.listFiles((dir1, name) -> name.endsWith(".sch") && !name.equals("default.sch"));
    // Add them
    add(t);
    add(c);
    add(e);
    if (schemas != null) {
      for (File v : schemas) {
        add(v);
      }
    }
    // Add the default schematron last
    File v = resources.get(Zone.TEMPLATE, "/url/" + name() + "/default.sch");
    add(v);
  }

  @Override
  public void toXML(XMLWriter xml) {
    UniversalPrinter out = new UniversalPrinter(new XMLOutputPrinter(xml));
    out.startObject("bundle");
    out.field("name", name());
    out.field("type", "url");
    for (File f : files()) {
      out.writeFile(f, 0, false, ROLES);
    }
    out.endObject();
  }

  /**
   * List available URL configuration bundles given objects by a template
   * and a file in the webapp folder.
   *
   * @param template The template
   * @param webapp   The webapp folder file
   * @return a list of the names of the available URL configuration bundles
   */
  public static List<String> list(Template template, File webapp) {
    TemplateFiles resources = new TemplateFiles(template, webapp);
    List<String> names = new ArrayList<>();
    File documents = resources.get(Zone.TEMPLATE, "/url/");
    assert documents != null;
    // The listing can be null when the folder is missing or unreadable, so both that case and a
    // missing folder give an empty list.
    File[] ff = documents.listFiles();
    if (documents.exists() && ff != null) {
      for (File f : ff) {
        String name = f.getName();
        // Only visible directories whose names are made of word characters count as bundles, so
        // names with dashes or dots are skipped.
        if (f.isDirectory() && !f.isHidden() && VALID_TYPE.matcher(name).matches()) {
          names.add(name);
        }
      }
    }
    return names;
  }

}
