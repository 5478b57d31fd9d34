/*
 * Returns metadata for the URL of the requested URI to any authenticated internal user. process
 * accepts only GET or HEAD, defaulting to GET, and passes the URL string to getMetadata. HEAD
 * always runs a fresh status check and never stores a result, but drops the cached entry when its
 * status differs or cannot be read. GET serves the persistent cache keyed by URL unless reload is
 * "true", extracting and caching on a miss. The URL type is guessed before the result is printed.
 */
package com.obvavik.uri;

import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.url.URLMetadata;
import com.obvavik.url.URLMetadataExtractor;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Retrieves metadata associated with an external URI (or URL in general).
 *
 * <pre>
 *   /ps/uri/fetch-metadata?id={id}&amp;reload=false&amp;method={GET|HEAD}
 * </pre>
 */
@Requires(database=true, uri=true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class FetchExternalURIMetadata implements Generator, SingleCheck {

  /**
   * Configuration for this cache.
   */
  public final static CacheSpec<String, URLMetadata> CACHE_SPEC = CacheSpec.of(
      "url-metadata", String.class, URLMetadata.class, 1000, 128);

  // The method is upper-cased before this check, so "head" is accepted.
  private final static List<String> ALLOWED_METHODS = Arrays.asList("GET", "HEAD");

  /**
   * Requires authentication but no specific test for membership or URI is required.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    URI uri = req.getURI();
    assert uri != null;
    Database db = req.getDatabase();

    String url = URIs.getURIString(uri);
    // Only the exact text "true" forces a reload; "TRUE" or "1" do not.
    boolean reload = "true".equals(req.getParameter(StandardParameters.reload));
    String method = req.getParameter(StandardParameters.method, "GET").toUpperCase();
    // Any method other than GET or HEAD is a BAD_REQUEST.
    if (!ALLOWED_METHODS.contains(method)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Method not allowed");
      return;
    }

    URLMetadata metadata = getMetadata(url, reload, method, db);
    // The URL type is guessed on every request, including cached entries.
    metadata.guessUrlType();

    // Output
    UniversalPrinter out = res.getUniversalWriter();
    metadata.print(out);
    out.flush();
  }

  /**
   * Return cached metadata or extract them.
   */
  URLMetadata getMetadata(String url, boolean reload, String method, Database db) {
    PersistentCache<String, URLMetadata> cache = PersistentCache.getInstance(CACHE_SPEC);

    // Only need header
    if ("HEAD".equals(method)) {
      // HEAD builds a status-only result from a live check and never consults the cache for its
      // answer.
      URLMetadata meta = URLMetadata.status(url, URLMetadataExtractor.checkStatus(url, db));
      try {
        URLMetadata cachedMeta = cache.get(url);
        // The cached entry is removed when it is missing or its status differs from the live one;
        // a read failure also removes it.
        if (cachedMeta == null || !Objects.equals(cachedMeta.getStatus(), meta.getStatus())) {
          // Status changed, invalidate cache
          cache.remove(url);
        }
      } catch (Exception ex) {
        // invalidate cache
        cache.remove(url);
      }
      // The HEAD result is returned without being cached.
      return meta;
    }

    // If the metadata are already in the cache, return them
    if (!reload) {
      try {
        // An entry found here is returned as is. A read failure removes it and falls through to a
        // fresh extraction.
        URLMetadata entry = cache.get(url);
        if (entry != null)
          return entry;
      } catch (Exception ex) {
        // invalidate cache
        cache.remove(url);
      }
    }

    // Extract
    URLMetadata metadata = URLMetadataExtractor.extract(url, db);

    // Add into the cache
    cache.put(url, metadata);

    // The freshly extracted metadata has replaced any entry for this URL, so a later GET without
    // reload can be served from the cache.
    return metadata;
  }

}
