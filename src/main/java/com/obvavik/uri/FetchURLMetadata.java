/*
 * Returns the metadata of an arbitrary HTTP or HTTPS URL to an authenticated user. It checks the
 * url and method parameters and rejects bad ones with BAD_REQUEST. It then passes the URL, the
 * reload flag and the request database to FetchExternalURIMetadata and prints the result as XML or
 * JSON.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

/**
 * Retrieves the metadata of any URL, sharing the cache of {@link FetchExternalURIMetadata}.
 *
 * <pre>
 *   /ps/url/fetch-metadata?url={url}&amp;reload=false&amp;method={GET|HEAD}
 * </pre>
 */
@Requires(database=true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class FetchURLMetadata implements Generator, SingleCheck {

  /**
   * Requires authentication but no specific test for membership or URI is required.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String url = req.getParameter(StandardParameters.url);
    if (url == null || !url.matches("(?i)^https?://.+")) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Parameter url must be an HTTP or HTTPS URL");
      return;
    }
    // Only the exact lowercase "true" forces a reload; "TRUE" or a missing value does not.
    boolean reload = "true".equals(req.getParameter(StandardParameters.reload));
    // The method defaults to GET and is upper-cased, so "head" is accepted as HEAD.
    String method = req.getParameter(StandardParameters.method, "GET").toUpperCase();
    if (!"GET".equals(method) && !"HEAD".equals(method)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Method not allowed");
      return;
    }
    var metadata = new FetchExternalURIMetadata().getMetadata(url, reload, method, req.getDatabase());
    metadata.guessUrlType();
    UniversalPrinter out = res.getUniversalWriter();
    metadata.print(out);
    out.flush();
  }

}
