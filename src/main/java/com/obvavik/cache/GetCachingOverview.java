/*
 * Gives a system administrator an overview of the cache manager and all of its caches. It writes
 * the manager's name and status, then prints every cache that CacheProvider lists, using
 * CachePrinter as the single-cache generator does. No request parameters are used.
 */
package com.obvavik.cache;

import com.obvavik.base.cache.CachePrinter;
import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;

import org.ehcache.CacheManager;

/**
 * Default generator for the caching system.
 */
@Output(types = { OutputType.XML, OutputType.JSON })
public final class GetCachingOverview implements Generator, SingleCheck {

  /**
   * No parameters
   */
  @ContentPermission(AdminSystemCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Unlike the other cache generators, this one passes the servlet request to the admin check.
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    UniversalPrinter out = res.getUniversalWriter();

    CacheManager manager = CacheProvider.manager();
    out.startObject("cache-manager");
    // The manager name is always written as "default"; it is not read from the manager.
    out.field("name", "default");
    // The status is lower-cased here, while GetCacheElements writes it unchanged.
    out.field("status", manager.getStatus().toString().toLowerCase());

    out.startCollection("caches", OutputPrinter.CollectionOption.JSON_ONLY);
    for (String name : CacheProvider.cacheNames()) {
      CacheProvider.RawCache raw = CacheProvider.getRawCache(name);
      // Every listed name is expected to resolve to a raw cache; only the assert checks this.
      assert raw != null;
      CachePrinter.print(name, raw.cache(), out);
    }
    out.endCollection();
    out.endObject();

    out.flush();
  }
}
