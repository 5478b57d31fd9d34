package com.obvavik.developer.config;

import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.UniversalPrinter.FileFields;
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
 * This class represents a bundle of configuration files for a specific type of PSML document.
 *
 * <p>The files that this bundle includes are:<ul>
 *   <li>a document config file (optional)</li>
 *   <li>a template document (optional)</li>
 *   <li>an editor config file (optional)</li>
 *   <li>one or more schematron validation files (optional)</li>
 *   <li>a default schematron validation file (optional)</li>
 *   <li>one document style file</li>
 * </ul></p>
 *
 *
 */
public final class PSMLDocConfigBundle extends BundleBase implements Bundle {

  /**
   * Pattern used to check if the document type name is valid.
   */
  private static final Pattern VALID_TYPE = Pattern.compile("\\w+");

  /**
   * The style linked to the PSML document.
   */
  private static final String DOCUMENT_CSS = "document.css";

  /**
   * Common file fields for files listed in bundles.
   */
  private static final FileFields ROLES = (out, f, location) -> {
    // Files are labelled by exact name first, then by extension; unmatched files get no role
    // field.
    String name = f.getName();
    String role = null;
    if ("document-template.psml".equals(name)) {
      role = "Document Template";
    } else if ("document-config.xml".equals(name)) {
      role = "Document Config";
    } else if ("editor-config.xml".equals(name)) {
      role = "Editor Config";
    } else if (name.endsWith(".css")) {
      role = "Style";
    } else if (name.endsWith(".sch")) {
      role = "Schematron";
    }
    if (role != null) {
      out.field("role", role);
    }
    // Check if editable or not
    boolean isDefaultTemplate = location.startsWith(Zone.TEMPLATE.folder(Template.DEFAULT));
    boolean isDefaultWeb= location.startsWith(Zone.WEB.folder(Template.DEFAULT));
    out.field("editable", Boolean.toString(!(isDefaultTemplate || isDefaultWeb)));
    // Check if defined by a higher template
    if (isDefaultTemplate || isDefaultWeb)
      out.field("definedby", "default");
    else if (location.startsWith(Zone.TEMPLATE.folder())) {
      // Takes the first folder after the template zone root as the kit that defines the file.
      out.field("definedby", location.substring(Zone.TEMPLATE.folder().length()+1).split("/")[0]);
    }
  };

  public PSMLDocConfigBundle(String name) {
    super(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void load(Template template, File webapp) {
    TemplateFiles resources = new TemplateFiles(template, webapp);
    File dir = resources.get(Zone.TEMPLATE, "/psml/"+name()+"/");
    assert dir != null;
    File t = resources.get(Zone.TEMPLATE, "/psml/"+name()+"/document-template.psml");
    File c = resources.get(Zone.TEMPLATE, "/psml/"+name()+"/document-config.xml");
    File e = resources.get(Zone.TEMPLATE, "/psml/"+name()+"/editor-config.xml");
    File s;
    // The default kit keeps the style in the web zone; other kits keep it under a "style" folder
    // in their template zone.
    if (template.isDefault())
      s = resources.get(Zone.WEB, "/psml/"+name()+"/"+DOCUMENT_CSS);
    else
      s = resources.get(Zone.TEMPLATE, "/psml/"+name()+"/style/"+DOCUMENT_CSS);
    // default.sch is left out here so that it is added once, after the other schemas.
    File[] schemas = dir.listFiles((folder, name) -> name.endsWith(".sch") && !name.equals("default.sch"));
    // Files are added whether or not they exist, so the output always lists the same slots in the
    // same order.
    add(t);
    add(c);
    add(e);
    if (schemas != null) {
      for (File v : schemas) {
        add(v);
      }
    }
    File v = resources.get(Zone.TEMPLATE, "/psml/"+name()+"/default.sch");
    add(v);
    add(s);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void toXML(XMLWriter xml) {
    // Written straight through the writer, unlike the other bundles that print each file to a
    // string first.
    UniversalPrinter out = new UniversalPrinter(new XMLOutputPrinter(xml));
    out.startObject("bundle");
    out.field("name", name());
    out.field("type", "psml-document");
    for (File f : files()) {
      out.writeFile(f, 0, false, ROLES);
    }
    out.endObject();
  }

  /**
   * Return a list of all the bundles in the template kit of the specified webapp.
   *
   * @param template The template kit (may be <code>null</code>).
   * @param webapp   The webapp folder (in most cases, the context path).
   *
   * @return the list of bundles in the specified template kit.
   */
  public static List<String> list(Template template, File webapp) {
    TemplateFiles resources = new TemplateFiles(template, webapp);
    List<String> names = new ArrayList<>();
    // Check who defines these document types
    File documents = resources.get(Zone.TEMPLATE, "/psml/");
    assert documents != null;
    File[] ff = documents.listFiles();
    // Template zone names come first; web zone names are added only when not already found.
    if (documents.exists() && ff != null) {
      for (File f : ff) {
        String name = f.getName();
        if (f.isDirectory() && !f.isHidden() && VALID_TYPE.matcher(name).matches())
          names.add(name);
      }
    }
    documents = resources.get(Zone.WEB, "/psml/");
    assert documents != null;
    ff = documents.listFiles();
    if (documents.exists() && ff != null) {
      for (File f : ff) {
        String name = f.getName();
        if (f.isDirectory() && !f.isHidden() && VALID_TYPE.matcher(name).matches() && !names.contains(name))
          names.add(name);
      }
    }
    return names;
  }

}
