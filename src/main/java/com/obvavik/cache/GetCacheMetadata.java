/*
 * Returns the metadata of one named cache for a system administrator. It looks up the cache's
 * metadata store by the required "name" parameter, and if there is none it gives a NOT_FOUND
 * error. It then fetches the cache's expiry policy and passes both the store and the policy to
 * CachePrinter, which writes them out.
 */
package com.obvavik.cache;

import com.obvavik.base.cache.CacheMetadataStore;
import com.obvavik.base.cache.CachePrinter;
import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

import org.ehcache.expiry.ExpiryPolicy;

/**
 * A generator to return the metadata of a cache.
 *
 */
@Requires(parameters = "name")
@Output(types = { OutputType.XML, OutputType.JSON })
public final class GetCacheMetadata implements Generator, SingleCheck {

  /**
   * Needs the parameter name
   */
  @ContentPermission(AdminSystemCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only a system administrator may read cache metadata.
    return new AdminSystemCheck();
  }

  // Silences null-analysis warnings for this method, including the uses that rely only on asserts.
  @SuppressWarnings("null")
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String name = req.getParameter(StandardParameters.name);
    assert name != null;

    CacheMetadataStore<Object> metadataStore = CacheProvider.getCacheMetadataStore(name);
    // The error applies only when there is no metadata store; the cache itself is never looked up
    // here.
    if (metadataStore == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Cache metadata not found with specified 'name'.");
      return;
    }

    ExpiryPolicy<?, ?> expiryPolicy = CacheProvider.getExpiryPolicy(name);
    // Once a metadata store exists, an expiry policy is expected for the same name; only the
    // assert checks this.
    assert expiryPolicy != null;

    UniversalPrinter out = res.getUniversalWriter();
    // Both the store and the policy go to CachePrinter, which decides the layout.
    CachePrinter.print(name, metadataStore, expiryPolicy, out);
    out.flush();
  }

}
