package com.obvavik.base.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Makes the thumbnail of an image that Java's image I/O can read (PNG, JPEG, GIF, BMP...).
 */
public final class ImageThumbnail extends Thumbnail {

  @Override
  public void createThumbnail(InputStream in, File file) throws IOException {
    // PNG keeps the alpha channel. Any other extension is written as JPEG, which has no alpha, so
    // scale draws the image on white first.
    boolean png = file.getName().endsWith(".png");
    BufferedImage thumbnail = scale(read(in), png);
    // ImageIO.write returns false rather than throwing when no writer fits the format and image
    // type.
    if (!ImageIO.write(thumbnail, png ? "png" : "jpeg", file)) throw new IOException("No image writer for " + file.getName());
  }

  /**
   * Writes the thumbnail of the image as PNG.
   *
   * @param in  the image
   * @param out receives the PNG
   * @throws IOException if the image cannot be read
   */
  public void createThumbnail(InputStream in, OutputStream out) throws IOException {
    // This is always PNG, so transparency survives.
    ImageIO.write(scale(read(in), true), "png", out);
  }

  private static BufferedImage read(InputStream in) throws IOException {
    BufferedImage image = ImageIO.read(in);
    // ImageIO.read returns null, not an exception, when no reader recognises the stream.
    if (image == null) throw new IOException("Not a readable image");
    return image;
  }
}
