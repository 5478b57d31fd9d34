package com.obvavik.service;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.obvavik.furi.URIPattern;
import org.obvavik.furi.URIResolver;

/**
 * The registry of services for the API.
 */
public final class ServiceRegistry {

  /**
   * The URI patterns per HTTP method (GET, POST, PUT, etc)
   */
  private final Map<Service.HttpMethod,ServiceMap> registry = new EnumMap<>(Service.HttpMethod.class);

  /**
   * Create a new services registry.
   */
  public ServiceRegistry() {

    // create an internal mapping for each method
    for (Service.HttpMethod m : Service.HttpMethod.values()) {
      // Every enum constant gets a map here, so later lookups by method never return null.
      registry.put(m, new ServiceMap());
    }

  }

  /**
   * Register this service.
   *
   * @param service the service to register
   */
  public void register(Service service) throws IllegalArgumentException {
    Objects.requireNonNull(service, "No service to register.");
    // Registering a second service with the same pattern string replaces it in the map. The
    // pattern is still added to the list a second time.
    registry.get(service.method()).put(service.pattern(), service);
  }

  /**
   * Finds the service corresponding to this URL for the specified HTTP method.
   *
   * @param url    the URL as a string
   * @param method the HTTP method to use
   *
   * @return the corresponding service.
   */
  public @Nullable Service find(String url, Service.HttpMethod method) {
    return registry.get(method).get(url);
  }

  /**
   * Empties the registry.
   */
  public void clear() {
    for (ServiceMap services : registry.values()) {
      services.clear();
    }
  }

  private static class ServiceMap {

    /**
     * The services by URI pattern.
     */
    private final Map<String,Service> mapping = new ConcurrentHashMap<>();

    /**
     * The list of URI patterns to match against.
     */
    private final List<URIPattern> patterns = new ArrayList<>();

    public void put(URIPattern pattern, Service service) {
      // Services are keyed by the pattern's string form, which lets a URL that is literally that
      // pattern be found without resolving.
      this.mapping.put(pattern.toString(), service);
      // The pattern list is a plain ArrayList, so all access to it is synchronized on the list
      // itself.
      synchronized (this.patterns) {
        this.patterns.add(pattern);
      }
    }

    public @Nullable Service get(String url) {
      // An exact string match is tried first. Only when that fails is the URL resolved against the
      // pattern list, and the matching pattern's string is then used to look up the service.
      Service service = this.mapping.get(url);
      if (service == null) {
        URIResolver resolver = new URIResolver(url);
        URIPattern p;
        synchronized (this.patterns) {
          p = resolver.find(this.patterns);
        }
        if (p != null) {
          service = this.mapping.get(p.toString());
        }
      }
      return service;
    }

    public void clear() {
      this.mapping.clear();
      synchronized (this.patterns) {
        this.patterns.clear();
      }
    }

  }
}
