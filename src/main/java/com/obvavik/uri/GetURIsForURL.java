/*
 * Lists the URIs stored under the directory of a given URL for the request group, or under its
 * parent directory when siblings are requested. The target comes from the url parameter, replaced
 * by the request's own URI when there is one; the permission check and process apply that same
 * rule. process normalizes the URL and trims its path, then resolves host aliases. It queries one
 * page through DatabaseQuery and writes the results inside a "uris" object.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

@Requires(
    database=true,
    group=true
)
@Output(types={
  OutputType.XML, OutputType.JSON
})
public final class GetURIsForURL implements Generator, SingleCheck {

  // Default page size when the pagesize parameter is absent.
  private static final int MAX_NB_RESULTS = 200;

  public GetURIsForURL() {
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    String urlString = req.getParameter(StandardParameters.url);
    if (req.getURI() != null)
      urlString = URIRule.getURIString(req.getURI());


    // A missing URL, a malformed URL or an empty path gets NoCheck; process rejects each of these
    // cases as a bad request.
    if (urlString == null)
      return new NoCheck();

    try {
      URL url = RuleUtils.urlEncodeNormalize(urlString);
      String path = url.getPath();
      if (path == null || path.isEmpty()) return new NoCheck();
    } catch (MalformedURLException ex) {
      return new NoCheck();
    }

    // The view check is made against the original string, not the normalized URL.
    return new ViewURICheck(req.getGroup(), urlString);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String type = req.getParameter(StandardParameters.type,          "all");
    String relationship = req.getParameter(StandardParameters.relationship);
    String exclude = req.getParameter(StandardParameters.exclude);
    int page = (int) req.getParameter(StandardParameters.page,     1);
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, MAX_NB_RESULTS);
    String urlString = req.getParameter(StandardParameters.url);

    // Override with the URI of the request
    if (req.getURI() != null)
      urlString = URIRule.getURIString(req.getURI());

    if (urlString == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL, "URL not specified");
      return;
    }

    URL url;
    try {
      url = RuleUtils.urlEncodeNormalize(urlString);
    } catch (MalformedURLException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL,
          "Invalid URL " + urlString + ": " + ex.getMessage());
      return;
    }

    // Set the variables
    boolean siblings = "siblings".equals(relationship);
    // Type "folder" excludes files and "document" excludes folders; any other value, including the
    // default "all", keeps both.
    boolean includeFiles = !"folder".equals(type);
    boolean includeFolders = !"document".equals(type);

    String path = url.getPath();
    // Stripping one trailing slash makes "/a/b/" and "/a/b" give the same path; a bare "/" becomes
    // empty and is rejected below.
    path = path.replaceFirst("/$", "");
    if (path.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL, "Invalid URL " + urlString + ": No Path");
      return;
    }

    if (siblings) {
      // Drops the last path segment, so "/a/b/c.xml" becomes "/a/b" and the query lists the parent
      // directory's entries.
      path = path.replaceFirst("/[^/]+$", "");
    }

    // The host is passed through HostRule.resolveAlias before matching, so the query uses the
    // resolved host rather than the one in the URL.
    String url_host = HostRule.resolveAlias(req.getDatabase(), url.getHost());
    List<URI> uris = DatabaseQuery.getURIsBySchemeHostPortDirectoryType(req.getDatabase(),
        req.getGroup().getId(), url.getProtocol(), url_host, url.getPort(), path, includeFiles, includeFolders,
        relationship, exclude, page, pagesize, true);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("uris");
    // The query can return more rows than pagesize; then limitreached is flagged and the loop
    // stops at pagesize. For example, with pagesize 200 and 201 rows, the flag is set and at most
    // 200 are written.
    if (uris.size() > pagesize)
      out.field("limitreached", true);
    out.startCollection("uris",  OutputPrinter.CollectionOption.JSON_ONLY);
    for (int i = 0; i < uris.size() && i < pagesize; i++) {
      // Entries whose path ends with "/" are skipped, so a page can hold fewer than pagesize
      // items.
      if (uris.get(i).getPath().endsWith("/")) continue;
      out.writeURI(uris.get(i), true, req.getDatabase());
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }
}
