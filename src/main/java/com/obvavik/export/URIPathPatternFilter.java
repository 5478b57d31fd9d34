package com.obvavik.export;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Matches URI paths against include and exclude patterns written relative to rootPath. In these
 * patterns, '?' matches any one character, '*' matches within one path segment, and '**' matches
 * across segments.
 */
public final class URIPathPatternFilter {
  
  /**
   * A list of files to exclude
   */
  private final List<String> excludePatterns = new ArrayList<>();
  
  /**
   * A list of files to include
   */
  private final List<String> includePatterns = new ArrayList<>();
  
  private final String rootPath;
  
  public URIPathPatternFilter(String rootpath) {
    this.rootPath = rootpath;
  }
  
  /**
   * @param patterns the patterns to exclude
   */
  public void addExcludePatterns(String @Nullable [] patterns) {
    if (patterns == null) return;
    for (String exc : patterns) {
      if (!exc.isEmpty()) {
        this.excludePatterns.add(createRegex(exc));
        // if you only specify a path, automatically exclude all files under that path
        if (exc.indexOf('*') == -1)
          this.excludePatterns.add(createRegex(exc+"/**"));
      }
    }
  }

  public boolean isExcluded(@Nullable String path) {
    if (path == null) return false;
    for (String exc : this.excludePatterns) {
      if (path.matches(exc)) return true;
    }
    return false;
  }

  public boolean isIncluded(@Nullable String path) {
    if (path == null) return false;
    // With no include patterns, every non-null path is included.
    if (this.includePatterns.isEmpty()) return true;
    for (String inc : this.includePatterns) {
      if (path.matches(inc)) return true;
    }
    return false;
  }

  public boolean hasPatterns() {
    return !this.includePatterns.isEmpty() || !this.excludePatterns.isEmpty();
  }

  /**
   * @param patterns the patterns to include
   */
  public void addIncludePatterns(String @Nullable [] patterns) {
    if (patterns == null) return;
    for (String inc : patterns) {
      if (!inc.isEmpty()) {
        this.includePatterns.add(createRegex(inc));
        // if you only specify a path, automatically include all files under that path (by default)
        if (inc.indexOf('*') == -1)
          this.includePatterns.add(createRegex(inc+"/**"));
      }
    }
  }
  
  /**
   * Converts a path string into a regex string
   */
  private String createRegex (String pattern) {
    return "^" + (this.rootPath + "/" + pattern)
        .replaceAll("[.()\\[\\]^$+]", "\\\\$0")
        .replace("?", ".")
        .replace("**", "[psdoublestar]")
        .replace("*", "([^/]*?)")
        .replace("[psdoublestar]", "(.*?)") + "$";
  }

}
