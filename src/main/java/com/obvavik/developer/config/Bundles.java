package com.obvavik.developer.config;

import com.obvavik.common.io.Template;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Utility methods for Bundles.
 *
 *
 */
final class Bundles {

  private Bundles() {}

  /**
   * Return the appropriate bundle based on the type.
   *
   * @param type  The type of bundle to get (may be <code>null</code>).
   * @param name  The name of the bundle (may be <code>null</code>).
   *
   * @return the object; can be <code>null</code> if no valid bundle of the
   *         specified type.
   */
  static @Nullable Bundle getInstance(String type, String name) {
    // A name with a separator, a NUL or a dot folder would reach outside the bundle's own type
    // folder once it is joined into a path, so no bundle is made for it.
    if (!isSingleSegment(name))
      return null;
    if ("document".equals(type))
      return new DocConfigBundle(name);
    else if ("psml-document".equals(type))
      return new PSMLDocConfigBundle(name);
    else if ("url".equals(type))
      return new URLConfigBundle(name);
    else if ("publication".equals(type))
      return new PublicationConfigBundle(name);
    // Unknown or null types give no bundle rather than an exception.
    return null;
  }

  /**
   * Indicates whether the bundle name designates a single folder within its type folder.
   *
   * @param name The name of the bundle (may be <code>null</code>).
   *
   * @return <code>true</code> if the name contains no path separator and is not a relative folder reference.
   */
  private static boolean isSingleSegment(String name) {
    // Null is let through here; the type check below decides the result.
    if (name == null) return true;
    return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
        && !".".equals(name) && !"..".equals(name);
  }


  /**
   * Return the appropriate bundle based on the specified location.
   *
   * @param location  The relative path of a file within the WEB-INF folder;
   *                  must not be <code>null</code>.
   *
   * @return the object; can be <code>null</code> if no valid bundle.
   */
  static Bundle forLocation(String location) {
    // Only document-style locations are recognised, so a publication file location gives the same
    // result as any other non-matching path.
    return DocConfigBundle.forLocation(location);
  }

  /**
   * Return a list of all the bundles in the template kit of the specified webapp.
   *
   * @param template    The template kit folder relative to webapp (may be <code>null</code>).
   * @param webapp      The webapp folder (in most cases, the context path).
   * @param type        The type of bundle to include (may be <code>null</code>).
   *
   * @return the list of bundles contained in the specified template and type.
   */
  static List<String> list(Template template, File webapp, String type) {
    if ("document".equals(type))
      return DocConfigBundle.list(template, webapp);
    else if ("psml-document".equals(type))
      return PSMLDocConfigBundle.list(template, webapp);
    else if ("url".equals(type))
      return URLConfigBundle.list(template, webapp);
    else if ("publication".equals(type))
      return PublicationConfigBundle.list(template, webapp);
    // An unknown or null type lists nothing, so callers can loop over the result without a null
    // check.
    return Collections.emptyList();
  }

}
