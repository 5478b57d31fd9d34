package com.obvavik.member;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Output;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.util.ImageThumbnail;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Provides a basic service to store generic per-member XML or JSON data.
 */
@Output(types={OutputType.XML, OutputType.JSON, OutputType.IMAGE})
@PublicAPI(PublicAPI.Support.UNSUPPORTED)
public final class MemberDataServlet extends HttpServlet {

  /**
   * For logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MemberDataServlet.class);

  /**
   * SVUID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Request URI regex pattern.
   */
  private final static Pattern PATH_PATTERN = Pattern.compile("^/(\\d{1,19})/data/(.*)$");

  /**
   * Filename regex pattern.
   */
  private final static Pattern FILENAME_PATTERN = Pattern.compile("^([a-z0-9\\-_]+)\\.([a-z0-9]+)$");

  /**
   * Valid mediatypes regex pattern.
   */
  private final static Pattern VALID_TEXT_MEDIA_TYPE = Pattern.compile("^application/(.*\\+)?(xml|json)$");

  /**
   * Size of requested thumbnail.
   */
  private static final int THUMBNAIL_SIDE_SIZE = 512;

  /**
   * Maximum stored length for text XML or JSON data.
   */
  private static final int MAX_TEXT_LENGTH  = 100_000;

  /**
   * Maximum length for uploaded images.
   */
  private static final int MAX_IMAGE_LENGTH = 10_000_000;

  /**
   * Maximum number of XLink member data items per user.
   */
  private static final int MAX_DATA_ALLOWED = 16;

  @Override
  public String getServletInfo() {
    return "Handles member personal data.";
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    process(req, res);
  }

  @Override
  public void doPut(HttpServletRequest req, HttpServletResponse res) {
    process(req, res);
  }

  @Override
  public void doDelete(HttpServletRequest req, HttpServletResponse res) {
    process(req, res);
  }

  private void process(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();
    long start = System.currentTimeMillis();

    MemberDataRequest request = toRequest(req, res);

    if (request == null)
      return;

    // The CSRF check runs after path parsing, so malformed paths get 404 before a missing token
    // gets 419, and it applies to GET as well as PUT and DELETE.
    if (!CSRF.validateAntiCSRFToken(req)) {
      wr.sendError(419, "Missing correct CSRF token");
      return;
    }

    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      // make sure I can access the member data
      Member member = request.getMember(req, res, db);
      // getMember has already sent the 404, 401, 403 or 502 response, so returning here is enough.
      if (member == null) return;

      // Find existing data with that name
      List<XLink> memberDataList = DatabaseQuery.getXLinkMemberDataByTypeList(
          db, member.getId(), request.name);
      // Only the first XLink found for a name is served or updated; any further ones are deleted
      // below, so each name keeps at most one record.
      XLink memberData = !memberDataList.isEmpty() ? memberDataList.get(0) : null;

      // These deletions run before any transaction is begun, so they happen even on GET and are
      // not undone when a later PUT step aborts.
      if (memberDataList.size() > 1) {
        // Remove all but the first member data
        for (int i = 1; i < memberDataList.size(); i++) {
          XLink xl = memberDataList.get(i);
          for (Content c : xl.getContentsCol()) {
            c.delete(db);
          }
          xl.delete(db);
        }
      }

      String method = req.getMethod();

      // Process according to HTTP method
      if ("GET".equals(method)) {

        if (memberData == null) {
          wr.sendError(HttpServletResponse.SC_NOT_FOUND, MemberErrorID.NO_MEMBER_DATA_FOUND);
          return;
        }

        output(memberData, req, res);

      } else if ("PUT".equals(method)) {

        String mediatype = request.getMediaType(req);
        String title = req.getParameter("title");

        if (!isSupportedMediatype(mediatype)) {
          wr.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
              MemberErrorID.MEMBER_DATA_UNSUPPORTED_MEDIA_TYPE);
          return;
        }

        if (!checkPreconditions(req, memberData)) {
          wr.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,
              MemberErrorID.MEMBER_DATA_PRECONDITION_FAILED);
          return;
        }

        tr.begin();
        // Not existing yet
        if (memberData == null) {
          // Verify quota
          Long currentCount = DatabaseQuery.getXLinkMemberDataCount(db, member.getId());
          // The quota is only checked when a new name is created; updating an existing name never
          // counts against the limit of 16.
          if (currentCount >= MAX_DATA_ALLOWED) {
            wr.sendError(HttpServletResponse.SC_BAD_REQUEST,
                MemberErrorID.MEMBER_DATA_QUOTA_REACHED);
            // Returns after tr.begin() without commit or abort; closing the database rolls the
            // transaction back.
            return;
          }
          // Create the member data XLink
          memberData = XLink.create(db);
          memberData.setDate(new Date());
          memberData.setAccepted(Boolean.TRUE);
          memberData.setModeratorOnly(Boolean.FALSE);
          memberData.setContentRole("member-data");
          memberData.setMember(member);
          memberData.setType(request.name);
          if (title != null) {
            memberData.setContentTitle(title);
          }
          // Add data
          Content data = Content.create(db);
          // setContentData sends its own error response, so only the transaction needs aborting
          // here.
          if (!setContentData(data, mediatype, req, res, request.extension)) {
            tr.abort();
            return;
          }
          memberData.addContents(data);
          data.insert(db);
          // The XLink must be inserted after its content and its returned instance kept, since
          // output uses it to build the ETag.
          memberData = memberData.insert(db);
        } else {
          // The modified date feeds both lastModified and the ETag, so every update changes the
          // ETag and Last-Modified.
          memberData.setModifiedDate(new Date());
          // update
          Collection<Content> contents = memberData.getContentsCol();
          if (contents.isEmpty()) {
            Content data = Content.create(db);
            if (!setContentData(data, mediatype, req, res, request.extension)) {
              tr.abort();
              return;
            }
            data.insert(db);
            memberData.addContents(data);

          } else if (!setContentData(contents.iterator().next(), mediatype, req, res, request.extension)) {
            tr.abort();
            return;
          }
        }
        // Clear cached profile picture if necessary
        if (request.isPublicProfile()) {
          // The picture cache is cleared before commit, so a reader could briefly re-cache the old
          // picture.
          ProfilePictureServlet.clearCache(member.getId());
        }

        tr.commit();
        output(memberData, req, res);

      } else if ("DELETE".equals(method)) {

        if (memberData == null) {
          WebRequest.sendError(req, res, 404, MemberErrorID.NO_MEMBER_DATA_FOUND);
          return;
        }

        if (!checkPreconditions(req, memberData)) {
          WebRequest.sendError(req, res, 412, MemberErrorID.MEMBER_DATA_PRECONDITION_FAILED);
          return;
        }

        tr.begin();
        memberData.delete(db);
        // Clear cached profile picture if necessary
        if (request.isPublicProfile()) {
          ProfilePictureServlet.clearCache(member.getId());
        }
        tr.commit();
        res.setStatus(204); // No content
      }

      // Logged as 200 whatever status was actually sent, including 404, 412 and 204.
      WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "member-data", start, AccessEvent.Permission.MEMBER);

    } catch (DatabaseException ex) {
      LOGGER.error("Unable to query DB for data member XLink", ex);
      WebRequest.sendError(req, res, 502, FrameworkErrorID.DATABASE_ERROR);
      WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_GATEWAY, "member-data", start, AccessEvent.Permission.MEMBER);
    }
  }

  /**
   * Verifies that the preconditions regarding If-Match, If-None-Match or If-Unmodified-Since headers are valid.
   *
   * @param req        The request.
   * @param memberData The current data object.
   * @return {@code false} if the test failed and {@code true} otherwise.
   */
  private boolean checkPreconditions(HttpServletRequest req, @Nullable XLink memberData) {

    String ifMatch = req.getHeader("If-Match");
    // no other headers should be processed when we have "if-match"
    if (ifMatch != null) return checkIfMatch(ifMatch.replaceFirst("W/", ""), memberData);

    String ifNoneMatch = req.getHeader("If-None-Match");
    // On PUT this lets "If-None-Match: *" create data only when no record with that name exists
    // yet.
    if (ifNoneMatch != null) return checkIfNoneMatch(ifNoneMatch.replaceFirst("W/", ""), memberData);

    long ifUnmodifiedSince = req.getDateHeader("If-Unmodified-Since");
    // getDateHeader returns -1 when the header is absent, so only a positive date triggers the
    // check.
    if (ifUnmodifiedSince > 0L) return checkIfUnmodifiedSince(ifUnmodifiedSince, memberData);

    return true;
  }

  /**
   * Return whether the specified If-Match condition (passed in
   * an If-Match header) is satisfied.
   *
   * @param ifMatch the value of the If-Match header (without potential weakness)
   * @param memberData  the target object
   */
  private boolean checkIfMatch(String ifMatch, @Nullable XLink memberData) {
    // "*" matches any existing record and fails when none exists; a list of several tags is
    // compared as one string and so never matches.
    if ("*".equals(ifMatch))
      return memberData != null;
    String etag = etag(memberData);
    // With no record, etag is null, so any specific tag fails the precondition.
    return ifMatch.equals(etag);
  }

  /**
   * Return whether the specified If-None-Match condition (passed in an
   * If-None-Match header) is satisfied.
   *
   * @param ifNoneMatch the value of the If-None-Match header (without potential weakness)
   * @param memberData  the target object
   */
  private boolean checkIfNoneMatch(String ifNoneMatch, @Nullable XLink memberData) {
    if ("*".equals(ifNoneMatch))
      return memberData == null;
    String etag = etag(memberData);
    // With no record, any specific tag passes, since nothing can equal it.
    return !ifNoneMatch.equals(etag);
  }

  /**
   * Return whether the specified If-Unmodified-Since condition (passed in an
   * If-Unmodified-Since header) is satisfied.
   *
   * @param ifUnmodifiedSince the value of the If-Unmodified-Since header
   * @param memberData  the target object
   */
  private boolean checkIfUnmodifiedSince(long ifUnmodifiedSince, @Nullable XLink memberData) {
    // HTTP dates have one-second precision, so the stored time is truncated before comparing; for
    // example 12:00:05.800 becomes 12:00:05 and passes a header of 12:00:05.
    long lastModified = memberData != null ? roundTime(lastModified(memberData)) : 0L;
    return ifUnmodifiedSince >= lastModified;
  }

  /**
   * Return the 'last modified' value (modifiedDate or date).
   *
   * @param memberData  the member data to check
   *
   * @return the last modified date as timestamp
   */
  private static long lastModified(XLink memberData) {
    Date date = memberData.getModifiedDate();
    if (date == null) date = memberData.getDate();
    // The creation date is assumed to be always set, since a null here would throw.
    return date.getTime();
  }

  /**
   * Computes the ETag value based on the type of data and its last modification timestamp.
   *
   * @param memberData  the member data to check
   *
   * @return the etag
   */
  private static @Nullable String etag(@Nullable XLink memberData) {
    if (memberData == null) return null;
    // getId() is a Long, so the ID and 47 are added as numbers before the concatenation (an ID of
    // 5 gives "52..."). Changing the ID, type or timestamp changes the tag.
    String etag = MD5.hash(memberData.getId() + 47 + memberData.getType() + "/" + lastModified(memberData));
    // Only the first 8 hex characters are kept, and the tag is quoted as HTTP requires.
    return '\"' + etag.substring(0,8) + '\"';
  }

  /**
   * An helper class to parse the request parameters.
   */
  private static class MemberDataRequest {

    public final Long    memberId;
    public final String  name;
    public final String  extension;

    MemberDataRequest(Long memberId, String name, String extension) {
      this.memberId  = memberId;
      this.name      = name;
      this.extension = extension;
    }

    boolean isPublicProfile() {
      return "public-picture".equals(this.name);
    }

    /**
     * Retrieves the member from the database and check permissions.
     *
     * @param req The request.
     * @param res The response.
     * @return The member or <code>null</code> if not found or not authorised.
     */
    @Nullable Member getMember(HttpServletRequest req, HttpServletResponse res, Database db) {
      try {
        Member m = DatabaseQuery.getMemberById(db, this.memberId);
        if (m == null) {
          WebRequest.sendError(req, res, 404, MemberErrorID.MEMBER_NOT_FOUND);
          return null;
        }
        Permissions perm = new Permissions();
        // Names starting with "public-" may be read by anyone, but writes and deletes still need
        // permission to view the member.
        boolean isPublicRead = isPublic(this.name) && "GET".equals(req.getMethod());
        PermissionCheck check = isPublicRead ? new NoCheck() : new ViewMemberCheck(m);
        if (PermissionManager.check(req, db, perm, check)) {
          return m;
        } else {
          // Distinguishes 401 for anonymous callers from 403 for logged-in callers lacking
          // permission.
          if (perm.isLoggedIn()) {
            WebRequest.sendError(req, res, HttpServletResponse.SC_FORBIDDEN,
                FrameworkErrorID.FAILED_PERMISSION_CHECK, "Access forbidden");
          } else {
            WebRequest.sendError(req, res, HttpServletResponse.SC_UNAUTHORIZED,
                FrameworkErrorID.FAILED_PERMISSION_CHECK, "Unauthorized access");
          }
          return null;
        }
      } catch (QueryFailedException ex) {
        LOGGER.error("Unable to find member with ID {}", this.memberId, ex);
        WebRequest.sendError(req, res, 502, FrameworkErrorID.DATABASE_ERROR);
        return null;
      }
    }

    /**
     * Use the content type of the request or try to infer from the filename.
     *
     * @param req The request.
     * @return A return mediatype.
     */
    String getMediaType(HttpServletRequest req) {
      String mediatype = req.getContentType();
      // Strips parameters such as "; charset=utf-8" so the media type can be matched exactly.
      if (mediatype != null && mediatype.indexOf(';') >= 0) {
        mediatype = mediatype.substring(0, mediatype.indexOf(';')).trim();
      }
      if (mediatype == null) {
        // Without a Content-Type, the type comes from the filename extension, e.g. "avatar.png".
        mediatype = Medias.getMediaType(this.extension);
      }
      if ("text/xml".equals(mediatype)) {
        return "application/xml";
      }
      return mediatype;
    }

  }

  /**
   * Extract the data parameters from the request.
   *
   * @param req The request.
   * @param res The response.
   * @return The data request object.
   */
  private static @Nullable MemberDataRequest toRequest(HttpServletRequest req, HttpServletResponse res) {
    // Parse the Request URI
    String pathInfo = req.getPathInfo();
    // A null path info would make the matcher throw, so it is treated as empty and yields 404.
    if (pathInfo == null) pathInfo = "";
    Matcher matcher = PATH_PATTERN.matcher(pathInfo);
    if (!matcher.matches()) {
      WebRequest.sendError(req, res, HttpServletResponse.SC_NOT_FOUND, FrameworkErrorID.SERVICE_NOT_FOUND);
      return null;
    }

    // Validate Request URI
    Long memberId = Long.parseLong(matcher.group(1));
    // The path pattern caps the ID at 19 digits, but values above Long.MAX_VALUE still match and
    // make parseLong throw NumberFormatException, which is not caught here.
    String filename = matcher.group(2);

    // Parse filename
    Matcher fileMatcher = FILENAME_PATTERN.matcher(filename);
    // Only lowercase letters, digits, "-" and "_" are allowed in the name, and one extension is
    // required, e.g. "public-picture.png".
    if (!fileMatcher.matches()) {
      WebRequest.sendError(req, res, HttpServletResponse.SC_NOT_FOUND, MemberErrorID.INVALID_MEMBER_DATA_PATH);
      return null;
    }

    String name = fileMatcher.group(1);
    String extension = fileMatcher.group(2);

    // Names of 250 characters or more are refused with 414.
    if (name.length() >= 250) {
      WebRequest.sendError(req, res, HttpServletResponse.SC_REQUEST_URI_TOO_LONG,
          MemberErrorID.MEMBER_DATA_TOO_LONG);
      return null;
    }

    return new MemberDataRequest(memberId, name, extension);
  }

  /**
   * Output the data as an inline response, verify last modified date and etag.
   *
   * @param memberData The member data.
   * @param req The request.
   * @param res The response.
   * @return <code>true</code> if data has been output successfully.
   */
  private static boolean output(@Nullable XLink memberData, HttpServletRequest req, HttpServletResponse res) {
    if (memberData == null) return true;

    Collection<Content> contents = memberData.getContentsCol();
    if (contents.isEmpty()) return true;

    Content content = contents.iterator().next();

    String mediatype = content.getType();
    byte[] data = null;

    if (isSupportedTextMediatype(mediatype)) {
      // Text is stored as a String and always re-encoded as UTF-8, so the charset is declared to
      // match.
      mediatype += "; charset=utf-8";
      data = content.getData().getBytes(StandardCharsets.UTF_8);
    } else if (isSupportedImageMediatype(mediatype)) {
      data = content.getBinaryData();
    }

    if (data != null) {

      String etag = etag(memberData);
      assert etag != null;
      boolean isPublic = isPublic(memberData.getType());
      long lastModified = lastModified(memberData);

      boolean includeContent = true;
      String match = req.getHeader("If-None-Match");
      if (match != null) {
        // An exact string match is required here, so a weak "W/" tag never yields 304.
        if (etag.equals(match)) {
          res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          includeContent = false;
        }
      } else {
        long modifiedSince = req.getDateHeader("If-Modified-Since");
        // The one-second allowance absorbs the millisecond part lost in the HTTP date; a stored
        // time of 10.999s against a header of 10s still gives 304.
        if (modifiedSince != -1L && lastModified <= modifiedSince + 1000L) {
          res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          includeContent = false;
        }
      }

      // Set cache headers
      res.setHeader("Cache-Control", isPublic ? "public, max-age=0" : "private, max-age=0");
      res.setDateHeader("Last-Modified", lastModified);
      res.setHeader("ETag", etag);

      res.setContentType(mediatype);
      if (includeContent) {
        try {
          res.getOutputStream().write(data);
        } catch (IOException ex) {
          WebRequest.sendError(req, res, ex);
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Parse request content and store in data.
   *
   * @param data The data element to store the content in.
   * @param mediatype The supported mediatype of the request content.
   * @param req The request,
   * @param res The response.
   * @param extension The extension; or <code>null</code>.
   * @return <code>true</code> if the stored data can be returned.
   */
  private static boolean setContentData(Content data, String mediatype, HttpServletRequest req,
      HttpServletResponse res, String extension) {
    data.setType(mediatype);

    if (isSupportedTextMediatype(mediatype)) {
      // An unsupported declared charset throws UnsupportedEncodingException, an IOException, so it
      // is reported as invalid data.
      String encoding = req.getCharacterEncoding();
      if (encoding == null) {
        encoding = StandardCharsets.UTF_8.name();
      }
      try {
        Reader reader = new InputStreamReader(req.getInputStream(), encoding);
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while (sb.length() <= MAX_TEXT_LENGTH && (n = reader.read(buf)) != -1) {
          sb.append(buf, 0, n);
        }
        String s = sb.toString();
        // The limit counts characters after decoding, not bytes; 100,001 characters are rejected.
        if (s.length() > MAX_TEXT_LENGTH) {
          LOGGER.debug("Refusing data member content with type {}: length is {}", mediatype, s.length());
          WebRequest.sendError(req, res, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, MemberErrorID.MEMBER_DATA_TOO_LARGE);
          return false;
        }
        String error = validationError(s, mediatype);
        if (error == null) {
          data.setData(s);
          return true;
        } else {
          LOGGER.debug("Refusing invalid data member content: {}", error);
          WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST,
              MemberErrorID.MEMBER_DATA_INVALID, "Member data is invalid: " + error);
          return false;
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to read data member content", ex);
        WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST,
            MemberErrorID.MEMBER_DATA_INVALID, "Member data is invalid: " + ex.getMessage());
        return false;
      }

    } else if (isSupportedImageMediatype(mediatype)) {
      byte[] image = imageThumbnail(req, res);
      if (image == null) return false;

      data.setBinaryData(image);
    }

    return true;
  }

  /**
   *
   * Generate thumbnail avatar
   *
   * @param req The request.
   * @param res The response.
   * @return The generated image or <code>null</code> if error.
   */
  private static byte @Nullable [] imageThumbnail(HttpServletRequest req, HttpServletResponse res) {

    int length = req.getContentLength();
    // getContentLength returns -1 when unknown, so chunked uploads skip this size limit.
    if (length > MAX_IMAGE_LENGTH) {
      WebRequest.sendError(req, res, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, MemberErrorID.MEMBER_DATA_TOO_LARGE);
      // The body is drained so the connection can be reused after the early error.
      HttpRequests.consumeInputStream(req);
      return null;
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try (InputStream in = req.getInputStream()) {

      ImageThumbnail producer = new ImageThumbnail();
      // Both sides are limited to 512 pixels; the stored image is always the thumbnail, never the
      // original.
      producer.setHeight(THUMBNAIL_SIDE_SIZE);
      producer.setWidth(THUMBNAIL_SIDE_SIZE);
      producer.createThumbnail(in, out);

    } catch (Exception ex) {
      LOGGER.error("Failed to generate thumbnail for image", ex);
      WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, MemberErrorID.MEMBER_DATA_IMAGE_ERROR);
      return null;
    }

    return out.toByteArray();
  }

  /**
   * @param mediaType The media type to validate.
   * @return {@code true} if the media type is either image/jpeg, image/png, application/xml, application/json or something ending with +xml or +json.
   */
  private static boolean isSupportedMediatype(String mediaType) {
    return isSupportedTextMediatype(mediaType) || isSupportedImageMediatype(mediaType);
  }

  /**
   * @param mediaType The media type to validate.
   * @return {@code true} if the media type is either application/xml, application/json or something ending with +xml or +json.
   */
  private static boolean isSupportedTextMediatype(@Nullable String mediaType) {
    return mediaType != null && VALID_TEXT_MEDIA_TYPE.matcher(mediaType).matches();
  }

  /**
   * @param mediaType The media type to validate.
   * @return {@code true} if the media type is either image/jpeg, image/png.
   */
  private static boolean isSupportedImageMediatype(@Nullable String mediaType) {
    return "image/jpeg".equals(mediaType) || "image/png".equals(mediaType);
  }

  /**
   * @param name A name of data type
   * @return {@code true} if the name of the data type starts with 'public-'.
   */
  private static boolean isPublic(String name) {
    return name.startsWith("public-");
  }

  /**
   * @param time A timestamp in milliseconds.
   * @return The timestamp truncated to the second.
   */
  private static long roundTime(long time) {
    return (time / 1000) * 1000;
  }

  private static @Nullable String validationError(String data, @Nullable String mediatype) {

    // Checking only the suffix covers both application/xml and +xml types, which is what the
    // upload pattern accepts.
    if (mediatype != null && mediatype.endsWith("xml")) {
      List<String> errors = null;
      try {
        errors = XMLHelpers.validateWellFormednessReturnErrors(data);
      } catch (SAXException | IOException ex) {
        LOGGER.error("Failed to validate data \"{}\" with mediatype {}", data, mediatype, ex);
        return "Failed to validate data: " + ex.getMessage();
      }
      // Only the first well-formedness error is reported back to the client.
      return errors.isEmpty() ? null : errors.get(0);
    }

    if (mediatype != null && mediatype.endsWith("json")) {
      try {
        // The JSON is only parsed to check syntax; the original string is what gets stored.
        new ObjectMapper().readTree(data);
      } catch (IOException ex) {
        return ex.getMessage();
      }
    }

    return null;
  }

}
