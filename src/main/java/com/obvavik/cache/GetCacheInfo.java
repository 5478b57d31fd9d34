/*
 * Returns details of one named cache for a system administrator. It looks up the raw cache by the
 * required "name" parameter, and an unknown name gives a NOT_FOUND error. Otherwise CachePrinter
 * writes the cache's details to the response, which is then flushed.
 */
package com.obvavik.cache;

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

/**
 * A generator to return information about a cache.
 *
 */
@Requires(parameters = "name")
@Output(types = { OutputType.XML, OutputType.JSON })
public final class GetCacheInfo implements Generator, SingleCheck {

  /**
   * Needs the parameter name
   */
  @ContentPermission(AdminSystemCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only a system administrator may view cache details.
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String name = req.getParameter(StandardParameters.name);
    // The @Requires annotation declares the name, and the assert only restates that it is present.
    assert name != null;

    CacheProvider.RawCache raw = CacheProvider.getRawCache(name);
    // An unknown name gives NOT_FOUND, and no output is written.
    if (raw == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Cache not found with specified 'name'.");
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    // The output layout is decided by CachePrinter, not by this generator.
    CachePrinter.print(name, raw.cache(), out);
      out.flush();
  }

}
