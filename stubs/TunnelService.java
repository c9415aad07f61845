// Stand-in for the remote testing service, which can't be reached from here. It answers the client's
// HTTPS calls (registering a tunnel, logging a trace), is the SSH tunnel host that the client forwards
// its local servers to (Apache MINA SSHD), and with -update serves a newer jar.
// Usage: TunnelService HTTPS_PORT SSH_PORT AUTHORIZED_KEYS KEY[:USERNAME]... [-update VERSION JAR]
// with its certificate in -Djavax.net.ssl.keyStore/keyStorePassword.
// Each line read on stdin drops the tunnel host's SSH sessions.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.apache.sshd.common.session.helpers.AbstractSession;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;

public class TunnelService {
  final Map<String, String> usernames = new HashMap<>();
  final Set<String> passwords = ConcurrentHashMap.newKeySet();
  final List<String> traces = new CopyOnWriteArrayList<>();
  HttpsServer http;
  SshServer sshd;
  String newestVersion;

  public static void main(String[] args) throws Exception {
    TunnelService service = start(args);
    System.out.println("HTTPS on port " + service.http.getAddress().getPort() + ", SSH on port " + service.sshd.getPort());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    while (in.readLine() != null)
      System.out.println("Dropped " + service.drop() + " SSH session(s)");
    Thread.currentThread().join();
  }

  static TunnelService start(String... args) throws Exception {
    TunnelService service = new TunnelService();
    List<String> keys = new ArrayList<>(Arrays.asList(args).subList(3, args.length));
    service.http = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
    service.http.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    int update = keys.indexOf("-update");
    if (update >= 0) {
      service.newestVersion = keys.get(update + 1);
      byte[] jar = Files.readAllBytes(Paths.get(keys.get(update + 2)));
      service.http.createContext("/", exchange -> reply(exchange, jar));
      keys = keys.subList(0, update);
    }
    for (String key : keys)
      service.usernames.put(key.split(":")[0], key.contains(":") ? key.substring(key.indexOf(':') + 1) : "");

    service.sshd = SshServer.setUpDefaultServer();
    service.sshd.setPort(Integer.parseInt(args[1]));
    service.sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    service.sshd.setPasswordAuthenticator((user, password, session) -> user.equals("ruser") && service.passwords.contains(password));
    service.sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(Paths.get(args[2])) {
      protected boolean isValidUsername(String user, ServerSession session) { return user.equals("ruser"); }
    });
    service.sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
    service.sshd.start();

    service.http.createContext("/terminal/getport", exchange -> reply(exchange, service.register(query(exchange)).getBytes("UTF-8")));
    service.http.createContext("/terminal/tunnel_log", exchange -> {
      Map<String, String> query = query(exchange);
      System.out.println(query.get("key") + ": " + query.get("trace"));
      service.traces.add(query.get("trace"));
      reply(exchange, new byte[0]);
    });
    service.http.start();
    return service;
  }

  // The answer to a tunnel's registration, as java.util.Properties lines
  String register(Map<String, String> query) throws IOException {
    String username = usernames.get(query.get("key"));
    if (username == null)
      return "invalidKey=true\n";
    String password = UUID.randomUUID().toString();
    passwords.add(password);
    List<String> ports = new ArrayList<>();
    for (int i = 0; i < query.get("servers").split(",").length / 3; i++)
      ports.add("" + freePort());
    boolean newVersion = newestVersion != null && Double.parseDouble(newestVersion) > Double.parseDouble(query.get("version"));
    return "invalidKey=false\ntunnelHost=localhost\nsshPort=" + sshd.getPort() + "\nports=" + String.join(",", ports)
      + "\npassword=" + password + "\nusername=" + username + "\nnewVersion=" + newVersion + "\n";
  }

  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  int drop() throws IOException {
    List<AbstractSession> sessions = sshd.getActiveSessions();
    for (AbstractSession session : sessions)
      session.close();
    return sessions.size();
  }

  static Map<String, String> query(HttpExchange exchange) {
    Map<String, String> query = new HashMap<>();
    for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&"))
      query.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
    return query;
  }

  static void reply(HttpExchange exchange, byte[] body) throws IOException {
    exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
