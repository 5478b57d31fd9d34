package com.obvavik.base.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes a thumbnail image of at most the given width and height from some content.
 */
public abstract class Thumbnail {

  private int width = 100;

  private int height = 100;

  /**
   * @param width the maximum width in pixels
   */
  public void setWidth(int width) {
    this.width = width;
  }

  /**
   * @param height the maximum height in pixels
   */
  public void setHeight(int height) {
    this.height = height;
  }

  /**
   * Writes the thumbnail of the content to the file (PNG if the file name ends with ".png", JPEG otherwise).
   *
   * @param in   the content
   * @param file the thumbnail file to write
   * @throws IOException if the content cannot be read or the file written
   */
  public abstract void createThumbnail(InputStream in, File file) throws IOException;

  /**
   * Scales an image down to fit the maximum width and height, keeping its proportions.
   */
  protected BufferedImage scale(BufferedImage image, boolean alpha) {
    // The ratio is capped at 1, so images are only ever shrunk, never enlarged. For example,
    // 400x200 into 100x100 gives min(0.25, 0.5) = 0.25, which makes 100x50.
    double ratio = Math.min(1.0, Math.min((double) this.width / image.getWidth(), (double) this.height / image.getHeight()));
    // The size is at least 1 pixel: 1000x2 at a ratio of 0.1 gives a height of 0.2, which rounds
    // to 0 and is raised to 1.
    int w = Math.max(1, (int) Math.round(image.getWidth() * ratio));
    int h = Math.max(1, (int) Math.round(image.getHeight() * ratio));
    // ARGB keeps transparency for PNG output; RGB suits JPEG, which has no alpha.
    BufferedImage out = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      // A new RGB image starts black, so transparent pixels would turn black without this white
      // fill.
      if (!alpha) {
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
      }
      g.drawImage(image, 0, 0, w, h, null);
    } finally {
      // Disposing in finally releases the graphics context even if drawing throws.
      g.dispose();
    }
    return out;
  }

  /** @return the maximum width */
  protected int width() {
    return this.width;
  }

  /** @return the maximum height */
  protected int height() {
    return this.height;
  }
}
