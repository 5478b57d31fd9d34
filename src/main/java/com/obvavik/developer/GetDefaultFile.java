/*
 * Returns the description of one file from the default template, as XML or JSON. Only locations
 * that resolve to the default template pass the permission check, and then developer rights are
 * required. The location is resolved against the web application folder and written with an
 * editable field set to false for every file.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Locations;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;

/**
 * Returns the contents of a single default file.
 */
@Requires(database=true, parameters="location")
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetDefaultFile implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Template template = TemplateFactory.forLocation(req.getParameter(StandardParameters.location));
    if (template == null)
      return new ForbiddenCheck();
    // Allow access to default template if developing
    if (!template.isDefault())
      return new ForbiddenCheck();
    return new DevelopCheck();
  }

  // Adds editable=false to each file entry the printer writes.
  private static final UniversalPrinter.FileFields EDITABLE = (out,file,location) -> out.field("editable", false);

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String location = req.getParameter(StandardParameters.location);
    assert location != null;

    File webapp =  new File(Settings.getContextPath());
    File file = Locations.toFile(webapp, location);
    UniversalPrinter out = res.getUniversalWriter();
    // isFile is false for a folder or for a path that does not exist.
    out.writeFile(file, 1, file.isFile(), EDITABLE);
    out.flush();
  }

}
