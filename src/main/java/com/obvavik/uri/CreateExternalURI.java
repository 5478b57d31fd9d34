/*
 * Creates an external URL record from request parameters, or reuses an existing one.
 * getPermissionCheck forbids URLs that URIRule does not judge external after encoding
 * normalization, and otherwise requires the member to pass AddURLsCheck. process validates labels,
 * size and document type, and works out whether the member may edit all URLs. It then hands the
 * details to DefaultURLCreator. After committing, it notifies the changes manager and responds
 * CREATED, with flags telling whether an existing URI was reused or unarchived.
 */
package com.obvavik.uri;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddURLsCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.ForbiddenCheck;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.url.DefaultURLCreator;
import com.obvavik.url.URLException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Requires(database=true, member=true, parameters="url")
@Output(types = {OutputType.XML, OutputType.JSON})
public final class CreateExternalURI implements Generator, SingleCheck {

  /**
   * Logger for logging to.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateExternalURI.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    String url = req.getParameter(StandardParameters.url);
    assert url != null;
    try {
      // ensure URL is properly encoded
      if (!URIRule.isExternal(RuleUtils.urlEncodeNormalize(url), req.getDatabase()))
        return new ForbiddenCheck();
    } catch (MalformedURLException ex) {
      // URL is validated when created, only check the member
      return new ViewMemberCheck(req.getMember(), new AddURLsCheck());
    }
    // A well-formed external URL and a malformed one both end at the same member check; only a
    // well-formed non-external URL is forbidden.
    return new ViewMemberCheck(req.getMember(), new AddURLsCheck());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Member member = req.getMember();

    // Get parameters
    String urlString = req.getParameter(StandardParameters.url);
    // These optional parameters are read so that blank values count as absent for the null checks
    // below.
    String title     = req.getNonEmptyParameter(StandardParameters.title);
    String type      = req.getNonEmptyParameter(StandardParameters.type);
    String description   = req.getNonEmptyParameter(StandardParameters.description);
    String sizeString    = req.getNonEmptyParameter(StandardParameters.size);
    String mediatype     = req.getNonEmptyParameter(StandardParameters.mediatype);
    String labels        = req.getNonEmptyParameter(StandardParameters.labels);
    // The response is passed in so checkLabels can report the problem itself; a false result
    // simply ends processing.
    if (!URIUtils.checkLabels(res, labels)) return;

    assert urlString != null && member != null;

    // -1 stands for "no size given". A supplied value must parse to a non-negative long: "abc"
    // fails parsing and "-5" parses as negative, so both give INVALID_SIZE, while "0" is accepted.
    long size = -1;
    if (sizeString != null) {
      try {
        size = Long.parseLong(sizeString);
      } catch (NumberFormatException ex) {
        size = -1;
      }
      if (size < 0) {
        LOGGER.error("Invalid size for URL: {}", sizeString);
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_SIZE);
        return;
      }
    }

    // The document type is only validated when one was supplied.
    if (type != null && !URIRule.isValidDocumentType(type)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The URL type is not valid");
      return;
    }

    Database db = req.getDatabase();

    // Get user details to decide if the user can edit all URLs on the server
    Member author = req.getMember();
    Permissions perm = new Permissions();
    UserDetails userdetails = new UserDetailsManager().get(db, member.getId(), false);
    // uriOwner is true when the member passes EditAllURLsCheck; the creator receives it together
    // with the author.
    boolean uriOwner = PermissionManager.check(author.getId(), userdetails, db, perm, new EditAllURLsCheck());

    // finally create the URI
    DefaultURLCreator creator = new DefaultURLCreator(author, uriOwner);
    // Labels are split on commas, e.g. "a,b" becomes ["a", "b"]; absent labels are passed as null.
    creator.setDetails(title, description, type, mediatype, size, labels == null? null : labels.split(","));

    URI uri;
    try {
      uri = creator.create(urlString, db, false);
    } catch (URLException ex) {
      // A URLException without an error ID is treated as a server fault; one with an ID is a bad
      // request carrying both the ID and the message.
      if (ex.getError() == null) {
        res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
      } else {
        res.setError(GeneratorStatus.BAD_REQUEST, ex.getError(), ex.getMessage());
      }
      return;
    }

    // release db resources
    req.getTransaction().commitAndStart();
    // This is called after the commit, so the recorded change refers to a URI that is already
    // persisted.
    ChangesManager.getInstance().createURI(db, uri, Collections.emptyList());

    // CREATED is returned even when an existing URI was reused or unarchived; the "existing" and
    // "unarchived" fields below tell these cases apart.
    res.setStatus(GeneratorStatus.CREATED);

    // start writing output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("uri-creation");
    if (creator.wasExistingURI()) {
      out.field("existing", true);
    }
    if (creator.wasUnarchived()) {
      out.field("unarchived", true);
    }
    out.writeExternalURI(uri);
    out.endObject();
    out.flush();
  }
}
