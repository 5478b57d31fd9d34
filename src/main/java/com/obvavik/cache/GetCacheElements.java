/*
 * Lists the keys of one named cache, a page at a time, for a system administrator. It reads the
 * page number and page size, passes the size through DatabaseQuery.getMaxPageSize, and looks up
 * the raw cache, giving NOT_FOUND for an unknown name. print gathers every key as a string, then
 * writes only the slice for the requested page, along with the total count and whether more keys
 * follow.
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
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ehcache.Cache;
import org.jspecify.annotations.Nullable;

/**
 * A generator to get all the items in the cache.
 *
 * <p>Only the keys are listed, paginated.
 */
@Requires(parameters = "name")
@Output(types = { OutputType.XML, OutputType.JSON })
public final class GetCacheElements implements Generator, SingleCheck {

  /**
   * Needs the parameter name
   */
  @ContentPermission(AdminSystemCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String name = req.getParameter(StandardParameters.name);
    // The @Requires annotation declares this parameter, and the assert only restates that it is
    // present.
    assert name != null;

    // Defaults are page 1 and 5000 per page; a value that is not a number throws
    // NumberFormatException.
    int page = Integer.parseInt(req.getParameter(StandardParameters.page, "1"));
    int perpage = Integer.parseInt(req.getParameter(StandardParameters.pagesize, "5000"));
    // The requested size is replaced by whatever getMaxPageSize returns for it.
    perpage = DatabaseQuery.getMaxPageSize(perpage);

    CacheProvider.RawCache raw = CacheProvider.getRawCache(name);
    if (raw == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Cache not found with specified 'name'.");
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    print(name, raw.cache(), page, perpage, out);
    out.flush();
  }

  private static void print(String name, @Nullable Cache<?, ?> cache, int page, int nbPerPage, OutputPrinter out) {
    // A raw entry with no cache writes nothing at all, though process still flushes the output.
    if (cache == null) return;
    out.startObject("cache");
    out.field("name", name);
    out.field("status", CacheProvider.manager().getStatus().toString());

    List<String> keys = new ArrayList<>();
    // Every key is collected whatever page is asked for, so the work grows with the cache's size;
    // the key order is the iterator's order.
    for (Iterator<?> iterator = cache.iterator(); iterator.hasNext();) {
      Cache.Entry<?, ?> entry = (Cache.Entry<?, ?>) iterator.next();
      keys.add(String.valueOf(entry.getKey()));
    }

    // For example, page 2 with 100 per page over 250 keys gives start 100 and end 200, and
    // limitreached is true. Page 3 gives 200 to 250, and limitreached is false. Page 4 gives start
    // 300 and end 250, so no elements are written.
    int start = (page - 1) * nbPerPage;
    int end = Math.min(start + nbPerPage, keys.size());

    out.startObject("keys");
    out.field("page", page);
    out.field("pagesize", nbPerPage);
    out.field("limitreached", end < keys.size());
    // This is the total number of keys in the cache, not the number written on this page.
    out.field("count", keys.size());
    out.startCollection("elements", OutputPrinter.CollectionOption.JSON_ONLY);
    for (int i = start; i < end; i++) {
      String key = keys.get(i);
      out.startObject("element");
      out.field("key", key);
      out.endObject();
    }
    out.endCollection();
    out.endObject();
    out.endObject();
  }

}
