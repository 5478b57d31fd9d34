/*
 * Applies named, comma-separated text transforms to file names and paths. transform(in,
 * transforms) upper-cases the list, runs each named constant's transform in the given order, and
 * always finishes with RuleUtils.toValidFilename using '_'. transformPath splits a path on '/' and
 * applies that same pipeline to each name between slashes.
 */
package com.obvavik.util;

import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.util.Strings;

public enum FilenameTransform {
  CHARFOLDING {
    @Override
    public String transform(String in) {
      return Strings.removeDiacritics(in);
    }
  }, LOWERCASE {
    @Override
    public String transform(String in) {
      if (in == null) return null;
      return in.toLowerCase();
    }
  }, UPPERCASE {
    @Override
    public String transform(String in) {
      if (in == null) return null;
      return in.toUpperCase();
    }
  }, UNDERSCORE {
    @Override
    public String transform(String in) {
      return RuleUtils.toValidFilename(in.replace(' ', '_'), '_');
    }
  }, HYPHEN {
    @Override
    public String transform(String in) {
      return RuleUtils.toValidFilename(in.replace(' ', '-'), '-');
    }
  }, TRIM {
    @Override
    public String transform(String in) {
      // Strips leading and trailing '-', '_' and spaces but keeps inner ones; "_a b-" becomes "a
      // b".
      if (in == null || in.isEmpty())
        return in;
      StringBuilder out = new StringBuilder(in);
      while (!out.isEmpty()) {
        char first = out.charAt(0);
        if (first == '-' || first == '_' || first == ' ') {
          out.delete(0, 1);
        } else {
          break;
        }
      }
      while (!out.isEmpty()) {
        char last = out.charAt(out.length() - 1);
        if (last == '-' || last == '_' || last == ' ') {
          out.setLength(out.length() - 1);
        } else {
          break;
        }
      }
      return out.toString();
    }
  };

  public abstract String transform(String in);

  public static String transform(String in, String transforms) {
    String[] names = Strings.split(transforms.toUpperCase(), ',');
    String out = in;
    for (String name : names) {
      if (!name.isEmpty()) {
        // Enum valueOf throws IllegalArgumentException for an unknown name, so a misspelled
        // transform fails the whole call.
        FilenameTransform t = FilenameTransform.valueOf(name);
        if (t != null) {
          out = t.transform(out);
        }
      }
    }
    out = RuleUtils.toValidFilename(out, '_');
    return out;
  }

  public static String transformPath(String path, String transforms) {
    StringBuilder transformed = new StringBuilder();
    // The lookarounds split before and after each '/', keeping slashes as their own elements:
    // "a//b" gives a, /, /, b.
    String[] elements = path.split("((?<=/)|(?=/))");
    boolean ignoreNextIfSlash = false;
    for (String element : elements) {
      // Do not append anything if previous element was a trimmed slash
      if ("/".equals(element)) {
        // End any array of elements split by many '/'
        if (!ignoreNextIfSlash) {
          transformed.append('/');
        }
        // Collapses runs of slashes: only the first '/' of a run is appended, so "a//b" becomes
        // "a/b" with each name transformed.
        ignoreNextIfSlash = true;
      } else {
        transformed.append(transform(element, transforms));
        ignoreNextIfSlash = false;
      }
    }
    return transformed.toString();
  }
}
