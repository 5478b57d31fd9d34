/*
 * Clears one named cache, or every cache, for a system administrator. It writes a clear-cache
 * object that lists each cleared cache name. When a "name" parameter is given, only that cache is
 * cleared, and an unknown name gives a NOT_FOUND error. Without a name, every cache that
 * CacheProvider reports is cleared, and the clear-all is logged as a warning.
 */
package com.obvavik.cache;

import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

/**
 * A generator to clear one or all caches.
 */
@Output(types = { OutputType.XML, OutputType.JSON })
public final class ClearCache implements Generator, SingleCheck {

  // The declared content permission and the returned check both require system administration.
  @ContentPermission(AdminSystemCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String name = req.getParameter(StandardParameters.name);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("clear-cache");

    if (name != null) {
      boolean cleared = CacheProvider.clearCache(name);
      // An unknown name stops here: nothing is printed for the cache and nothing is written to the
      // security log.
      if (!cleared) {
        res.setError(GeneratorStatus.NOT_FOUND, "Cache not found with specified name.");
        return;
      }
      // A single cache is logged at info level only after it has cleared; a clear-all is logged at
      // warning level before any cache is touched.
      SecurityLog.info(SecurityLog.EventType.OTHER, "Clearing cache '{}'", name);
      print(name, out);
    } else {
      SecurityLog.warn(SecurityLog.EventType.OTHER, "Clearing all caches");
      out.startCollection("caches", OutputPrinter.CollectionOption.JSON_ONLY);
      for (String n : CacheProvider.cacheNames()) {
        // The result is ignored here, since each name comes from CacheProvider's own list.
        CacheProvider.clearCache(n);
        print(n, out);
      }
      out.endCollection();
    }
    out.endObject();
    out.flush();
  }

  // Writes one cache object holding only its name.
  private static void print(String name, OutputPrinter out) {
    out.startObject("cache");
    out.field("name", name);
    out.endObject();
  }
}
