package com.obvavik.common.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file served to clients, whose content may be held in memory (for example once compressed).
 */
public final class Resource {

  private static final Logger LOGGER = LoggerFactory.getLogger(Resource.class);

  private final File file;

  /**
   * Null until loadContent or setContent; once compressed it holds the gzip bytes, not the file's.
   */
  private byte @Nullable [] content;

  /**
   * @param file the file
   */
  public Resource(File file) {
    this.file = file;
  }

  /**
   * @return the file
   */
  public File getFile() {
    return this.file;
  }

  /**
   * @return the content held in memory, or <code>null</code> if not loaded
   */
  public byte @Nullable [] getContent() {
    return this.content;
  }

  /**
   * @param content the content to hold in memory instead of the file's
   */
  public void setContent(byte @Nullable [] content) {
    this.content = content;
  }

  /**
   * Reads the file into memory.
   *
   * @return <code>true</code> if loaded; <code>false</code> if the file could not be read
   */
  public boolean loadContent() {
    try {
      // On failure the content held before is kept.
      this.content = FileUtils.readFileToByteArray(this.file);
      return true;
    } catch (IOException ex) {
      LOGGER.warn("Unable to load resource {}: {}", this.file.getAbsolutePath(), ex.getMessage());
      return false;
    }
  }

  /**
   * @return a stream of the content in memory if loaded, of the file otherwise
   * @throws IOException if the file cannot be opened
   */
  public InputStream streamContent() throws IOException {
    // Read once into a local so the null test and the stream use the same array even if setContent
    // runs in between.
    byte[] c = this.content;
    return c != null ? new ByteArrayInputStream(c) : java.nio.file.Files.newInputStream(this.file.toPath());
  }

}
