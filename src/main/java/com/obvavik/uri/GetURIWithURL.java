/*
 * Looks up a stored URI by its URL and writes it out, optionally with sharing details for the
 * requesting member. The permission check, the ETag and the response each normalize the url
 * parameter with RuleUtils.urlEncodeNormalize and resolve it through URIRule.getURIByURL, so all
 * three refer to the same record. When the URL is malformed or unknown, the permission check falls
 * back to NoCheck and the ETag to null. process then reports the error.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

@Requires(
    database=true,
    parameters="url"
)
@Output(types={
  OutputType.XML, OutputType.JSON
})
public final class GetURIWithURL implements Generator, SingleCheck, Cacheable {

  public GetURIWithURL() {
  }

  // A signed-in member gets the URI view check wrapped in a member check; otherwise the view is
  // checked against the request group. A malformed URL is swallowed here so that process can
  // answer it as a bad request.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    String url = req.getParameter(StandardParameters.url);
    try {
      URI uri = URIRule.getURIByURL(req.getDatabase(), RuleUtils.urlEncodeNormalize(url));
      if (uri != null) {
        if (req.getMember() != null)
          return new ViewMemberCheck(req.getMember(), new ViewURICheck(uri));
        else
          return new ViewURICheck(req.getGroup(), uri);
      }
    } catch (MalformedURLException ex) {
    }

    // Reached for malformed URLs and for URLs with no stored URI; process then answers with
    // BAD_REQUEST or NOT_FOUND respectively.
    return new NoCheck();
  }

  // Hashes the URI's last-modified time with MD5; for example, a modification time of 1000 epoch
  // milliseconds yields the MD5 of "1000". Returns null when the URL is malformed, the URI is
  // unknown, it has no modification date, or sharing is requested. The sharing output also depends
  // on the requesting member, which the hash does not cover.
  @Override
  public String getETag(GeneratorRequest req) throws DatabaseException {
    String url = req.getParameter(StandardParameters.url);
    try {
      URI uri = URIRule.getURIByURL(req.getDatabase(), RuleUtils.urlEncodeNormalize(url));
      if (uri == null)
        return null;

      Date modified = uri.getLastModified();
      boolean sharing = req.getParameter(StandardParameters.sharing,  false);

      return (modified == null || sharing) ? null : MD5.hash(Long.toString(modified.getTime()));
    } catch (MalformedURLException ex) {
      return null;
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String urlString = req.getParameter(StandardParameters.url);
    boolean sharing = req.getParameter(StandardParameters.sharing,  false);

    URL url;
    try {
      url = RuleUtils.urlEncodeNormalize(urlString);
    } catch (MalformedURLException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL,
          "Invalid URL " + urlString + ": " + ex.getMessage());
      return;
    }

    URI uri = URIRule.getURIByURL(req.getDatabase(), url);
    UniversalPrinter out = res.getUniversalWriter();

    if (uri == null) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.URI_NOT_FOUND);
    } else {
      // The object left open by writeExternalURI is closed by endObject below, so any sharing
      // details are written inside it.
      out.writeExternalURI(uri, false, null);
      // Sharing details are added only for a signed-in member who asked for them with the sharing
      // parameter.
      if (req.getMember() != null && sharing)
        addSharing(req.getDatabase(), uri, req.getMember(), out);
      out.endObject();
      out.flush();
    }
  }

  /**
   * Add sharing details for the URI
   */
  private void addSharing(Database db, URI uri, Member member, UniversalPrinter out) {
    // Loads the member's user details, but writes sharing details only for URIs that are not
    // external; for external URIs nothing is added.
    UserDetailsManager manager = new UserDetailsManager();
    UserDetails userdetails = manager.get(db, member.getId());
    if (!uri.isExternal())
      out.writeURISharingDetails(uri.getId(), userdetails, db);
  }

}
