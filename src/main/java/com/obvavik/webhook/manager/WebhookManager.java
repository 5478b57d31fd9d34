package com.obvavik.webhook.manager;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts changes to the webhooks whose {@link EventFilter} matches them.
 *
 * <p>The webhooks are loaded from the properties of the admin group ({@link #reloadEventFilters});
 * a change reaches the manager through {@link #changed(ChangesBatch.Change)}. Each matching
 * webhook gets a POST of {@code {"webhook": name, "event": {action, type, id, name, groups, date}}}
 * in JSON, signed with its secret in the header {@code X-ObvaVik-Signature: sha256=<hex HMAC>}.
 * Posts are sent one at a time in the background. Global settings: {@code webhooksEnabled}
 * (true), {@code webhookTimeout} (seconds, 10).
 */
public final class WebhookManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebhookManager.class);

  private static final WebhookManager INSTANCE = new WebhookManager();

  private static final ObjectMapper JSON = new ObjectMapper();

  private volatile List<EventFilter> filters = List.of();

  private volatile boolean enabled = true;

  private volatile Duration timeout = Duration.ofSeconds(10);

  /**
   * Set and cleared together under the lock; null means stopped.
   */
  private @Nullable ExecutorService sender = null;

  private @Nullable HttpClient client = null;

  private WebhookManager() {
  }

  /**
   * @return the single instance.
   */
  public static WebhookManager getInstance() {
    return INSTANCE;
  }

  /**
   * Starts without a database: no webhook is defined until the filters are loaded.
   */
  public synchronized void start() {
    // The timeout read here fixes the connect timeout of the client; a later change affects only
    // the request timeout of each post.
    readSettings();
    // A second start keeps the running executor and client.
    if (this.sender == null) {
      // A single daemon thread sends posts in order, one at a time, and does not keep the JVM
      // alive.
      this.sender = Executors.newSingleThreadExecutor(Thread.ofPlatform().name("ps-webhooks").daemon(true).factory());
      this.client = HttpClient.newBuilder().connectTimeout(this.timeout).build();
    }
    LOGGER.info("Webhooks started ({} defined)", this.filters.size());
  }

  /**
   * Loads the webhooks from the database and starts.
   *
   * @param db the database
   */
  public void start(Database db) {
    // Loaded first so the start message counts the webhooks.
    reloadEventFilters(db);
    start();
  }

  /**
   * Posts the server start (action "start", type "server") to the webhooks that want it.
   */
  public void serverStart() {
    changed(new ChangesBatch.Change(new java.util.Date(), "start", "server", null, GlobalSettings.getWebsiteAddress(), List.of()));
  }

  /**
   * Stops posting; posts under way are given a few seconds.
   */
  public synchronized void stop() {
    ExecutorService s = this.sender;
    // Cleared first so changed stops queuing; queued posts get 5 seconds, after which those not
    // started are dropped and the running one is interrupted.
    this.sender = null;
    this.client = null;
    if (s == null) return;
    s.shutdown();
    try {
      if (!s.awaitTermination(5, TimeUnit.SECONDS)) s.shutdownNow();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Loads the webhooks from the properties of the admin group; on error the current ones stay.
   *
   * @param db the database
   */
  public void reloadEventFilters(Database db) {
    try {
      Group admin = DatabaseQuery.getAdminGroup(db);
      if (admin == null) {
        LOGGER.warn("No admin group: no webhooks");
        // No admin group clears the webhooks, whereas an error keeps the current ones.
        this.filters = List.of();
        return;
      }
      // One invalid webhook throws, so the previous list stays whole.
      this.filters = EventFilter.load(GroupProperties.get(db, admin));
      LOGGER.info("Loaded {} webhook(s)", this.filters.size());
    } catch (IOException | com.obvavik.db.DatabaseException | IllegalArgumentException | IllegalStateException ex) {
      LOGGER.error("Unable to load the webhooks: {}", ex.getMessage());
    }
  }

  /**
   * Reads the global settings again.
   */
  public static void updateSettings() {
    INSTANCE.readSettings();
  }

  /**
   * @return the webhooks loaded.
   */
  public List<EventFilter> getEventFilters() {
    return this.filters;
  }

  /**
   * Posts a change to every webhook that matches it.
   *
   * @param change the change
   *
   * @return the names of the webhooks it is posted to
   */
  public List<String> changed(ChangesBatch.Change change) {
    List<String> names = new ArrayList<>();
    ExecutorService s;
    HttpClient c;
    // Read together under the lock so a post never pairs the executor of one start with the client
    // of another.
    synchronized (this) {
      s = this.sender;
      c = this.client;
    }
    // Disabled or stopped: nothing is posted and the list is empty.
    if (!this.enabled || s == null || c == null) return names;
    for (EventFilter f : this.filters) {
      if (!f.matches(change)) continue;
      names.add(f.name());
      // Built on the calling thread, so the change is read before the post is queued.
      String body = body(f, change);
      try {
        s.execute(() -> post(c, f, body));
      } catch (java.util.concurrent.RejectedExecutionException ex) {
        LOGGER.warn("Webhook {} not posted: stopping", f.name());
      }
    }
    return names;
  }

  private void readSettings() {
    this.enabled = GlobalSettings.getBoolean("webhooksEnabled", true);
    this.timeout = Duration.ofSeconds(Math.max(1, GlobalSettings.getLong("webhookTimeout", 10)));
  }

  private static String body(EventFilter f, ChangesBatch.Change change) {
    ObjectNode root = JSON.createObjectNode();
    root.put("webhook", f.name());
    ObjectNode event = root.putObject("event");
    event.put("action", change.action());
    event.put("type", change.type());
    // id and name are left out when null rather than written as JSON null.
    if (change.id() != null) event.put("id", change.id());
    if (change.name() != null) event.put("name", change.name());
    change.groups().forEach(event.putArray("groups")::add);
    // putArray always adds the array, so it is removed again to leave "groups" out when empty.
    if (change.groups().isEmpty()) event.remove("groups");
    // An ISO-8601 instant in UTC, ending in "Z".
    event.put("date", change.when().toInstant().toString());
    return root.toString();
  }

  /**
   * @param secret the key
   * @param body   the body
   *
   * @return the hex HMAC-SHA256 of the body
   */
  static String sign(String secret, String body) {
    // Key and body are both taken as UTF-8, so a receiver must hash the exact bytes posted to get
    // the same value.
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException ex) {
      // HmacSHA256 is required on every Java platform, so this is not expected.
      throw new IllegalStateException(ex);
    }
  }

  private void post(HttpClient c, EventFilter f, String body) {
    // The timeout is read at post time, so an updated setting applies to the next post.
    HttpRequest.Builder req = HttpRequest.newBuilder(f.url()).timeout(this.timeout)
        .header("Content-Type", "application/json; charset=UTF-8")
        .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
    if (f.secret() != null) req.header("X-ObvaVik-Signature", "sha256=" + sign(f.secret(), body));
    try {
      HttpResponse<Void> res = c.send(req.build(), HttpResponse.BodyHandlers.discarding());
      // A default HttpClient follows no redirects, so a 3xx is logged like an error; nothing is
      // retried.
      if (res.statusCode() >= 300) LOGGER.warn("Webhook {} answered HTTP {}", f.name(), res.statusCode());
    } catch (IOException ex) {
      LOGGER.warn("Webhook {} failed: {}", f.name(), ex.getMessage());
    } catch (InterruptedException ex) {
      // Raised by shutdownNow in stop; the flag is kept so the executor thread can end.
      Thread.currentThread().interrupt();
    }
  }

}
