package com.obvavik.load;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.obvavik.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the loading zone tests share: the group "acme-docs" of the project "acme", uploads to the
 * LoadingZoneUpload servlet (a multipart body built by hand), and waiting for a background thread
 * to end by reading its entries in the process log.
 */
final class Uploads {

  /** The group that the files are loaded into. */
  static final String GROUP = "acme-docs";

  private Uploads() {
  }

  /** Creates the project "acme" and its group "acme-docs" (they may exist already). */
  static void createGroup(TestServer server) {
    server.admin("POST", "/members/admin/create-group.xml", "shortname", "acme", "description", "Acme", "project", "true");
    server.admin("POST", "/members/admin/create-group.xml", "shortname", "docs", "projectname", "acme", "description", "Acme docs");
  }

  /**
   * Uploads files as the administrator.
   *
   * @param query the query of the request, for example "?group=acme-docs&uploadid=x"
   * @param files file names and contents (String or byte[])
   */
  static HttpResponse<String> upload(TestServer server, String query, Object... files) {
    String boundary = "----obvavik" + System.nanoTime();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int i = 0; i + 1 < files.length; i += 2) {
      byte[] data = files[i + 1] instanceof byte[] b ? b : files[i + 1].toString().getBytes(StandardCharsets.UTF_8);
      body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + files[i]
          + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      body.writeBytes(data);
      body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    }
    body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port
            + "/ps/servlet/com.obvavik.load.servlets.LoadingZoneUpload" + query))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
            (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8)))
        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
    try {
      return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(ex);
    }
  }

  /** A portable PSML document. */
  static String psml(String title) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document level=\"portable\"><documentinfo><uri title=\"" + title
        + "\"><displaytitle>" + title + "</displaytitle></uri></documentinfo><section id=\"title\"><fragment id=\"1\">"
        + "<heading level=\"1\">" + title + "</heading></fragment></section></document>";
  }

  /** A zip of names and contents. */
  static byte[] zip(String... entries) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      for (int i = 0; i + 1 < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry(entries[i]));
        zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    return out.toByteArray();
  }

  /** The ID of the thread that a response describes. */
  static String threadId(String xml) {
    Matcher m = Pattern.compile("<thread id=\"([^\"]+)\"").matcher(xml);
    assertTrue(m.find(), xml);
    return m.group(1);
  }

  /**
   * Waits for a background thread to end and returns its entries in the process log.
   */
  static String awaitEnd(TestServer server, String threadId) {
    return awaitEntry(server, threadId, "type=\"end\"");
  }

  /**
   * Waits for an entry of a background thread with some text in the process log, and returns its
   * entries (the threads that it starts, an archive for example, write under its ticket too).
   */
  static String awaitEntry(TestServer server, String threadId, String text) {
    Path log = server.webapp.resolve("WEB-INF/state/logs/process/process.xlog");
    String ticket = "ticket=\"" + threadId + "\"";
    try {
      for (int i = 0; i < 300; i++) {
        if (Files.exists(log)) {
          StringBuilder entries = new StringBuilder();
          for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
            if (line.contains(ticket)) entries.append(line).append('\n');
          }
          if (entries.indexOf(text) >= 0) return entries.toString();
        }
        Thread.sleep(100);
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    return fail("Thread " + threadId + " did not log " + text);
  }

}
