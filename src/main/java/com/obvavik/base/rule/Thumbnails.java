package com.obvavik.base.rule;

import com.obvavik.common.properties.Settings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The thumbnails of URIs, kept in "WEB-INF/thumbnails/{URI ID modulo 100}/{URI ID}_{size}.{png|jpg}".
 */
public final class Thumbnails {

  private static final Logger LOGGER = LoggerFactory.getLogger(Thumbnails.class);

  private Thumbnails() {
  }

  private static File root() {
    return new File(Settings.getContextPath(), "WEB-INF/thumbnails");
  }

  private static File folder(long uriId) {
    // The remainder keeps the sign of the ID, so -1234 % 100 is -34 and lands in folder "34". File
    // names keep the sign, so -1234 and 1234 still get different files.
    return new File(root(), String.valueOf(Math.abs(uriId % 100)));
  }

  /**
   * @param mediatype a media type
   * @return whether thumbnails are made for it (images and PDF)
   */
  public static boolean hasThumbnail(@Nullable String mediatype) {
    if (mediatype == null) return false;
    String mt = mediatype.toLowerCase(Locale.ROOT);
    return mt.startsWith("image/") || "application/pdf".equals(mt);
  }

  /**
   * @param uriId     a URI ID
   * @param mediatype the media type of the URI
   * @param size      the size of the thumbnail
   * @param existing  whether only an existing thumbnail is wanted
   * @return the thumbnail file (PNG for images that may be transparent, JPEG otherwise); null if
   *         an existing one was wanted and there is none, or the folder cannot be made
   */
  public static @Nullable File toThumbnailFile(long uriId, String mediatype, int size, boolean existing) {
    File folder = folder(uriId);
    String ext = "image/jpeg".equals(mediatype) || "application/pdf".equals(mediatype) ? "jpg" : "png";
    File f = new File(folder, uriId + "_" + size + "." + ext);
    // When only an existing file is wanted, the folder is never created.
    if (existing) return f.exists() ? f : null;
    if (!folder.isDirectory() && !folder.mkdirs()) {
      LOGGER.error("Unable to create thumbnail folder {}", folder);
      return null;
    }
    return f;
  }

  /**
   * Deletes the thumbnails of a URI that are older than its newest one.
   *
   * @param uriId     a URI ID
   * @param mediatype the media type of the URI
   */
  public static void deleteOldThumbnails(long uriId, String mediatype) {
    File[] files = thumbnails(uriId);
    long newest = 0;
    // Missing files report 0. Files as new as the newest are all kept, and an empty folder deletes
    // nothing.
    for (File f : files) newest = Math.max(newest, f.lastModified());
    for (File f : files) {
      if (f.lastModified() < newest) delete(f);
    }
  }

  /**
   * Deletes every thumbnail of a URI.
   *
   * @param uriId     a URI ID
   * @param mediatype the media type of the URI
   */
  public static void deleteThumbnails(@Nullable Long uriId, @Nullable String mediatype) {
    if (uriId == null) return;
    for (File f : thumbnails(uriId)) delete(f);
  }

  private static File[] thumbnails(long uriId) {
    // The "_" matters because folder "12" also holds "112_64.png", and prefix "12_" leaves it out.
    File[] files = folder(uriId).listFiles((dir, name) -> name.startsWith(uriId + "_"));
    return files == null ? new File[0] : files;
  }

  /**
   * Deletes a thumbnail file (never the placeholder or a file outside the thumbnails).
   *
   * @param thumbnail the file
   */
  public static void delete(File thumbnail) {
    try {
      // The separator keeps a sibling folder such as "thumbnails2" out. The placeholder lives
      // under the root, so it is excluded on its own.
      if (thumbnail.getCanonicalPath().startsWith(root().getCanonicalPath() + File.separator)
          && !thumbnail.equals(placeholder())) {
        java.nio.file.Files.deleteIfExists(thumbnail.toPath());
      }
    } catch (IOException ex) {
      LOGGER.warn("Unable to delete thumbnail {}", thumbnail, ex);
    }
  }

  private static File placeholder() {
    return new File(root(), "not-an-image.png");
  }

  /**
   * @return the image shown for what has no thumbnail (made on first use)
   */
  public static File notAnImage() {
    File f = placeholder();
    if (!f.exists()) {
      try {
        f.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
          g.setColor(new Color(0xEE, 0xEE, 0xEE));
          g.fillRect(8, 4, 48, 56);
          g.setColor(Color.GRAY);
          // drawRect covers width+1 pixels, so 47x55 outlines exactly the 48x56 fill: x 8..55, y
          // 4..59.
          g.drawRect(8, 4, 47, 55);
          for (int y = 16; y < 52; y += 8) g.drawLine(16, y, 48, y);
        } finally {
          g.dispose();
        }
        ImageIO.write(image, "png", f);
      } catch (IOException ex) {
        LOGGER.error("Unable to create the placeholder thumbnail", ex);
      }
    }
    // The file is returned even when writing it failed.
    return f;
  }
}
