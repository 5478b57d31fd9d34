package com.obvavik.developer.config;

import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.UniversalPrinter.FileFields;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateFiles.Zone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * This class represents a bundle of configuration files for the conversion of
 * a non-PSML document into PSML.
 *
 * <p>The files that this bundle includes are:<ul>
 *   <li>a template document (optional)</li>
 *   <li>an editor config file (optional)</li>
 *   <li>one or more schematron validation files (optional)</li>
 *   <li>a default schematron validation file (optional)</li>
 * </ul></p>
 *
 *
 */
@SuppressWarnings({"RedundantIfStatement"})
public final class DocConfigBundle extends BundleBase implements Bundle {

  /**
   * Pattern used to check if the document type name is valid.
   */
  private static final Pattern VALID_TYPE = Pattern.compile("[a-z]+");

  /**
   * Common file fields for files listed in bundles.
   */
  private static final FileFields ROLES = (out, f, location) -> {
    // A file is labelled by its exact name first, then by extension; unmatched files get no role
    // field.
    String name = f.getName();
    String role = null;
    if ("media-template.psml".equals(name)) {
      role = "Media Template";
    }
    // This chain is separate from the check above, so the media template keeps its role because
    // none of these branches match its name.
    if ("document-template.psml".equals(name)) {
      role = "Document Template";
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
      // Takes the first folder after the template zone root, e.g.
      // "<zone>/acme/document/docx/x.sch" gives "acme".
      out.field("definedby", location.substring(Zone.TEMPLATE.folder().length()+1).split("/")[0]);
    }
  };

  public DocConfigBundle(String name) {
    super(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void load(Template template, File webapp) {
    TemplateFiles resources = new TemplateFiles(template, webapp);
    // The bundle name is joined into the path here, which is why Bundles rejects names holding
    // separators or dot folders.
    File dir = resources.get(Zone.TEMPLATE, "/document/"+name()+"/");
    assert dir != null;
    File t = resources.get(Zone.TEMPLATE, "/document/"+name()+"/media-template.psml");
    assert t != null;
    // Falls back to the older template file name only when the media template is missing; if
    // neither exists the media template file is still added.
    if (!t.exists()) {
      File old = resources.get(Zone.TEMPLATE, "/document/"+name()+"/document-template.psml");
      assert old != null;
      if (old.exists())
        t = old;
    }
    File e = resources.get(Zone.TEMPLATE, "/document/"+name()+"/editor-config.xml");
    // default.sch is left out here so that it is always added once, after the other schemas.
    File[] schemas = dir.listFiles((folder, name) -> name.endsWith(".sch") && !name.equals("default.sch"));
    // The "psml" bundle lists only schemas, without a template or editor config.
    if (!"psml".equals(name())) {
      add(t);
      add(e);
    }
    // listFiles returns null when the folder is missing or unreadable.
    if (schemas != null) {
      for (File v : schemas) {
        add(v);
      }
    }
    add(resources.get(Zone.TEMPLATE, "/document/"+name()+"/default.sch"));
    if ("docx".equals(name())) {
      add(resources.get(Zone.TEMPLATE, "/document/docx/word-import-config.xml"));
      add(resources.get(Zone.TEMPLATE, "/document/docx/psml-split-config.xml"));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("bundle");
    xml.attribute("name", name());
    xml.attribute("type", "document");
    for (File f : files()) {
      // Each file is printed on its own and inserted as raw XML inside the bundle element.
      try (UniversalPrinter p = UniversalPrinter.newWriter(OutputType.XML)) {
        p.writeFile(f, 0, false, ROLES);
        xml.writeXML(p.toString());
      }
    }
    xml.closeElement();
  }


  /**
   * Return the bundle that is related to the specified location if it is valid.
   * <p>If the bundle is not valid, return <code>null</code>.
   *
   * @param location  The relative path of a file within the WEB-INF folder;
   *                  must not be <code>null</code>.
   *
   * @return the bundle if the location of a file in the bundle, a <code>null</code> if no such bundle exists.
   */
  public static @Nullable DocConfigBundle forLocation(String location) {
    Template kit = TemplateFactory.forLocation(location);
    if (kit == null) return null;
    String prefix = Zone.TEMPLATE.folder(kit);
    // The prefix is cut off so the remaining path starts with "/document/".
    if (location.startsWith(prefix))
      return forTemplateLocation(location.substring(prefix.length()));
    return null;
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
    File documents = resources.get(Zone.TEMPLATE, "/document/");
    assert documents != null;
    File[] ff = documents.listFiles();
    // Only lowercase letter-only folder names count as document types.
    if (documents.exists() && ff != null) {
      for (File f : ff) {
        String name = f.getName();
        if (f.isDirectory() && !f.isHidden() && VALID_TYPE.matcher(name).matches()) {
          names.add(name);
        }
      }
    }
    return names;
  }

  /**
   * Return the bundle that is related to the specified location if it is a valid location
   * <p>If the bundle is not valid, return <code>null</code>.
   *
   * @param location  The relative path of a file within the template kit folder; must not be <code>null</code>.
   *
   * @return the bundle if the location of a file in the bundle, a <code>null</code> if no such bundle exists.
   */
  private static @Nullable DocConfigBundle forTemplateLocation(String location) {
    // Only one folder level is captured, e.g. "/document/docx/x.sch" gives "docx".
    Pattern pattern = Pattern.compile("/document/(\\w+)/.*");
    Matcher m = pattern.matcher(location);
    if (m.matches())
      return new DocConfigBundle(m.group(1));
    return null;
  }

}
