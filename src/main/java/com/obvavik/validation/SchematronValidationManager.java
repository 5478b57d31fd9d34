/*
 * Validates a document against its group's default Schematron schema and keeps the results in a
 * persistent cache. getValidationResults builds a key from the group name and URI id, and reuses a
 * cached entry only when its stored version matches one recomputed from the document and schema
 * modification times. On a miss or a stale entry it calls validate, which compiles or reuses a
 * Validator, streams the document as PSML and sends every document the schema loads through
 * SchematronURIResolver. Failures come back as results carrying a message rather than as
 * exceptions.
 */
package com.obvavik.validation;

import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.xml.Schematron;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.jspecify.annotations.Nullable;
import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.Validator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchematronValidationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(SchematronValidationManager.class);

  private static final Pattern INCLUDES = Pattern.compile("include\\s+href=\"([^\"]+)\"");

  private static @Nullable SchematronValidationManager INSTANCE;

  /**
   * Compiled validators keyed by the schema's absolute path, a dash and schematronHash;
   * getValidator removes older keys for the same path, so each path keeps one entry.
   */
  private final Map<String, Validator> validators = new HashMap<>();

  /**
   * Entries keyed by buildCacheKey and checked against buildCacheVersion before reuse.
   */
  private final PersistentCache<String, CachedValidation> validationCache =
      PersistentCache.getInstance(CacheSpec.of("validation-results", String.class, CachedValidation.class, 10000L, 1024L));

  private SchematronValidationManager() {
  }

  public static SchematronValidationManager getInstance() {
    // Created on the first call; later calls share this manager and its validator map.
    if (INSTANCE == null) {
      INSTANCE = new SchematronValidationManager();
    }
    return INSTANCE;
  }

  public @Nullable ValidationResults getValidationResults(Group group, URI uri, Member member, Database db, @Nullable Map<String, String> cache) {
    File schematron = Validators.findDefaultSchema(group, uri);
    if (schematron == null) {
      LOGGER.debug("Default schematron not found for URI {} in group {}", uri.getPath(), group.getName());
      return new ValidationResults("Default schematron not found", true);
    }

    // Try to get validations from cache
    String key = buildCacheKey(group, uri);
    // The version changes when the document or any schema file changes: a last-modified time of
    // 5000 ms and a schema hash of 17 give 5017, and editing an include changes the hash and so
    // the version.
    long version = buildCacheVersion(uri, schematron);
    CachedValidation cached = this.validationCache.get(key);
    if (cached != null) {
      // A version mismatch means the document or schema changed after caching, so the stale entry
      // is dropped and the document revalidated.
      if (cached.version == version)
        return new ValidationResults(cached.results, true, false);
      // Remove from cache if version is wrong
      this.validationCache.remove(key);
    }

    // Validate
    ValidationResults results = validate(group, uri, schematron, member, db, cache);

    // Save to cache
    if (results != null && results.areCacheable()) {
      // validate marks results cacheable only when the URI resolver never loaded user details,
      // which it does on its first resolve call, so results that depended on resolved documents
      // are not stored.
      this.validationCache.put(key, new CachedValidation(results.getCachedResults(), version));
    }

    return results;
  }

  public @Nullable ValidationResults validate(Group group, URI uri, @Nullable File schematron, Member member, Database db, @Nullable Map<String, String> cache) {
    if (schematron == null) {
      LOGGER.debug("Default schematron not found for URI {} in group {}", uri.getPath(), group.getName());
      return new ValidationResults("Default schematron not found", true);
    }

    LOGGER.debug("Validating {} with schema {} in {}", uri.getUserTitle(), schematron, group.getName());
    Validator validator;
    try {
      validator = getValidator(schematron);
    } catch (SchematronException ex) {
      LOGGER.warn("Failed to validate URI {} in {}", uri.getId(), group.getName(), ex);
      String msg = ex.getMessage();
      // Replaces the library's generic compile message with the cause's message when there is one.
      if (msg != null && msg.startsWith("Unable to generate new Validator")) {
        Throwable cause = ex.getCause();
        msg = "Unable to generate schematron validator"+(cause != null && cause.getMessage() != null ?": "+cause.getMessage() : "");
      } else if (msg == null) {
        msg = "Unable to create schematron validator";
      }
      return new ValidationResults("Failed to validate: "+msg, false);
    }

    try {
      SchematronURIResolver uriresolver = new SchematronURIResolver(group, uri, member, db);
      uriresolver.setServerFromURI(uri);
      // The caller's map of 'ps:' responses is shared across validations; with a null map the
      // resolver caches nothing.
      uriresolver.setResponseCache(cache);
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      // Request the content in PSML format
      resolver.setPSMLFormat(true);
      try (InputStream content = resolver.getContent(db)) {
        Source source = new StreamSource(content);
        source.setSystemId(URIRule.getURIString(uri));
        // Every document or 'ps:' URI the schema loads during validation goes through the attached
        // resolver.
        SchematronResult result = validator.resolver(uriresolver).validate(source);
        boolean cacheable = !uriresolver.wasUsed();
        return new ValidationResults(new CachedResults(result), cacheable, uriresolver.urlMetadataRequested());
      }

    } catch (SchematronException ex) {
      LOGGER.warn("Failed to validate URI {} in {}", uri.getId(), group.getName(), ex);
      return new ValidationResults("Failed to validate: "+ex.getMessage(), false);
    } catch (URIException | IOException ex) {
      LOGGER.error("Failed to load content for validation of URI {} in {}", uri.getId(), group.getName(), ex);
      return new ValidationResults("Failed to load content: "+ex.getMessage(), false);
    }
  }

  private String buildCacheKey(Group group, URI uri) {
    return group.getName() + "-" + uri.getId();
  }

  private long buildCacheVersion(URI uri, File schematron) {
    // Use URI last modified date and the schematron modification times to assess the version
    return uri.getLastModified().getTime() + schematronHash(schematron);
  }

  private Validator getValidator(File schematron) throws SchematronException {
    // For /t/a.sch with hash 42 the key is /t/a.sch-42; any schema edit gives a new hash, so the
    // lookup misses and a fresh validator is compiled.
    String key = schematron.getAbsolutePath() + "-" + schematronHash(schematron);
    Validator validator = this.validators.get(key);
    if (validator == null) {
      // Remove all validators for the actual schematron regardless of the version
      this.validators.entrySet().removeIf(existing -> existing.getKey().startsWith(schematron.getAbsolutePath() + "-"));

      // Create new schematron
      validator = Schematron.newValidator(new StreamSource(schematron));
      this.validators.put(key, validator);
    }
    return validator;
  }

  private int schematronHash(File schematron) {
    List<Long> modifieds = new ArrayList<>();
    // The schema's own modification time comes first, so editing the schema changes the hash.
    modifieds.add(schematron.lastModified());

    try {
      // Try to get modifieds of includes to validate the cache key
      String content = Files.readString(schematron.toPath());
      Matcher matcher = INCLUDES.matcher(content);
      while (matcher.find()) {
        String path = matcher.group(1);
        // Include paths resolve against the schema's directory; File.lastModified returns 0 for a
        // missing file, which still adds a fixed value.
        File file = new File(schematron.getParent(), path);
        modifieds.add(file.lastModified());
      }
    } catch (IOException ex) {
      // Log, it's not a big deal. If the URI changes, it will appropriately invalidate the cache anyway.
      LOGGER.warn("Failed to read schematron: " + schematron.getName(), ex);
    }

    // The result depends on the order of the times, which follows the order of includes in the
    // file.
    return Arrays.hashCode(modifieds.toArray());
  }

  /**
   * Pairs cached results with the version they were computed for, so getValidationResults can spot
   * stale entries.
   */
  private static final class CachedValidation implements Serializable {

    private static final long serialVersionUID = 20260225L;

    private final CachedResults results;

    private final long version;

    private CachedValidation(CachedResults results, long version) {
      this.results = results;
      this.version = version;
    }
  }

}
