package com.obvavik.util;

import com.obvavik.common.http.HttpAutoGzipOutputStream;
import com.obvavik.common.util.MD5;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Utility class to extract ranges for range requests.
 *
 */
public final class RangeRequests {

  /**
   * The possessive quantifier stops backtracking on long lists of ranges; empty specs like "-"
   * pass here and are dropped later.
   */
  private static final Pattern RANGE_HEADER = Pattern.compile("^bytes=\\d*-\\d*(,\\d*-\\d*)*+$");

  /**
   * One boundary per JVM start, from the start time in hex.
   */
  public static final String MULTIPART_BOUNDARY = "OBVAVIK_BOUNDARY_" + Long.toHexString(System.currentTimeMillis());

  /**
   * Prevent instantiation.
   */
  private RangeRequests() {
  }

  /**
   * Extracts the ranges as requested in the request headers Range and If-Range.
   *
   * @param range   the value of the Range header
   * @param ifRange the value of the If-Range header as an ETag
   * @param ifRangeDate the value of the If-Range header as a date
   * @param lastModified the date of the last modification
   * @param size    the total size of the range information
   *
   * @return the list of ranges or {@code null} if invalid header or empty list if no range or invalid range found
   *
   */
  public static @Nullable List<Range> getRanges(@Nullable String range, @Nullable String ifRange, long ifRangeDate, long lastModified, long size) {
    List<Range> ranges = List.of();
    // See if there is a Range header (Only bytes units are supported)
    if (range != null && range.startsWith("bytes=")) {
      // Check the range header is valid for bytes
      if (!RANGE_HEADER.matcher(range).matches()) {
        // Null tells the caller the header is malformed, as opposed to the empty list meaning full
        // content.
        return null;
      }

      // Is there an If-Range header? Check if the entity hasn't changed
      if (ifRange != null || ifRangeDate != -1) {
        // We use the same MD5 of the last modified as the ETag
        String currentEtag = MD5.hash(Long.toString(lastModified));
        // The ETag compared is the MD5 of the last modified time, so it must match how the ETag is
        // produced for responses.
        boolean matchesEtag = ifRange != null && ifRange.equals(currentEtag);
        // We allow a one second margin as If-Range is converted from seconds to milliseconds
        boolean matchesDate = ifRangeDate != -1 && lastModified != -1 && ifRangeDate + 1000 > lastModified;
        if (!matchesEtag && !matchesDate) {
          // Range does not match, return entire content
          return ranges;
        }
      }
      // Extract the ranges
      ranges = new ArrayList<>();
      // Skips the "bytes=" prefix; invalid individual ranges are dropped, so the list can end up
      // empty.
      String[] rs = range.substring(6).split(",");
      for (String r : rs) {
        try {
          Range r0 = Range.fromString(r, size);
          ranges.add(r0);
        } catch (IllegalArgumentException e) {
          // Ignore this range
        }
      }
    }
    return ranges;
  }

  /**
   * Write the ranges to the output.
   *
   * @param src the input file
   * @param ranges the ranges to write
   * @param contentType the content type
   * @param out the output
   *
   * @throws IOException if the output is incorrect
   */
  public static void writeRanges(File src, List<Range> ranges, String contentType, HttpAutoGzipOutputStream out) throws IOException {
    if (ranges.isEmpty()) {
      return;
    }
    // Multipart Content-Range uses the file's current length as the total.
    long fileLength = src.length();
    if (ranges.size() == 1) {
      Range range = ranges.get(0);
      // A single range is sent raw, so the caller sets Content-Range headers for it.
      writeBytes(src, range.start(), range.length(), out);
    } else {
      // Write as body with boundaries
      for (Range range : ranges) {
        // Each part starts with a blank line, a boundary and part headers, and the closing
        // boundary has a trailing "--".
        out.println();
        out.println("--" + MULTIPART_BOUNDARY);
        out.println("Content-Type: " + contentType);
        out.println("Content-Range: bytes " + range.start() + "-" + range.end() + "/" + fileLength);
        out.println();
        writeBytes(src, range.start(), range.length(), out);
      }
      out.println();
      out.println("--" + MULTIPART_BOUNDARY + "--");
    }
  }

  /**
   * Writes the range (start to start + size) of the given file to the given output.
   *
   * @param src the input file
   * @param start the start of the range (in bytes) - 0 for beginning
   * @param size the size of the range (in bytes)
   * @param out the output stream to write to
   *
   * @throws IOException if the output is incorrect
   */
  public static void writeBytes(File src, long start, long size, OutputStream out) throws IOException {
    if (size <= 0) return;
    try (InputStream in = Files.newInputStream(src.toPath())) {
      if (start > 0) {
        // skip the first characters
        long skipped = in.skip(start);
        // skip may skip fewer bytes than asked, so it is repeated until done or no progress is
        // made.
        if (skipped < start) {
          // More to skip
          long remainingToSkip = (start) - skipped;
          while (remainingToSkip > 0) {
            long s = in.skip(remainingToSkip);
            if (s <= 0) {
              break;
            }
            remainingToSkip -= s;
          }
        }
      }
      byte[] buffer = new byte[8192];
      long remaining = size;
      int read;
      while (remaining > 0) {
        read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
        // Stops early if the file is shorter than the range, so fewer than size bytes may be
        // written.
        if (read == -1) break;
        out.write(buffer, 0, read);
        remaining -= read;
      }
    }
  }

  /**
   * Writes the whole file to the output stream.
   *
   * @param src the input file
   * @param out the output stream to write to
   *
   * @throws IOException should any error occur
   */
  public static void writeBytes(File src, OutputStream out) throws IOException {
    try (InputStream in = Files.newInputStream(src.toPath())) {
      in.transferTo(out);
    }
  }
}
