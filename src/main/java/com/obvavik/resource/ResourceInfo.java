package com.obvavik.resource;

import com.obvavik.common.http.EntityInfo;
import com.obvavik.common.http.HttpRequests;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A named object to hold information about a resource.
 *
 * @param name the resource name
 * @param mediaType the media type (cannot be null)
 * @param lastModified the time we think the resource was last modified or -1
 * @param contentLength the resource length in bytes or -1
 * @param lastModifiedHttp the last modified time in HTTP format or indeed null
 * @param eTag the eTag or null
 */
public record ResourceInfo(String name, String mediaType, long lastModified, long contentLength,
    @Nullable String lastModifiedHttp, @Nullable String eTag) implements EntityInfo {

  /**
   * Creates a restricted view of a resource for use by the application.
   *
   * @param name        The resource name.
   * @param mediaType   The media type.
   * @param lastModified The time the resource was last modified.
   * @param contentLength The length of the resource in bytes.
   * @param lastModifiedHttp The last modified time in HTTP format.
   * @param eTag The eTag for the resource.
   */
  public ResourceInfo {
    // The name and media type are mandatory, while the other fields have defaults derived from
    // them.
    Objects.requireNonNull(name);
    Objects.requireNonNull(mediaType);
    // Assign last modified HEADER
    if (lastModifiedHttp == null && lastModified != 0)
      lastModifiedHttp = HttpRequests.toLastModified(lastModified);
    // Assign weak ETAG
    if (eTag == null && (contentLength >= 0 || lastModified >= 0))
      eTag = "W/\"" + contentLength + "-" + lastModified + "\"";

  }

  public ResourceInfo(String name, String mediaType, long lastModified, long contentLength) {
    this(name, mediaType, lastModified, contentLength, null, null);
  }

}
