package com.obvavik.base.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthLevel;

/**
 * Health check "clamav": the ClamAV daemon (clamd) that scans uploads for malware answers.
 *
 * <p>The scanner is the global setting "malwareScanner", as <code>clamav://host:port</code>,
 * <code>host:port</code> or <code>host</code> (port 3310). The check sends clamd a PING (and, at
 * the full level, asks its VERSION).
 */
public final class ClamAVCheck extends HealthCheck {

  /** The default port of clamd. */
  private static final int DEFAULT_PORT = 3310;

  private static final int TIMEOUT_MS = 3000;

  private final @Nullable String host;

  private final int port;

  private final String setting;

  private ClamAVCheck(@Nullable String host, int port, String setting) {
    this.host = host;
    this.port = port;
    this.setting = setting;
  }

  /**
   * @param property the value of the "malwareScanner" setting
   *
   * @return the check of that scanner; a value that cannot be read makes a check that reports it
   */
  public static ClamAVCheck fromProperty(String property) {
    String value = property.trim();
    try {
      URI uri = URI.create(value.contains("://") ? value : "clamav://" + value);
      String host = uri.getHost();
      int port = uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort();
      return new ClamAVCheck(host, port, property);
    } catch (IllegalArgumentException ex) {
      return new ClamAVCheck(null, DEFAULT_PORT, property);
    }
  }

  @Override
  public String id() {
    return "clamav";
  }

  @Override
  public void execute(HealthLevel level) {
    String h = this.host;
    if (h == null) {
      result("error", "Invalid malware scanner setting: " + this.setting);
      return;
    }
    try {
      String pong = command(h, "PING");
      if (!"PONG".equals(pong)) {
        result("error", "ClamAV at " + h + ":" + this.port + " answered: " + pong);
        return;
      }
      String text = "ClamAV at " + h + ":" + this.port + " answers";
      if (level == HealthLevel.FULL) text += " (" + command(h, "VERSION") + ")";
      result("ok", text);
    } catch (IOException ex) {
      result("error", "ClamAV at " + h + ":" + this.port + " does not answer: " + ex.getMessage());
    }
  }

  private String command(String h, String command) throws IOException {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(h, this.port), TIMEOUT_MS);
      socket.setSoTimeout(TIMEOUT_MS);
      OutputStream out = socket.getOutputStream();
      out.write(("z" + command + "\0").getBytes(StandardCharsets.US_ASCII));
      out.flush();
      InputStream in = socket.getInputStream();
      byte[] answer = in.readNBytes(1024);
      return new String(answer, StandardCharsets.US_ASCII).replace("\0", "").trim();
    }
  }

}
