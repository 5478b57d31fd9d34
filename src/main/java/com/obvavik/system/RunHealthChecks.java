/*
 * Runs health checks at a requested level and prints their results for callers passing
 * AdminSystemCheck. The category parameter limits which groups are registered into a fresh
 * HealthCheckHelper: ai, security or cache. An empty category registers all three, and any other
 * value registers none. The id parameter then runs one check, or all registered checks when empty,
 * and each check prints itself into the checks collection.
 */
package com.obvavik.system;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.health.AIHealthChecks;
import com.obvavik.base.cache.CacheDiskSpaceCheck;
import com.obvavik.base.cache.CacheStatusCheck;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.ClamAVCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.util.List;

/**
 * Runs health checks and returns results.
 */
@Output(types = { OutputType.JSON, OutputType.XML })
public final class RunHealthChecks implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    HealthCheckHelper service = new HealthCheckHelper();
    
    String category = req.getParameter("category", "");
    String id = req.getParameter("id", "");
    String level = req.getParameter("level", "standard");
    // The level is upper-cased before the enum lookup, so the default "standard" becomes STANDARD;
    // a name matching no constant makes valueOf throw IllegalArgumentException.
    HealthLevel healthLevel = HealthLevel.valueOf(level.toUpperCase());
    
    // Register available health checks based on category
    if (category.isEmpty() || "ai".equals(category)) {
      AIHealthChecks.registerAll(service, AIConfig.getInstance());
    }
    
    if (category.isEmpty() || "security".equals(category)) {
      String malwareScanner = GlobalSettings.getString("malwareScanner", "");
      // The ClamAV check is added only when the scanner setting is non-empty and is not "test".
      if (!malwareScanner.isEmpty() && !"test".equals(malwareScanner)) {
        service.register(ClamAVCheck.fromProperty(malwareScanner));
      }
    }
    
    if (category.isEmpty() || "cache".equals(category)) {
      service.register(new CacheStatusCheck());
      service.register(new CacheDiskSpaceCheck());
    }
    
    // Execute checks
    List<HealthCheck> checks;
    if (id.isEmpty()) {
      checks = service.execute(healthLevel);
    } else {
      // An id is looked up only among the checks registered above, so it must belong to the chosen
      // category.
      checks = service.execute(id, healthLevel);
    }
    
    // Output results
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("health-checks");
    out.startCollection("checks", OutputPrinter.CollectionOption.JSON_ONLY);
    
    for (HealthCheck check : checks) {
      // Each check writes its own entry, so its fields come from the HealthCheck implementation.
      check.print(out);
    }
    
    out.endCollection();
    out.endObject();
    out.flush();
  }
}
