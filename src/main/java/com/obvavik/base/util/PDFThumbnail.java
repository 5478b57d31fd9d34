package com.obvavik.base.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Makes the thumbnail of a document that cannot be rendered here (PDF and office files): a page
 * with its type and file name, as no renderer for these formats is on the class path.
 */
public final class PDFThumbnail extends Thumbnail {

  private String filename = "";

  /**
   * @param filename the file name shown on the thumbnail
   */
  public void setFilename(String filename) {
    this.filename = filename;
  }

  @Override
  public void createThumbnail(InputStream in, File file) throws IOException {
    // The page is portrait, at least 32 high and 24 wide, with a width of at most three quarters
    // of the height. For example, 100x100 gives h=100 and w=min(100, 75)=75.
    int h = Math.max(32, height());
    int w = Math.max(24, Math.min(width(), h * 3 / 4));
    BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = page.createGraphics();
    try {
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, w, h);
      g.setColor(Color.GRAY);
      g.drawRect(0, 0, w - 1, h - 1);
      int dot = this.filename.lastIndexOf('.');
      // "report.pdf" shows "PDF", a name with no dot shows "DOC", and a trailing dot shows an
      // empty type.
      String type = dot >= 0 ? this.filename.substring(dot + 1).toUpperCase() : "DOC";
      g.setColor(new Color(0xB0, 0x20, 0x20));
      // Text size follows the width with a floor of 10: w=75 gives 15 for the type and 8 for the
      // name (75/12=6, raised to 8).
      g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, w / 5)));
      g.drawString(type, w / 10, h / 3);
      g.setColor(Color.DARK_GRAY);
      g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, w / 12)));
      // Names over 20 characters are cut to 18 plus an ellipsis, so at most 19 characters are
      // drawn.
      String name = this.filename.length() > 20 ? this.filename.substring(0, 18) + "\u2026" : this.filename;
      g.drawString(name, w / 10, h * 2 / 3);
    } finally {
      // Disposing in finally releases the graphics context even when drawing throws.
      g.dispose();
    }
    // The page is TYPE_INT_RGB with no alpha, so the JPEG writer accepts it as well as the PNG
    // one.
    String format = file.getName().endsWith(".png") ? "png" : "jpeg";
    if (!ImageIO.write(page, format, file)) throw new IOException("No image writer for " + file.getName());
  }
}
