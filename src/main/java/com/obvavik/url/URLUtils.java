package com.obvavik.url;

import com.obvavik.base.FoundationException;
import com.obvavik.base.url.URLConfig;
import com.obvavik.base.url.URLFiles;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class URLUtils {

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(URLUtils.class);

  private URLUtils() {}

  /**
   * Finds the URL configuration suitable to resolve the URL metadata.
   *
   * @param url       The URL to find the configuration for
   * @param type      The predefined type, if available
   * @param mediatype The mediatype, if known
   *
   * @return The configuration, or <code>null</code> if none matched the URL
   *
   * @throws FoundationException If the URL configuration file can't be loaded
   */
  public static @Nullable URLConfig findURLConfig(URL url, @Nullable String type, @Nullable String mediatype) throws FoundationException {
    // An explicit type always wins, and domain and mediatype are then ignored. A failure to load
    // it is rethrown rather than treated as no match.
    if (type != null) {
      try {
        return URLFiles.loadURLConfig(type, null);
      } catch (FoundationException ex) {
        LOGGER.error("Failed to load URL config file for type {}", type, ex);
        throw new FoundationException("Failed to load URL config file for type " + type);
      }
    } else {
      return findByDomainMediatype(url.getHost(), mediatype);
    }
  }

  /**
   * Finds the relevant config based on domain and mediatype.
   *
   * <p>It looks for:
   * <ol>
   *   <li>An exact mediatype and domain match.</li>
   *   <li>An exact domain match with any mediatype.</li>
   *   <li>An exact mediatype with any domain.</li>
   *   <li>Any mediatype and any domain.</li>
   * </ol>
   *
   * @param domain    The domain name
   * @param mediatype The mediatype if known
   *
   * @return The matching URL configuration or <code>null</code>
   */
  private static @Nullable URLConfig findByDomainMediatype(String domain, @Nullable String mediatype) {
    List<String> types = new ArrayList<>(URLFiles.listAvailableTypes(null));

    // Order so that we get a stable set of type
    Collections.sort(types);

    URLConfig anyDomainsOrMediatypes = null;
    List<URLConfig> mediatypeDomainMatches = new ArrayList<>();
    List<URLConfig> domainMatches = new ArrayList<>();
    List<URLConfig> mediatypeMatches = new ArrayList<>();

    for (String type : types) {
      try {
        URLConfig config = URLFiles.loadURLConfig(type, null);
        if (config != null) {
          // Only the first catch-all config in sorted order is kept as the last fallback.
          if (anyDomainsOrMediatypes == null && config.matchAnyDomain() && config.matchAnyMediatype()) {
            anyDomainsOrMediatypes = config;
          }
          if (mediatype != null && config.matchMediatypes(mediatype) && config.matchDomain(domain)) {
            mediatypeDomainMatches.add(config);
          }
          if (config.matchDomain(domain) && config.matchAnyMediatype()) {
            domainMatches.add(config);
          }
          if (mediatype != null && config.matchMediatypes(mediatype) && config.matchAnyDomain()) {
            mediatypeMatches.add(config);
          }
        }
      } catch (FoundationException ex) {
        // A config that fails to load is logged and skipped, so one bad file does not stop
        // matching on the rest.
        LOGGER.error("Failed to load URL config file for type {}", type, ex);
      }
    }

    if (!mediatypeDomainMatches.isEmpty())  return mediatypeDomainMatches.getFirst();
    if (!domainMatches.isEmpty())           return domainMatches.getFirst();
    if (!mediatypeMatches.isEmpty())        return mediatypeMatches.getFirst();
    return anyDomainsOrMediatypes;
  }

}
