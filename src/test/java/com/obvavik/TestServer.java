package com.obvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.common.properties.Settings;
import com.obvavik.ws.URIEndpoint;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.javax.server.config.JavaxWebSocketServletContainerInitializer;

/**
 * The web application started as `mvn jetty:run` starts it, from a copy of src/main/webapp, on a
 * free port, then set up by the Setup servlet on a new PostgreSQL database with its first
 * administrator. One server for all the tests of a run.
 *
 * <p>The PostgreSQL superuser's password is taken from the environment variable PGPASSWORD
 * ("postgres" by default), as `.ci/run` sets it.
 */
public final class TestServer {

  /** The administrator that Setup creates. */
  public static final String ADMIN = "admin";

  /** Its password. */
  public static final String ADMIN_PASSWORD = "Adm1n!Passw0rd#Strong";

  /** A database of its own, so that test runs side by side do not meet. */
  private static final String DATABASE = "obvavik_test_" + ProcessHandle.current().pid();

  /**
   * Made on the first get() and kept for the rest of the JVM.
   */
  private static TestServer instance;

  /** The port of the server. */
  public final int port;

  /** The folder of the web application. */
  public final Path webapp;

  /** The port of the SMTP server that outgoing mail is sent to. */
  public final int smtpPort;

  /** The port of the incoming mail server. */
  public final int mailPort;

  private final HttpClient client = HttpClient.newHttpClient();

  /** The context of the web application, whose settings unit tests of the same run may replace. */
  private final ServletContext servletContext;

  private TestServer() throws Exception {
    // Each of the three ports is one the system reported free when asked. They are taken one after
    // another, so they differ.
    this.port = freePort();
    this.smtpPort = freePort();
    this.mailPort = freePort();
    this.webapp = Files.createTempDirectory("obvavik-webapp");
    copy(Path.of("src/main/webapp"), this.webapp);
    Path config = this.webapp.resolve("WEB-INF/config");
    // The copy gets an empty database URL and no database key, whatever src/main/webapp holds.
    // Setup below then fills them in.
    Files.writeString(config.resolve("database.properties"), "DBURL=\n");
    Files.deleteIfExists(config.resolve("database.key"));
    // (?m) makes ^ and $ match at each line. The API, web site and document ports all become the
    // one server port.
    String global = Files.readString(config.resolve("global.properties"))
        .replaceAll("(?m)^(apiPort|webSitePort|documentPort)=.*$", "$1=" + this.port)
        .replaceAll("(?m)^smtpServerPort=.*$", "smtpServerPort=" + this.smtpPort)
        .replaceAll("(?m)^mailPort=.*$", "mailPort=" + this.mailPort);
    Files.writeString(config.resolve("global.properties"), global);

    // The same default the batch tests use for their own superuser connection.
    String dbaPassword = System.getenv().getOrDefault("PGPASSWORD", "postgres");
    try (Connection con = DriverManager.getConnection("jdbc:postgresql://localhost/postgres", "postgres", dbaPassword);
         Statement s = con.createStatement()) {
      // the databases of earlier runs whose process has ended
      List<String> old = new ArrayList<>();
      try (ResultSet rs = s.executeQuery("select datname from pg_database where datname like 'obvavik_test_%'")) {
        while (rs.next()) old.add(rs.getString(1));
      }
      for (String name : old) {
        // Every name matched ends with the PID of the run that made it. A non-numeric suffix would
        // throw NumberFormatException here.
        long pid = Long.parseLong(name.substring("obvavik_test_".length()));
        // Only this process's own leftovers and those of ended processes are dropped. Databases of
        // runs still alive are kept.
        if (pid == ProcessHandle.current().pid() || ProcessHandle.of(pid).isEmpty()) {
          s.execute("drop database if exists " + name);
          // The login user has the database's name (see Setup below). It is dropped after the
          // database, since PostgreSQL refuses to drop a role that owns a database.
          s.execute("drop user if exists " + name);
        }
      }
    }

    Server server = new Server(this.port);
    WebAppContext context = new WebAppContext();
    // Every path passed to call() is relative to "/ps".
    context.setContextPath("/ps");
    context.setResourceBase(this.webapp.toString());
    // Classes load from the test class path first, so the tests and the web application share
    // classes such as Settings.
    context.setParentLoaderPriority(true);
    // The websocket endpoint URIEndpoint is registered explicitly on the context.
    JavaxWebSocketServletContainerInitializer.configure(context, (sc, container) -> container.addEndpoint(URIEndpoint.class));
    server.setHandler(context);
    // The loop below waits up to 600 × 100 ms, one minute, for Initialize. Setup is called
    // afterwards even if Initialize has not finished.
    server.start();
    // Setup is refused while the modules start
    for (int i = 0; i < 600 && !Initialize.thread().isFinished(); i++) Thread.sleep(100);
    this.servletContext = context.getServletContext();

    // Setup creates the database and its login user, both named DATABASE, with its tables and the
    // administrator ADMIN. It logs in as the PostgreSQL superuser.
    HttpResponse<String> setup = call("POST", "/servlet/com.obvavik.Setup", null,
        "websiteaddress", "localhost", "websitescheme", "http", "websiteport", String.valueOf(this.port),
        "emaildomain", "localhost", "productkey", "test", "projects", "unlimited", "groups", "unlimited",
        "members", "unlimited", "dbtype", "PostgreSQL", "dbhostname", "localhost", "dbname", DATABASE,
        "dbloginname", DATABASE, "dbloginpassword", "Obv4vik!Database#2026", "dbaloginname", "postgres",
        "dbaloginpassword", dbaPassword, "updatedatabase", "true", "createdatabase", "true", "createtables", "true",
        "adminfirstname", "Ada", "adminsurname", "Admin", "adminusername", ADMIN, "adminemail", "admin@localhost",
        "adminpassword", ADMIN_PASSWORD);
    // A failure here reaches the tests as the IllegalStateException thrown by get().
    assertEquals(200, setup.statusCode(), setup.body());
  }

  /**
   * @return the server, started and set up the first time
   */
  public static synchronized TestServer get() {
    // If the constructor throws, instance stays null and the next get() starts over.
    if (instance == null) {
      try {
        instance = new TestServer();
      } catch (Exception ex) {
        throw new IllegalStateException("Unable to start the test server", ex);
      }
    } else {
      // the server shares its settings with this JVM: a unit test that ran since may have loaded others
      String folder = instance.webapp.toString() + java.io.File.separator;
      // The settings path ends with a separator. A different folder, or none at all, means other
      // settings are loaded, so this server's are loaded again.
      if (!folder.equals(contextPath())) Settings.init(instance.servletContext, false);
    }
    return instance;
  }

  private static String contextPath() {
    try {
      return Settings.getContextPath();
    } catch (IllegalStateException ex) {
      // No settings loaded yet reads as an empty path, which never equals the folder.
      return "";
    }
  }

  /**
   * Calls the web application: the parameters go in the body of a POST, else in the query.
   *
   * @param method     the HTTP method
   * @param path       the path after the context path "/ps"
   * @param credentials "username:password" for HTTP Basic, or null
   * @param params     names and values
   * @return the response
   */
  public HttpResponse<String> call(String method, String path, String credentials, String... params) {
    StringBuilder form = new StringBuilder();
    // Names and values are taken in pairs. A trailing name without a value is dropped.
    for (int i = 0; i + 1 < params.length; i += 2) {
      if (form.length() > 0) form.append('&');
      form.append(URLEncoder.encode(params[i], StandardCharsets.UTF_8)).append('=')
          .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
    }
    boolean post = "POST".equals(method);
    // For any method but POST the form goes in the query, joined with & when the path already has
    // a query.
    String url = "http://localhost:" + this.port + "/ps" + path + (!post && form.length() > 0 ? (path.contains("?") ? "&" : "?") + form : "");
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
        .method(method, post ? HttpRequest.BodyPublishers.ofString(form.toString()) : HttpRequest.BodyPublishers.noBody());
    // Only POST sends a body, so only POST needs a content type.
    if (post) request.header("Content-Type", "application/x-www-form-urlencoded");
    if (credentials != null)
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    try {
      return this.client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag before turning the interruption into an unchecked exception.
      Thread.currentThread().interrupt();
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Calls the API as the administrator.
   *
   * @param method the HTTP method
   * @param path   the path after "/ps/service"
   * @param params names and values
   * @return the response
   */
  public HttpResponse<String> admin(String method, String path, String... params) {
    return call(method, "/service" + path, ADMIN + ":" + ADMIN_PASSWORD, params);
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      // The socket closes on return, so the port is free for the server to bind.
      return socket.getLocalPort();
    }
  }

  private static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        String rel = from.relativize(p).toString();
        // The runtime state and data folders of a working copy are left out, so each run starts
        // without them.
        if (rel.startsWith("WEB-INF/state") || rel.startsWith("WEB-INF/data")) continue;
        Path target = to.resolve(rel);
        if (Files.isDirectory(p)) Files.createDirectories(target);
        else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

}
