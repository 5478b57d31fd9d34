package com.obvavik.webhook.manager;

import com.obvavik.base.changes.ChangesBatch;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A webhook: where to post, and which changes to post.
 *
 * <p>Defined in the properties of the admin group, by name:
 * <pre>
 * webhook.NAME.url=https://example.org/hook     (required, http or https)
 * webhook.NAME.actions=create,modify            (default *: every action)
 * webhook.NAME.types=document,comment           (default *: every type)
 * webhook.NAME.groups=acme-dev                  (default: every group)
 * webhook.NAME.secret=...                       (optional: signs the body)
 * </pre>
 * The server start is the change of action "start" and type "server".
 *
 * @param name    the name of the webhook
 * @param url     where to post
 * @param actions the actions posted, or "*"
 * @param types   the types posted, or "*"
 * @param groups  the groups whose changes are posted, empty for all
 * @param secret  the key of the body signature, if any
 */
public record EventFilter(String name, URI url, Set<String> actions, Set<String> types, Set<String> groups,
    @Nullable String secret) {

  /**
   * @param change a change
   *
   * @return whether this webhook posts it: its action and type are listed, and it concerns one of
   *         the groups when groups are listed.
   */
  public boolean matches(ChangesBatch.Change change) {
    // A "*" anywhere in the list matches every action; types follow the same rule.
    if (!this.actions.contains("*") && !this.actions.contains(change.action())) return false;
    if (!this.types.contains("*") && !this.types.contains(change.type())) return false;
    // No groups listed matches every change, even one with no groups; otherwise a change without
    // groups never matches.
    if (this.groups.isEmpty()) return true;
    for (String g : change.groups()) {
      if (this.groups.contains(g)) return true;
    }
    return false;
  }

  /**
   * Reads the webhooks defined in properties.
   *
   * @param properties the properties
   *
   * @return the valid webhooks
   *
   * @throws IllegalArgumentException if a webhook has no valid http(s) URL
   */
  public static List<EventFilter> load(Properties properties) {
    Set<String> names = new LinkedHashSet<>();
    for (String key : properties.stringPropertyNames()) {
      // Only a key ending in ".url" defines a webhook: "webhook.ci.url" gives the name "ci", 8 and
      // 4 being the lengths of "webhook." and ".url".
      if (key.startsWith("webhook.") && key.endsWith(".url")) names.add(key.substring(8, key.length() - 4));
    }
    // Sorted by name; one invalid URL makes the whole load throw, so no webhook is returned.
    return names.stream().sorted().map(n -> of(n, properties)).toList();
  }

  private static EventFilter of(String name, Properties p) {
    String prefix = "webhook." + name + ".";
    URI url;
    try {
      // A missing url becomes an empty URI, which is then rejected for having no scheme or host.
      url = URI.create(p.getProperty(prefix + "url", "").trim());
    } catch (IllegalArgumentException ex) {
      throw new IllegalArgumentException("Invalid URL for webhook " + name, ex);
    }
    // && binds before ||: rejects any scheme but lower-case http or https, and any URL without a
    // host.
    if (!"http".equals(url.getScheme()) && !"https".equals(url.getScheme()) || url.getHost() == null) {
      throw new IllegalArgumentException("Webhook " + name + " needs an http or https URL");
    }
    String secret = p.getProperty(prefix + "secret");
    // A blank secret counts as none, so the body is posted unsigned.
    return new EventFilter(name, url, set(p.getProperty(prefix + "actions", "*")), set(p.getProperty(prefix + "types", "*")),
        set(p.getProperty(prefix + "groups", "")), secret == null || secret.isBlank() ? null : secret.trim());
  }

  private static Set<String> set(String list) {
    Set<String> s = new LinkedHashSet<>();
    Arrays.stream(list.split(",")).map(String::trim).filter(v -> !v.isEmpty()).forEach(s::add);
    // Empty entries are dropped ("a,,b" gives a and b); the copy is unmodifiable and keeps no
    // order.
    return Set.copyOf(s);
  }

}
