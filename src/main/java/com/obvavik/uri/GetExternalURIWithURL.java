/*
 * Finds the URI stored for a given URL and prints it to a member. The url parameter is normalised
 * the same way as in EditExternalURI, so it matches stored URLs. A malformed, unknown or
 * non-external URL gives an error. The returngroups parameter raises the required permission when
 * it is "all", and adds URL usage to the output unless it is "none".
 */
package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.CreateProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Retrieves an external uri.
 *
 * <pre>
 * /ps/uri/get-external-url?url=http://example.org
 * </pre>
 *
 * This requires the parameter <i>url</i>.
 *
 * The response is of the following form:
 *
 * <pre>
 * {@code
 *   <uri id="123" authenticated="false">
 *     <url>http://www.example.org/url/to/something</url>
 *     <last-modified date=""/>
 *     <url-type>png</url-type>
 *   </uri>
 * }
 * </pre>
 */
@Requires(member=true, parameters="url")
@Output(types = { OutputType.XML, OutputType.JSON })
@PublicAPI
public final class GetExternalURIWithURL implements Generator, SingleCheck {

  /**
   * This generator is meant to share URI's thus every member can retrieve any URI
   *
   * {@inheritDoc}
   */
  @Override
  @ContentPermission(ViewMemberCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Asking for usage across all groups requires CreateProjectCheck; every other request needs
    // only the member check.
    if ("all".equals(req.getParameter(StandardParameters.returngroups))) return new CreateProjectCheck();
    return new ViewMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {

    String urlString = req.getParameter(StandardParameters.url);
    URL url;
    try {
      // This uses the same normalisation as the edit path, so a URL written with different
      // encoding can still match the stored URI.
      url = RuleUtils.urlEncodeNormalize(urlString);
    } catch (MalformedURLException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL, "Invalid URL " + urlString + ": " + ex.getMessage());
      return;
    }

    // get URI by url
    URI uri = URIRule.getURIByURL(req.getDatabase(), url);

    if (uri == null) {
      // A URL with no stored URI is NOT_FOUND, not BAD_REQUEST.
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.URI_NOT_FOUND);
      return;
    }

    // A URI found by URL can still be non-external, and such a URI is refused.
    if (!uri.isExternal()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "URI is not external");
      return;
    }

    // Output the results
    Long memberid = req.getMember().getId();
    Database db = req.getDatabase();
    // The value defaults to "none". Any other value prints usage, with the flag true only for
    // "all", so "member" prints usage with false.
    String allgroups = req.getParameter(StandardParameters.returngroups, "none");
    UniversalPrinter out = res.getUniversalWriter();
    out.writeExternalURI(uri, false, null);
    if (!"none".equals(allgroups)) {
      out.writeURLUsage(uri, memberid, "all".equals(allgroups), db);
    }
    out.endObject();
    out.flush();
  }

}
