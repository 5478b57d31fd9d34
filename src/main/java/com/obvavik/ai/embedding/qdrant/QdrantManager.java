package com.obvavik.ai.embedding.qdrant;

import com.obvavik.ai.config.AIConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.jspecify.annotations.Nullable;

/**
 * The connection to the Qdrant vector database, over its HTTP API.
 */
public final class QdrantManager {

  private static volatile @Nullable String url = null;

  private static volatile @Nullable HttpClient client = null;

  private QdrantManager() {
  }

  /**
   * @param config the configuration (on)
   */
  public static void init(AIConfig config) {
    url = config.getQdrantUrl();
    // The timeout covers only making the connection; each request sets its own timeout.
    client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
  }

  /**
   * @return whether a connection is configured.
   */
  public static boolean isInitialised() {
    // Both fields must be set; shutdown clears both.
    return client != null && url != null;
  }

  /**
   * Asks Qdrant whether it is healthy ({@code GET /healthz}).
   *
   * @return null if healthy, else what went wrong
   */
  public static @Nullable String check() {
    // Read once into locals, so a shutdown during the call cannot null them between the check and
    // their use.
    HttpClient c = client;
    String u = url;
    if (c == null || u == null) return "Qdrant is not configured";
    try {
      HttpResponse<Void> res = c.send(HttpRequest.newBuilder(URI.create(u.replaceAll("/$", "") + "/healthz"))
          .timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.discarding());
      // Only 200 counts as healthy; any other status is reported with its number.
      return res.statusCode() == 200 ? null : "Qdrant answered HTTP " + res.statusCode();
    } catch (IOException | IllegalArgumentException ex) {
      return "Qdrant unreachable: " + ex.getMessage();
    } catch (InterruptedException ex) {
      // Restores the interrupt flag, so callers still see the interrupt.
      Thread.currentThread().interrupt();
      return "Interrupted";
    }
  }

  /**
   * Closes the connection.
   */
  public static void shutdown() {
    client = null;
    url = null;
  }

}
