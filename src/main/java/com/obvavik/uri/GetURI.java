package com.obvavik.uri;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Date;

/**
 * Retrieves information about an external/reference URI.
 *
 * <pre>
 * /ps/uri/get?id=123
 * </pre>
 *
 * The response is of the following form:
 *
 * <pre>
 * {@code
 *   <uri id="123" authenticated="false">
 *     <url>http://www.example.org/</url>
 *     <file-size bytes="24000" />
 *     <last-modified date="2010-10-05 " time="1286254052292" />
 *     <title>Example Page</title>
 *     <description>Description for the example page</description>
 *   </uri>
 * }
 * </pre>
 */
@Requires(database=true, uri=true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class GetURI implements Generator, SingleCheck, Cacheable {

  /**
   * A member may only view the URI if they are allowed to view it; without a member,
   * the group must be entitled to the URI.
   *
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // With a member, the member's view rights apply; without one, the request group must be
    // allowed to see the URI.
    if (req.getMember() != null) {
      return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getURI()));
    } else {
      return new ViewURICheck(req.getGroup(), req.getURI());
    }
  }

  @Override
  public String getETag(GeneratorRequest req) {
    Date modified = req.getURI().getLastModified();
    boolean sharing = req.getParameter(StandardParameters.sharing, false);
    // The ETag is based only on the last modified time; sharing output depends on the member, so
    // it gets no ETag and is not cached.
    return (modified != null && !sharing) ? MD5.hash(Long.toString(modified.getTime())) : null;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    boolean sharing = req.getParameter(StandardParameters.sharing, false);

    // Output
    UniversalPrinter out = res.getUniversalWriter();
    URI uri = req.getURI();
    out.writeExternalURI(uri, false, req.getDatabase());
    // Sharing details need a member and are asked for only with sharing=true.
    if (req.getMember() != null && sharing) {
      addSharing(req.getDatabase(), uri, req.getMember(), out);
    }
    out.endObject();
    out.flush();
  }

  /**
   * Adds the sharing details.
   *
   * @param db Connection to the database used to query the sharing details
   * @param uri The URI
   * @param member The member
   * @param out the printer to add the info
   */
  private void addSharing(Database db, URI uri, Member member, UniversalPrinter out) {
    UserDetailsManager manager = new UserDetailsManager();
    UserDetails userdetails = manager.get(db, member.getId());
    // Sharing details are written only for URIs that are not external.
    if (!uri.isExternal()) {
      out.writeURISharingDetails(uri.getId(), userdetails, db);
    }
  }

}
