/*
 * Removes one entry from a named cache on an administrator's request and reports the outcome as
 * XML or JSON. The process method looks up the raw cache by name, converts the text key to the
 * cache's key type, removes the entry if present and writes a clear-entry object. Unknown caches
 * and unsupported or unparsable keys end in an error response, with nothing removed.
 */
package com.obvavik.cache;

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

import org.ehcache.Cache;

/**
 * Administrative generator to remove a specific key from a named cache.
 *
 * <p>Only caches with String or Long keys are supported. Requires administrative permissions.
 */
@Requires(parameters={"name", "key"})
@Output(types={ OutputType.XML, OutputType.JSON })
public final class RemoveCacheElement implements Generator, SingleCheck {

  /**
   * @return An instance of {@link AdminSystemCheck}.
   */
  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  // The raw cache is cast to Object keys so that the converted key can be passed whatever the
  // cache's declared key type is.
  @SuppressWarnings("unchecked")
  @Override
  public void process(GeneratorRequest req,
      GeneratorResponse res) throws IOException {

    String name = req.getParameter(StandardParameters.name);
    String key = req.getParameter(StandardParameters.key);
    assert name != null && key != null;

    CacheProvider.RawCache raw = CacheProvider.getRawCache(name);
    if (raw == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Cache not found with specified name.");
      return;
    }

    Cache<Object, Object> cache = (Cache<Object, Object>)raw.cache();
    Class<?> keyType = raw.keyType();

    Object typedKey;
    if (String.class.equals(keyType)) {
      typedKey = key;
    } else if (Long.class.equals(keyType) || long.class.equals(keyType)) {
      try {
        typedKey = Long.parseLong(key);
      } catch (NumberFormatException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid 'key': expected a Long value.");
        return;
      }
    } else {
      res.setError(GeneratorStatus.BAD_REQUEST, "Unsupported cache key type '" + keyType.getName() + "'. Only String or Long keys are supported.");
      return;
    }

    boolean removed = false;
    // removed is true only when the key was present before the call, so a missing key still gets a
    // normal response with removed false.
    if (cache.containsKey(typedKey)) {
      cache.remove(typedKey);
      removed = true;
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("clear-entry");
    out.startObject("cache");
    out.field("name", name);
    out.endObject();
    out.startObject("element");
    // The key is echoed as the raw request text, not as the converted value.
    out.field("key", key);
    out.field("removed", removed);
    out.endObject();
    out.endObject();
    out.flush();
  }

}
