package com.obvavik.member;

import com.obvavik.base.cache.CacheElement;
import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.util.Images;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.display.CustomImage;
import com.obvavik.display.DefaultProfilePicture;
import com.obvavik.display.WebImage;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The servlet to get the profile pictures of a member.
 */
public final class ProfilePictureServlet extends HttpServlet {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProfilePictureServlet.class);

  private static final long serialVersionUID = 20251111L;

  /**
   * Header to include server timing information
   */
  private static final String SERVER_TIMING_HEADER = "Server-Timing";

  /**
   * A simple record to store profile picture and cache timestamp.
   * This record is serializable for persistence.
   *
   * @param cachedAt The timestamp when the picture was cached
   * @param image    The profile picture
   */
  public record ProfilePicture(long cachedAt, WebImage image) implements CacheElement, Serializable {
  }

  /**
   * Cache specification for storing profile pictures in persistent cache.
   * <p>
   * Cache name: "profile-pictures"
   */
  public static final CacheSpec<Long, ProfilePicture> CACHE_SPEC =
      CacheSpec.of("profile-pictures", Long.class, ProfilePicture.class, 1000L, 128L);


  @Override
  public String getServletInfo() {
    return "Handles member profile picture.";
  }

  /**
   * Clear the cache for a specific member.
   *
   * @param memberId The ID of the member whose cache should be cleared.
   */
  public static void clearCache(Long memberId) {
    try {
      PersistentCache<Long, ProfilePicture> cache = PersistentCache.getInstance(CACHE_SPEC);
      cache.remove(memberId);
    } catch (Exception ex) {
      LOGGER.error("Unable to clear cache for member {}", memberId, ex);
    }
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();

    // The default of -1 means an absent member_id falls through to the name-based default picture
    // below, so the assert only guards the getLongParameter contract.
    Long memberId = wr.getLongParameter(StandardParameters.member_id.getName(), false, -1L);
    assert memberId != null;
    try {
      // If ID is -1, use the default profile picture
      if (memberId == -1) {
        String name = wr.getParameter(StandardParameters.name.getName());
        WebImage image = DefaultProfilePicture.forName(name);
        res.setStatus(HttpServletResponse.SC_OK);
        image.write(res);
        return;
      }
      // Timing starts after the default-picture branch, so the Server-Timing duration covers only
      // the cache lookup and any database work.
      long start = System.currentTimeMillis();
      // First get the image from the cache in the quietest way possible
      ProfilePicture imageElement = getQuietly(memberId);
      // If the image is cached and the browser doesn't want an uncached version,
      // return it immediately
      if (imageElement != null && !"no-cache".equals(req.getHeader("Cache-Control"))) {
        // Signal the cache
        res.setHeader(SERVER_TIMING_HEADER, "cache;desc=hit;dur=" + (System.currentTimeMillis() - start));
        // Write out the cached image
        imageElement.image().write(req, res);
        return;
      }
      // If we get here, we need to fetch from DB
      writePictureForMember(req, res, wr, memberId, start);
    } catch (IOException ex) {
      // Cache and database failures are handled further down, so only write failures reach this
      // handler and produce a 500.
      LOGGER.warn("Unable to get profile picture for member {}: {}", memberId, ex.getMessage(), ex);
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to write image");
    }
  }

  /**
   * Write the picture for a member.
   *
   * @param req      Servlet request
   * @param res      Servlet response
   * @param wr       Web request wrapper
   * @param memberId The member ID
   * @param start    The start time for performance measurement
   * @throws IOException If an I/O error occurs
   */
  private void writePictureForMember(HttpServletRequest req, HttpServletResponse res, WebRequest wr, Long memberId, long start) throws IOException {
    // Get the image from the DB
    try (Database db = wr.getDatabase()) {
      // No response is written here, so any error status has to come from getDatabase itself.
      if (db == null)
        return;

      Member member = DatabaseQuery.getMemberById(db, memberId);
      if (member == null) {
        // User not found, so just use default picture for "unknown"
        WebImage image = DefaultProfilePicture.forMemberId(memberId);
        res.setStatus(HttpServletResponse.SC_OK);
        res.setHeader(SERVER_TIMING_HEADER, "cache;desc=miss,db;dur=" + (System.currentTimeMillis() - start));
        image.write(res);
      } else {
        WebImage image = fetchImage(member, db);
        // If there's no image, we use the default picture
        if (image == null)
          image = DefaultProfilePicture.forMember(member);
        // Save this image to the cache
        PersistentCache<Long, ProfilePicture> cache = PersistentCache.getInstance(CACHE_SPEC);
        // The default picture is cached too, so members without an uploaded picture skip the
        // database until clearCache removes the entry.
        cache.put(member.getId(), new ProfilePicture(System.currentTimeMillis(), image));
        // Set status + timing, then write the image to the response
        res.setStatus(HttpServletResponse.SC_OK);
        res.setHeader(SERVER_TIMING_HEADER, "cache;desc=miss,db;dur=" + (System.currentTimeMillis() - start));
        image.write(req, res);
      }

    } catch (DatabaseException ex) {
      LOGGER.error("Unable to query DB for data member XLink", ex);
      // The database-failure picture is the default picture for the name "E" and is sent with
      // status 502 rather than the member's default.
      WebImage image = DefaultProfilePicture.forName("E");
      res.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
      image.write(res);
    }
  }

  /**
   * Fetches the image for the given member from the database.
   * <p>
   * Returns null if the member data is not found or does not contain image data.
   *
   * @param member The member for which to fetch the image.
   * @param db     The database connection.
   * @return The image, or null if not found.
   * @throws QueryFailedException  If the query to fetch the image fails.
   * @throws DeleteFailedException If deleting any extra XLink data fails.
   */
  private @Nullable CustomImage fetchImage(Member member, Database db)
      throws QueryFailedException, DeleteFailedException {
    // Only the first "public-picture" XLink is used; any others are deleted on every read, so this
    // GET may change the database.
    List<XLink> memberDataList = DatabaseQuery.getXLinkMemberDataByTypeList(db, member.getId(), "public-picture");
    XLink memberData = !memberDataList.isEmpty() ? memberDataList.getFirst() : null;
    // Should not have more than one, but just in case, delete the rest
    if (memberDataList.size() > 1) {
      for (int i = 1; i < memberDataList.size(); i++) {
        XLink xl = memberDataList.get(i);
        // The contents are deleted before their XLink so that no content is left attached to a
        // removed link.
        for (Content c : xl.getContentsCol())
          c.delete(db);
        xl.delete(db);
      }
    }
    // Valid XLink?
    if (memberData == null)
      return null;
    // Look for content
    Collection<Content> contents = memberData.getContentsCol();
    if (contents.isEmpty())
      // No content, this shouldn't happen but just in case
      return null;
    // There should be only one, so just take the first
    Content content = contents.iterator().next();
    String mediatype = content.getType();
    byte[] data = content.getBinaryData();
    if (data != null) {
      // Try to get the media type for the content
      if (mediatype == null)
        mediatype = Images.guessImageMimeType(data);
      if (mediatype == null) {
        LOGGER.warn("Unable to determine media type for profile picture of member {}", member.getId());
        return null;
      }
      // Content with no binary data falls through and returns null, so the caller uses the default
      // picture.
      long lastModified = lastModified(memberData);
      return new CustomImage(data, mediatype, lastModified);
    }
    return null;
  }

  /**
   * Get the last modified timestamp for the member data, rounded down to the second.
   *
   * @param memberData The member data XLink
   * @return The last modified timestamp in milliseconds, rounded down to the second
   */
  private static long lastModified(XLink memberData) {
    Date date = memberData.getModifiedDate();
    if (date == null) {
      date = memberData.getDate();
    }
    // Rounding to the second matches HTTP date precision; for example 1700000000789 ms becomes
    // 1700000000000. The modified date wins, and the creation date must be non-null when there is
    // none.
    return date.getTime() / 1000L * 1000L;
  }

  /**
   * Any cache failure is logged and treated as a miss, so a broken cache never stops a picture
   * from being served.
   */
  private static @Nullable ProfilePicture getQuietly(Long memberId) {
    try {
      PersistentCache<Long, ProfilePicture> cache = PersistentCache.getInstance(CACHE_SPEC);
      return cache.get(memberId);
    } catch (Exception ex) {
      LOGGER.warn("Unable to retrieve image from cache for member {}", memberId, ex);
      return null;
    }
  }

}
