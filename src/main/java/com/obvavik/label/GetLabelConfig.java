package com.obvavik.label;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.UnforeseenException;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.xml.sax.SAXException;

/**
 * Retrieves the label configuration for a group.
 *
 * <p>This generator writes the label configuration for the template of the group on the response.
 *
 * URL parameters
 * <ul>
 *  <li>group: required. The group's name to get the labels for.</li>
 *
 *  <li>types: optional. A comma-separated list of label types to include. If a type is invalid, this method
 *  returns a "Bad Request" code.</li>
 *
 *  <li>uri: optional. There are three use cases:
 *  <ul>
 *    <li>If the uri parameter is missing, the URI specified in the request is used. The permission checks
 *    apply to this URI and it *may* be used to load the labels of its PSML document config.</li>
 *    <li>If uri is 'none', this method does not use a URI to load labels.</li>
 *    <li>If uri is a valid Id for a URI, this URI is used instead of the one in the request. The permission checks
 *    apply as usual and this URI *may* be used to load the labels of its PSML document config.</li>
 *  </ul>
 *  </li>
 * </ul>
 *
 * @see LabelConfig
 */
@Requires(group=true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final class GetLabelConfig implements Generator, SingleCheck {

  /**
   * Checks a user has the view permission on the URI if any, otherwise on the group.
   *
   * @param req The generator request
   * @return the permission check to do
   */
  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The URI chosen here must match the one process() picks, so the check covers the URI whose
    // labels may be loaded.
    Group group = req.getGroup();
    assert group != null;
    // We have a URI Parameter -> check it has permission for this
    String uriid = req.getParameter(StandardParameters.uri);
    URI uri = null;
    if (uriid == null) {
      uri = req.getURI();
    } else if (!"none".equals(uriid)) {
      try {
        // A uri value that is not a number makes Long.parseLong throw NumberFormatException, which
        // is not caught here.
        uri = DatabaseQuery.getURIById(req.getDatabase(), Long.parseLong(uriid));
      } catch (DatabaseException ex) {
        req.getLogger(this).debug("Failed to load URI with ID {}: {}", uriid, ex.getMessage());
        // A URI id that fails to load denies access outright rather than falling back to the group
        // check.
        return new ForbiddenCheck();
      }
    }
    // A URI check takes precedence over the group check; "none" or a request without a URI falls
    // back to the group.
    if (uri != null)
      return new ViewURICheck(group, uri);
    return new ViewGroupCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    assert group != null;

    // Get the template from the group
    String template = GroupRule.getTemplate(group);

    // Get the requested labels
    String types = req.getParameter(StandardParameters.types);
    // Null means no type filter, so the printer receives null rather than an empty set.
    Collection<LabelType> labelTypes = null;
    if (types != null) {
      labelTypes = new HashSet<>();
      for (String t : types.split(",")) {
        try {
          // Parameter keys are lower case with hyphens, so "document-status" maps to the constant
          // DOCUMENT_STATUS.
          LabelType lt = LabelType.valueOf(t.toUpperCase().replace('-', '_'));
          labelTypes.add(lt);
        } catch (IllegalArgumentException ex) {
          // One unknown type rejects the whole request; nothing is printed.
          res.setError(GeneratorStatus.BAD_REQUEST, "Invalid label type " + t);
          return;
        }
      }
    }

    // Do we include other label configs?
    boolean loadconfigs = "true".equals(req.getParameter(StandardParameters.loadconfigs));
    
    // This resolution mirrors getPermissionCheck, but a database failure here is unexpected
    // because the permission step already loaded the same URI.
    String uriid = req.getParameter(StandardParameters.uri);
    boolean noUris = "none".equals(uriid);
    URI uri = null;
    if (uriid == null) {
      uri = req.getURI();
    } else if (!noUris) {
      try {
        uri = DatabaseQuery.getURIById(req.getDatabase(), Long.parseLong(uriid));
      } catch (DatabaseException ex) {
        throw new UnforeseenException(ex);
      }
    }

    // The template config is the base; a document config may only replace it, never remove it.
    try {
      // Load the label config for the template
      LabelConfig config = LabelConfigManager.getLabelConfig(template);

      // Only a PSML document with a document type may override the labels
      // with its document config
      if (URIRule.isPSML(uri)) {
        String documenttype = URIRule.getStyleConfig(uri);
        if (documenttype != null) {
          try {
            // Load labeling config overrides
            LabelConfig modified = PSMLFiles.findLabelingConfig(template, documenttype, config);
            // A null result means the document type has no labeling override, so the template
            // config stays.
            if (modified != null) config = modified;
          } catch (FoundationException ex) {
            res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load labels from PSML document config: " + ex.getMessage());
            return;
          }
        }
      }

      // Write it to the response
      UniversalPrinter out = res.getUniversalWriter();
      // The labelTypes value is null when every type should be printed.
      config.print(out, labelTypes);
      out.flush();
    } catch (SAXException ex) {
      throw new IOException(ex);
    }
  }

}
