/*
 * Stand-in for the ObvaVik publish engine: the separate server program that publish/Publisher posts
 * its jobs to, at http://localhost:{apiPort}{sitePrefix}/servlet/publisher (PublisherUtils). It
 * keeps the jobs it is given, in memory, and answers start ("publish"/"peek"), "check",
 * "checkall" and "cancel" in the XML form that publish/PublishResponseHandler parses. It does not
 * run publishing scripts: a job completes after a short delay, leaving a summary file in the
 * session folder, which it serves at {sitePrefix}/publish/session/... for
 * publish/SessionFileRetriever.
 * Written from its callers only.
 */
package org.obvavik.publishengine;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The publish engine stand-in servlet (web.xml: url-patterns {@code /servlet/publisher} and
 * {@code /publish/*}).
 *
 * <p>Request: form parameters {@code action} (publish, peek, check, checkall, cancel) and the
 * job parameters, among them {@code ps-processId}, {@code ps-uriId}, {@code ps-groupId}.
 * Init parameter {@code completionDelay}: milliseconds before a job completes (default 2000).
 *
 * <p>A completed job leaves {@code session/<job id>/result.xml} in the folder
 * {@code WEB-INF/state/publish} of the web application; {@code GET /publish/session/...} returns
 * the files of that session folder.
 *
 * <p>Response:
 * <pre>{@code <publisher action="check">
 *   <publish id="...">
 *     <parameters><param name="ps-started" value="..."/>...</parameters>
 *     <status>in-progress|complete|cancel</status>
 *     <message type="info" logged="true">...</message>
 *   </publish>
 * </publisher>}</pre>
 * Messages already returned once carry {@code logged="true"}; a check of an unknown job answers
 * an error message "This publishing action is not currently running.".
 */
public final class PublishEngineServlet extends HttpServlet {

  private static final long serialVersionUID = 20261212L;

  private static final AtomicLong SEQUENCE = new AtomicLong();

  /** A job and its messages. */
  static final class Job {
    final String id;
    final Map<String, String> parameters;
    final long started = System.currentTimeMillis();
    volatile String status = "in-progress";
    final List<String[]> messages = new ArrayList<>();
    int returned = 0;

    Job(String id, Map<String, String> parameters) {
      this.id = id;
      this.parameters = parameters;
      this.parameters.put("ps-started", Long.toString(this.started));
    }

    synchronized void message(String type, String text) {
      this.messages.add(new String[] {type, text});
    }
  }

  private final Map<String, Job> jobs = new ConcurrentHashMap<>();

  private transient ScheduledExecutorService timer;

  private long completionDelay = 2000;

  private transient Path folder;

  @Override
  public void init() throws ServletException {
    String delay = getInitParameter("completionDelay");
    if (delay != null) this.completionDelay = Long.parseLong(delay.trim());
    String real = getServletContext().getRealPath("/WEB-INF/state/publish");
    this.folder = Path.of(real != null ? real : System.getProperty("java.io.tmpdir") + "/obvavik-publish");
    this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "publish-engine-stand-in");
      t.setDaemon(true);
      return t;
    });
  }

  @Override
  public void destroy() {
    if (this.timer != null) this.timer.shutdownNow();
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String path = req.getPathInfo();
    if (!"/publish".equals(req.getServletPath()) || path == null || !path.startsWith("/session/")) {
      res.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Use POST");
      return;
    }
    Path session = this.folder.resolve("session").normalize();
    Path file = this.folder.resolve(path.substring(1)).normalize();
    if (!file.startsWith(session) || !Files.isRegularFile(file)) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND, "No such file");
      return;
    }
    String type = getServletContext().getMimeType(file.getFileName().toString());
    res.setContentType(type != null ? type : "application/octet-stream");
    res.setContentLengthLong(Files.size(file));
    Files.copy(file, res.getOutputStream());
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    req.setCharacterEncoding("UTF-8");
    String action = req.getParameter("action");
    if (action == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter action");
      return;
    }
    StringBuilder xml = new StringBuilder();
    xml.append("<publisher action=\"").append(escape(action)).append("\">");
    switch (action) {
      case "publish", "peek" -> start(req, xml);
      case "check" -> check(req, xml);
      case "checkall" -> this.jobs.values().forEach(j -> write(j, xml));
      case "cancel" -> cancel(req, xml);
      default -> {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action " + action);
        return;
      }
    }
    xml.append("</publisher>");
    res.setContentType("application/xml;charset=UTF-8");
    PrintWriter out = res.getWriter();
    out.write(xml.toString());
    out.flush();
  }

  private void start(HttpServletRequest req, StringBuilder xml) {
    Map<String, String> params = new LinkedHashMap<>();
    for (Map.Entry<String, String[]> p : req.getParameterMap().entrySet()) {
      if (!"action".equals(p.getKey()) && !"type".equals(p.getKey()) && p.getValue().length > 0) {
        params.put(p.getKey(), p.getValue()[0]);
      }
    }
    String id = params.get("ps-processId");
    if (id == null || id.isEmpty()) id = "id-" + System.currentTimeMillis() + "-" + SEQUENCE.incrementAndGet();
    Job job = new Job(id, params);
    job.message("info", "Publishing " + params.getOrDefault("ps-uriPath", params.getOrDefault("ps-groupName", id))
        + (params.containsKey("target") ? " with target " + params.get("target") : ""));
    this.jobs.put(id, job);
    this.timer.schedule(() -> complete(job), this.completionDelay, TimeUnit.MILLISECONDS);
    write(job, xml);
  }

  private void complete(Job job) {
    synchronized (job) {
      if (!"in-progress".equals(job.status)) return;
      String result = "session/" + job.id.replaceAll("[^A-Za-z0-9_.-]", "_") + "/result.xml";
      try {
        Path file = this.folder.resolve(result);
        Files.createDirectories(file.getParent());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<publish-result id=\"");
        xml.append(escape(job.id)).append("\">");
        job.parameters.forEach((k, v) -> {
          if (!k.toLowerCase().contains("token")) xml.append("<param name=\"").append(escape(k)).append("\" value=\"").append(escape(v)).append("\"/>");
        });
        xml.append("</publish-result>\n");
        Files.writeString(file, xml, StandardCharsets.UTF_8);
      } catch (IOException ex) {
        log("Unable to write " + result, ex);
        result = null;
      }
      job.status = "complete";
      job.message("complete", "Publication complete (publish engine stand-in, no script run)"
          + (result == null ? "" : ": " + result));
    }
  }

  private void check(HttpServletRequest req, StringBuilder xml) {
    String id = req.getParameter("ps-processId");
    if (id != null && !id.isEmpty()) {
      Job job = this.jobs.get(id);
      if (job == null) {
        notRunning(xml);
      } else {
        write(job, xml);
      }
      return;
    }
    String uriId = req.getParameter("ps-uriId");
    String groupId = req.getParameter("ps-groupId");
    for (Job job : this.jobs.values()) {
      if ((uriId != null && uriId.equals(job.parameters.get("ps-uriId")))
          || (uriId == null && groupId != null && groupId.equals(job.parameters.get("ps-groupId")))) {
        write(job, xml);
      }
    }
  }

  private void cancel(HttpServletRequest req, StringBuilder xml) {
    String id = req.getParameter("ps-processId");
    Job job = id == null ? null : this.jobs.get(id);
    if (job == null) {
      notRunning(xml);
      return;
    }
    synchronized (job) {
      if ("in-progress".equals(job.status)) {
        job.status = "cancel";
        job.message("cancel", "Publication cancelled");
      }
    }
    write(job, xml);
  }

  private static void notRunning(StringBuilder xml) {
    xml.append("<message type=\"error\">This publishing action is not currently running.</message>");
  }

  private static void write(Job job, StringBuilder xml) {
    synchronized (job) {
      xml.append("<publish id=\"").append(escape(job.id)).append("\">");
      xml.append("<parameters>");
      for (Map.Entry<String, String> p : job.parameters.entrySet()) {
        if (p.getKey().toLowerCase().contains("token")) continue;
        xml.append("<param name=\"").append(escape(p.getKey())).append("\" value=\"")
            .append(escape(p.getValue())).append("\"/>");
      }
      xml.append("</parameters>");
      xml.append("<status>").append(job.status).append("</status>");
      for (int i = 0; i < job.messages.size(); i++) {
        String[] m = job.messages.get(i);
        xml.append("<message type=\"").append(m[0]).append('"');
        if (i < job.returned) xml.append(" logged=\"true\"");
        xml.append('>').append(escape(m[1])).append("</message>");
      }
      job.returned = job.messages.size();
      xml.append("</publish>");
    }
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

}
