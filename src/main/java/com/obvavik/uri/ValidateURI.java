/*
 * Validates the request's URI with Schematron and writes the outcome as a single "validation" XML
 * element. Access needs both a member view check and a URI view check on the request's group.
 * Processing reads the optional schema parameter. With no parameter, or "default.sch", it
 * validates against the group's validation policy; otherwise it looks up the named schema file and
 * validates against that. The result's flags decide the status and error attributes, and
 * validation output is written inside the element.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.validation.SchematronValidationManager;
import com.obvavik.validation.ValidationResults;
import com.obvavik.validation.Validators;

import java.io.File;
import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

@PublicAPI
@Requires(database=true, member=true, group=true, uri=true)
public final class ValidateURI implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The URI view check for the request's group and URI is nested inside the member view check,
    // so both must pass.
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Member member = req.getMember();
    assert uri != null && group != null && member != null;

    XMLWriter xml = res.getXMLWriter();

    xml.openElement("validation", true);
    xml.attribute("uriid", Long.toString(uri.getId()));

    // The specified schema to validate against
    String name = req.getParameter(StandardParameters.schema);
    SchematronValidationManager validator = SchematronValidationManager.getInstance();
    ValidationResults results = null;
    // Use validation policy
    boolean defaultSchema = name == null || "default.sch".equals(name);
    // A missing parameter and an explicit "default.sch" take the same path, and both report the
    // schema as "default.sch".
    if (defaultSchema) {
      results = validator.getValidationResults(group, uri, member, db, null);
      name = "default.sch";
    } else {
      File schema = Validators.findSchema(group, uri, name);
      // If no schema file is found, the requested name is still reported, and validate receives a
      // null schema.
      if (schema != null) name = schema.getName();
      results = validator.validate(group, uri, schema, member, db,  null);
    }

    // Write the results to XML
    if (name != null) xml.attribute("schema", name);
    // If results is null or no flag below holds, the element carries only uriid and schema, with
    // no status.
    if (results != null) {
      // A validated result is checked first, so it is never reported as not-found or error.
      if (results.wasValidated()) {
        xml.attribute("status", results.isValid()? "pass" : "fail");
        xml.writeXML(results.getSVRLResults());
      } else if (results.wasSchemaNotFound()) {
        xml.attribute("status", "not-found");
        xml.attribute("error", results.getErrorMessage());
      } else if (results.hasError()) {
        xml.attribute("status", "error");
        xml.attribute("error", results.getErrorMessage());
      }
    }

    // The element is closed on every path, whatever status was written.
    xml.closeElement();
  }

}
