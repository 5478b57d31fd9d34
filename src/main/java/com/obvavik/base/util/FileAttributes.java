package com.obvavik.base.util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.EnumMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the file attributes of an incoming file on the file itself, as user-defined attributes of
 * the file system, so that the metadata is inspected once only.
 *
 * <p>Where the file system has no user-defined attributes, nothing is kept and the file is inspected again.
 */
public final class FileAttributes {

  private static final Logger LOGGER = LoggerFactory.getLogger(FileAttributes.class);

  /** Prefix of the user-defined attribute names. */
  private static final String PREFIX = "obvavik.";

  private FileAttributes() {
  }

  /**
   * @param file a file
   * @return the attributes kept on the file, or null when there are none
   */
  public static @Nullable Map<FileAttribute, String> getAttributes(File file) {
    UserDefinedFileAttributeView view = view(file);
    if (view == null) return null;
    try {
      Map<FileAttribute, String> atts = new EnumMap<>(FileAttribute.class);
      boolean found = false;
      for (String name : view.list()) {
        if (!name.startsWith(PREFIX)) continue;
        // Any prefixed attribute counts, including the marker. A file written with an empty map
        // therefore returns an empty map, not null, meaning it was inspected and nothing was
        // found.
        found = true;
        FileAttribute att = FileAttribute.forAttribute(name.substring(PREFIX.length()));
        if (att == null) continue;
        // The buffer is sized to the stored value and flipped after reading, so decoding starts at
        // position 0.
        ByteBuffer buffer = ByteBuffer.allocate(view.size(name));
        view.read(name, buffer);
        buffer.flip();
        atts.put(att, StandardCharsets.UTF_8.decode(buffer).toString());
      }
      return found ? atts : null;
    } catch (IOException | UnsupportedOperationException ex) {
      // On a read failure the caller gets the same answer as for a file never inspected.
      LOGGER.debug("Unable to read the attributes of {}", file, ex);
      return null;
    }
  }

  /**
   * Replaces the attributes kept on the file.
   *
   * @param file       a file
   * @param attributes the attributes to keep
   */
  public static void putAttributes(File file, Map<FileAttribute, String> attributes) {
    UserDefinedFileAttributeView view = view(file);
    if (view == null) return;
    // Cleared first so that values from an earlier write do not linger next to the new ones.
    clear(file);
    try {
      // a marker, so that a file without attributes is not inspected again
      view.write(PREFIX + "inspected", ByteBuffer.wrap(new byte[] {'1'}));
      for (Map.Entry<FileAttribute, String> att : attributes.entrySet()) {
        // Null values are left out, so the attribute is absent when read back.
        if (att.getValue() == null) continue;
        view.write(PREFIX + att.getKey().attribute(), StandardCharsets.UTF_8.encode(att.getValue()));
      }
    } catch (IOException | UnsupportedOperationException ex) {
      // Write failures are only logged; the caller cannot tell whether anything was kept.
      LOGGER.debug("Unable to write the attributes of {}", file, ex);
    }
  }

  /**
   * Removes the attributes kept on the file.
   *
   * @param file a file
   */
  public static void clear(File file) {
    UserDefinedFileAttributeView view = view(file);
    if (view == null) return;
    try {
      for (String name : view.list()) {
        if (name.startsWith(PREFIX)) view.delete(name);
      }
    } catch (IOException | UnsupportedOperationException ex) {
      LOGGER.debug("Unable to clear the attributes of {}", file, ex);
    }
  }

  private static @Nullable UserDefinedFileAttributeView view(File file) {
    // A missing file, or a file store without user-defined attributes, yields null. Every public
    // method then does nothing.
    if (!file.exists()) return null;
    try {
      if (!Files.getFileStore(file.toPath()).supportsFileAttributeView(UserDefinedFileAttributeView.class)) return null;
    } catch (IOException ex) {
      return null;
    }
    return Files.getFileAttributeView(file.toPath(), UserDefinedFileAttributeView.class);
  }
}
