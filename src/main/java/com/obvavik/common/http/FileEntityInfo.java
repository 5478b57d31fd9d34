package com.obvavik.common.http;

import java.io.File;

/**
 * Entity information of a file: its media type, modification time, and a weak ETag made of its
 * length and modification time (for example W/"2048-1741568709000").
 */
public final class FileEntityInfo implements EntityInfo {

  private final String mediaType;

  private final long lastModified;

  private final String eTag;

  /**
   * @param file      the file served
   * @param mediaType its media type
   */
  public FileEntityInfo(File file, String mediaType) {
    this.mediaType = mediaType;
    // Read once at construction, so later changes to the file are not seen by this instance.
    this.lastModified = file.lastModified();
    // Weak, because equal length and time do not prove equal bytes.
    this.eTag = "W/\"" + file.length() + "-" + this.lastModified + "\"";
  }

  @Override
  public String mediaType() {
    return this.mediaType;
  }

  @Override
  public long lastModified() {
    return this.lastModified;
  }

  @Override
  public String eTag() {
    return this.eTag;
  }

}
