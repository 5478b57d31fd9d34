package com.obvavik.base.security;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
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
 * the full level, asks its VERSION); {@link #scan(File)} has clamd scan a file.
 */
public final class ClamAVCheck extends HealthCheck {

  /** The default port of clamd. */
  private static final int DEFAULT_PORT = 3310;

  /**
   * Limits both connecting to clamd and waiting for its answer to PING or VERSION.
   */
  private static final int TIMEOUT_MS = 3000;

  /** How long clamd may take to scan a file. */
  private static final int SCAN_TIMEOUT_MS = 60000;

  /**
   * Null when the setting cannot be read. execute reports it, and scan throws.
   */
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
      // Without a scheme, "host:port" would be parsed as scheme "host". With the prefix,
      // "scanner:3311" gives host "scanner" and port 3311, and "scanner" gives port -1 and so
      // 3310. A host that is not a server name leaves getHost null, which is reported like an
      // unreadable value.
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
      // The answer has its terminating NUL removed and is trimmed, so a live clamd gives exactly
      // "PONG".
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

  /**
   * Scans a file: sends it to clamd with the INSTREAM command, in chunks each preceded by its
   * length (4 bytes, big-endian), ended by a chunk of length 0.
   *
   * @param file the file to scan
   *
   * @return the answer of clamd: "stream: OK" for a clean file, "stream: {signature} FOUND" for an
   *         infected one, else an error
   *
   * @throws IOException if the setting cannot be read or clamd does not answer
   */
  public String scan(File file) throws IOException {
    String h = this.host;
    if (h == null) throw new IOException("Invalid malware scanner setting: " + this.setting);
    try (Socket socket = new Socket(); InputStream data = new FileInputStream(file)) {
      socket.connect(new InetSocketAddress(h, this.port), TIMEOUT_MS);
      // Longer than TIMEOUT_MS because clamd answers only after it has read and scanned the whole
      // stream.
      socket.setSoTimeout(SCAN_TIMEOUT_MS);
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      // The "z" prefix makes a NUL-terminated command. clamd ends its answer with NUL as well,
      // which is stripped below.
      out.write("zINSTREAM\0".getBytes(StandardCharsets.US_ASCII));
      byte[] chunk = new byte[8192];
      for (int n = data.read(chunk); n != -1; n = data.read(chunk)) {
        // DataOutputStream writes the int as 4 bytes, big-endian, as INSTREAM requires before each
        // chunk.
        out.writeInt(n);
        out.write(chunk, 0, n);
      }
      // A chunk of length 0 ends the stream. Only then does clamd scan and answer.
      out.writeInt(0);
      out.flush();
      // Reads until 1024 bytes or end of stream, so an answer longer than that is cut short.
      byte[] answer = socket.getInputStream().readNBytes(1024);
      return new String(answer, StandardCharsets.US_ASCII).replace("\0", "").trim();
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
