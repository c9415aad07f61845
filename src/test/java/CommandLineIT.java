/*
 * End-to-end tests that start target/tunnel.jar as separate processes against an in-process
 * TunnelService, then check what each run prints and what its tunnels serve. startService sets
 * everything up once per JVM, and MainIT reuses it. It makes a temp folder and a self-signed
 * keystore, starts the service with keys KEY and FOLDERKEY, starts two web servers answering "one"
 * and "two", and copies the jar under the name its help prints. Each Run collects its output in a
 * buffer that await, count and ports read. Every Run is listed in runs, so stop can kill them all
 * after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs the built jar as a user does, against the stand-in service
public class CommandLineIT {
  /**
   * dir also marks that startService has already run.
   */
  static Path dir, store;
  static TunnelService service;
  static String address, jarName;
  /**
   * Ports of the two web servers made by web, answering "one" and "two".
   */
  static int one, two;
  /**
   * Filled by every Run constructor and emptied by stop after each test.
   */
  static final List<Run> runs = new ArrayList<>();

  // A started program, with all that it prints
  static class Run {
    final Process process;
    final StringBuffer out = new StringBuffer();

    Run(Map<String, String> env, String... command) throws IOException {
      // Runs in dir with stderr merged into stdout, so one buffer holds all the output.
      ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
      builder.environment().putAll(env);
      process = builder.start();
      runs.add(this);
      new Thread(() -> {
        try {
          // Each byte becomes one char. The copy ends when the process closes its output, and read
          // errors are ignored.
          process.getInputStream().transferTo(new OutputStream() {
            public void write(int b) { out.append((char) b); }
          });
        } catch (IOException e) { }
      }).start();
    }

    void await(String text) throws InterruptedException {
      await(text, 1);
    }

    /**
     * Polls up to 300 times, every 100 ms, for about 30 s, then fails with the whole output in the
     * message.
     */
    void await(String text, int times) throws InterruptedException {
      for (int i = 0; i < 300 && count(text) < times; i++)
        Thread.sleep(100);
      assertTrue(times + " x '" + text + "' not in:\n" + out, count(text) >= times);
    }

    int count(String text) {
      // Pattern.quote makes the text literal, and limit -1 keeps trailing empty pieces: "x-y-"
      // split on "-" gives ["x","y",""], so the count is 2.
      return out.toString().split(Pattern.quote(text), -1).length - 1;
    }

    // the ports on the tunnel host that -v shows forwarded
    List<Integer> ports() {
      List<Integer> ports = new ArrayList<>();
      // Ports come in the order printed, so after a reconnect the new connection's ports follow
      // the old ones in the list.
      Matcher m = Pattern.compile("Forwarding (\\d+)").matcher(out);
      while (m.find())
        ports.add(Integer.parseInt(m.group(1)));
      return ports;
    }
  }

  @BeforeClass
  public static void startService() throws Exception {
    // JUnit calls this for CommandLineIT and for MainIT, and this guard keeps the second call from
    // setting up again.
    if (dir != null)
      return;
    dir = Files.createTempDirectory("tunnel");
    Files.write(dir.resolve("authorized_keys"), new byte[0]);
    store = dir.resolve("store.p12");
    // The key is for localhost, with a SAN for localhost, so HTTPS to localhost passes the
    // host-name check. waitFor makes sure the store exists before the service loads it.
    new Run(Map.of(), "keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-ext", "san=dns:localhost", "-keystore", store.toString(), "-storepass", "changeit").process.waitFor();
    // These must be set before the service asks for SSLContext.getDefault, which reads them.
    System.setProperty("javax.net.ssl.keyStore", store.toString());
    System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
    // Port "0" lets the HTTPS and SSH servers take free ports.
    service = TunnelService.start("0", "0", dir.resolve("authorized_keys").toString(), "KEY", "FOLDERKEY:alice");
    address = "localhost:" + service.http.getAddress().getPort();
    one = web("one");
    two = web("two");
    // The jar name is taken from the "java -jar NAME <KEY>" example in the help text. The jar is
    // then copied into dir under that name, because runs start in dir and jar passes the name as a
    // relative path.
    Run help = new Run(Map.of(), "java", "-jar", Paths.get("target/tunnel.jar").toAbsolutePath().toString(), "-h");
    help.await("Example");
    Matcher m = Pattern.compile("java -jar (\\S+\\.jar) <KEY>").matcher(help.out);
    m.find();
    jarName = m.group(1);
    Files.copy(Paths.get("target/tunnel.jar"), dir.resolve(jarName));
  }

  static int web(String body) throws IOException {
    com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, body.length());
      exchange.getResponseBody().write(body.getBytes());
      exchange.close();
    });
    server.start();
    return server.getAddress().getPort();
  }

  static String get(int port, String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    // Answers other than 200 come back as their status code, such as "404", because getInputStream
    // would throw for them. A refused connection still throws ConnectException.
    if (connection.getResponseCode() != 200)
      return "" + connection.getResponseCode();
    return new String(connection.getInputStream().readAllBytes());
  }

  // java, trusting the stand-in's certificate
  static List<String> java(String... args) {
    // Points the child JVM's trust store at the keystore made in startService.
    List<String> command = new ArrayList<>(List.of("java", "-Djavax.net.ssl.trustStore=" + store, "-Djavax.net.ssl.trustStorePassword=changeit"));
    command.addAll(Arrays.asList(args));
    return command;
  }

  // the jar under the help's name, the stand-in's address last
  static Run jar(String... args) throws IOException {
    List<String> command = java("-jar", jarName);
    command.addAll(Arrays.asList(args));
    command.add(address);
    return new Run(Map.of(), command.toArray(new String[0]));
  }

  static void refused(String text, String... args) throws Exception {
    Run run = jar(args);
    // Waits for the program to exit. await still polls, since the reader thread may not have
    // copied the last output yet.
    run.process.waitFor();
    run.await(text);
  }

  @After
  public void stop() throws Exception {
    // Waiting after destroyForcibly frees the ports, 45691 among them, before the next test.
    for (Run run : runs)
      run.process.destroyForcibly().waitFor();
    runs.clear();
  }

  @Test
  public void helpVersionAndRefusals() throws Exception {
    refused("-localIdentifier SOME_STRING", "-h");
    refused("version 16.0", "-version");
    refused("Error: Need at least two arguments!");
    refused("Error: Invalid value for host_port param", "KEY", "localhost," + one);
    // The port is released when freePort returns, so nothing listens on it.
    int closed = TunnelService.freePort();
    // A triple needs its third item, so "localhost,one" above is refused as an invalid value. Here
    // the server itself is unreachable.
    refused("Error: Could not connect to server: localhost:" + closed, "KEY", "localhost," + closed + ",0");
    // The client also reported the failure to the service's tunnel_log endpoint.
    assertTrue(service.traces.contains("Could not connect to server: localhost:" + closed));
    refused("Error: Invalid Key", "DsVCgeAAEa6n87edGNo9", "localhost," + one + ",0");
    // -skipCheck passes over the local server check, so a tunnel comes up even though the port is
    // closed.
    jar("-skipCheck", "KEY", "localhost," + closed + ",0").await("You can now access your local server(s)");
  }

  @Test
  public void anotherRunningCopyIsRefusedUnlessForced() throws Exception {
    Run first = jar("KEY", "localhost," + one + ",0");
    first.await("You can now access");
    refused("There is another JAR already running", "KEY", "localhost," + one + ",0");
    jar("-force", "KEY", "localhost," + one + ",0").await("You can now access");
    // The forced copy must make the first one exit, or this waitFor blocks.
    first.process.waitFor();
  }

  @Test
  public void unknownKeyIsRefused() throws Exception {
    refused("Error: You provided an invalid key", "NOKEY", "localhost," + one + ",0");
    refused("Error: You provided an invalid key", "-f", "NOKEY", dir.toString());
  }

  @Test
  public void localIdentifierRunsBesideAnotherCopy() throws Exception {
    jar("-v", "KEY", "localhost," + one + ",0").await("You can now access");
    Run second = jar("-v", "-localIdentifier", "ID", "KEY", "localhost," + two + ",0");
    second.await("You can now access");
    // -v prints the "Forwarding N" lines that ports reads.
    assertEquals("two", get(second.ports().get(0), "/"));
    // The copy with -localIdentifier leaves 45691 to the first copy, whose answer names port one.
    assertTrue(get(45691, "/").contains(one + ""));
  }

  @Test
  public void tunnelForwardsEachServerAndComesBackAfterDrop() throws Exception {
    Run run = jar("-v", "KEY", "localhost," + one + ",0,localhost," + two + ",0");
    run.await("You can now access");
    assertEquals(Arrays.asList("one", "two"), Arrays.asList(get(run.ports().get(0), "/"), get(run.ports().get(1), "/")));
    // drop returns how many sessions it closed: this run's only session.
    assertEquals(1, service.drop());
    run.await("Session has been disconnected");
    // After reconnecting, the output holds four Forwarding lines, so index 3 is the second
    // server's new port.
    run.await("You can now access", 2);
    assertEquals("two", get(run.ports().get(3), "/"));
  }

  @Test
  public void localPortTellsWhatTheTunnelServes() throws Exception {
    String servers = "localhost," + one + ",0,localhost," + two + ",0";
    jar("KEY", servers).await("You can now access");
    // Without -f nothing follows the server list in the call.
    assertEquals("commandLineTunnel('" + servers + "');", get(45691, "/"));
    stop();
    jar("-onlyAutomate", "KEY", servers).await("You can now access");
    try {
      get(45691, "/");
      // Reached only if get returns, which would mean something still answers on 45691.
      assertTrue("something listens on 45691", false);
    } catch (ConnectException expected) { }
  }

  @Test
  public void folderIsServedThroughTheTunnel() throws Exception {
    Files.writeString(dir.resolve("page.html"), "<p>page</p>");
    Run run = jar("-v", "-f", "FOLDERKEY", dir.toString());
    run.await("You can now access your local HTML");
    assertEquals("<p>page</p>", get(run.ports().get(0), "/page.html"));
    assertEquals("404", get(run.ports().get(0), "/missing.html"));
    // In folder mode the tunnel forwards to localhost:31357, and the call names the folder as
    // well.
    assertEquals("commandLineTunnel('localhost,31357,0','" + dir + "');", get(45691, "/"));
    stop();
    // KEY is registered without a username, unlike FOLDERKEY.
    refused("Error: Username is required", "-f", "KEY", dir.toString());
    refused("doesn't exists!", "-f", "FOLDERKEY", dir + "/missing");
    refused("Error: Please provide absolute path to folder", "-f", "FOLDERKEY", "relative");
  }

  @Test
  public void httpServerMainServesCurrentFolder() throws Exception {
    Files.writeString(dir.resolve("main.txt"), "served");
    // The HttpServer class serves the current folder, dir, on 31356. The loop retries for about 10
    // s while it starts.
    new Run(Map.of(), "java", "-cp", jarName, "HttpServer");
    for (int i = 0; ; i++)
      try {
        assertEquals("served", get(31356, "/main.txt"));
        return;
      } catch (ConnectException e) {
        if (i == 100)
          throw e;
        Thread.sleep(100);
      }
  }

  @Test
  public void newerVersionReplacesTheJar() throws Exception {
    Path newer = dir.resolve("newer.jar"), copy = Files.createDirectory(dir.resolve("update"));
    Files.writeString(newer, "jar of version 17.0");
    // A second service with -update serves newer.jar on every path and announces version 17.0,
    // above the 16.0 that -version prints. The path "none" means no key is accepted for public-key
    // login.
    TunnelService updating = TunnelService.start("0", "0", "none", "KEY", "-update", "17.0", newer.toString());
    Files.copy(dir.resolve(jarName), copy.resolve(jarName));
    Run run = new Run(Map.of(), java("-jar", "update/" + jarName, "KEY", "localhost," + one + ",0",
                                     "localhost:" + updating.http.getAddress().getPort()).toArray(new String[0]));
    run.await("Updating jar file...");
    run.process.waitFor();
    // The run must have replaced its own jar file with the served bytes.
    assertArrayEquals(Files.readAllBytes(newer), Files.readAllBytes(copy.resolve(jarName)));
  }

  @Test
  public void tunnelGoesThroughHttpAndSocksProxies() throws Exception {
    int http = TunnelService.freePort(), socks = TunnelService.freePort();
    Files.writeString(dir.resolve("tinyproxy.conf"), "Port " + http + "\nListen 127.0.0.1\nBasicAuth puser ppass\nAllow 127.0.0.1\nLogLevel Connect\n");
    Run tinyproxy = new Run(Map.of(), "tinyproxy", "-d", "-c", "tinyproxy.conf");
    Run microsocks = new Run(Map.of(), "microsocks", "-i", "127.0.0.1", "-p", "" + socks, "-u", "suser", "-P", "spass");
    // Gives both proxies time to start listening.
    Thread.sleep(500);
    String sshPort = "localhost:" + service.sshd.getPort();
    Run viaHttp = jar("-v", "-proxyHost", "localhost", "-proxyPort", "" + http, "-proxyUser", "puser", "-proxyPass", "ppass",
                      "KEY", "localhost," + one + ",0");
    viaHttp.await("You can now access");
    assertEquals("one", get(viaHttp.ports().get(0), "/"));
    // The proxy's log shows a CONNECT to the SSH port, so the tunnel really went through it.
    tinyproxy.await("CONNECT " + sshPort);
    Run viaSocks = jar("-v", "-socks", "-proxyHost", "localhost", "-proxyPort", "" + socks, "-proxyUser", "suser", "-proxyPass", "spass",
                       "-localIdentifier", "SOCKS", "KEY", "localhost," + two + ",0");
    viaSocks.await("You can now access");
    assertEquals("two", get(viaSocks.ports().get(0), "/"));
    microsocks.await("connected to " + sshPort);
  }
}
