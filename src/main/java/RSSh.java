/*
 * Opens an SSH session to the tunnel host with JSch and sets up one remote port forward for each
 * entry of remotePorts. Each forward points at a host and port taken from localServers. The key,
 * password, SSH port, proxy and timeout all come from static fields of Constants. init makes up to
 * Constants.retriesOnError attempts and reports success or the last error to Main if setMainClass
 * was called, otherwise to CommandLine. A static logger is handed to JSch when the class loads,
 * and it collects every message, JSch's included, into one shared buffer that getData returns.
 */
import java.io.IOException;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;

// The SSH session to the service's tunnel host, with a remote forward for each local server
public class RSSh {
  /**
   * Replaced on every attempt in init, so after a failed run it holds the last, already
   * disconnected session and isConnected gives false.
   */
  Session session;
  Main mainClass;
  CommandLine cmdClass;
  static MyLogger logger = new MyLogger();

  static {
    // Runs once when the class loads, so JSch's own messages reach MyLogger from the first session
    // on.
    JSch.setLogger(logger);
  }

  // Keeps all that is logged, JSch's own messages too
  public static class MyLogger implements Logger {
    /**
     * Static and never cleared in this code, so it keeps growing with messages from every RSSh;
     * StringBuffer's methods are synchronized, so JSch threads and callers can append at the same
     * time.
     */
    static StringBuffer data = new StringBuffer();

    public boolean isEnabled(int level) { return true; }

    public void log(int level, String message) {
      data.append(message).append('\n');
      // Level 0, JSch's DEBUG, is printed only with extraVerbose, and higher levels whenever
      // enableLogging is on. Every message is stored either way.
      if (Constants.enableLogging && (level > 0 || Constants.extraVerbose))
        System.out.println(message);
    }

    public static String getData() { return data.toString(); }
  }

  public void setMainClass(Main mainClass) { this.mainClass = mainClass; }

  public void setCommandLineClass(CommandLine cmdClass) { this.cmdClass = cmdClass; }

  public boolean isConnected() { return session != null && session.isConnected(); }

  public void init(String tunnelHost, String[] remotePorts, String user, String[] localServers) {
    Exception error = null;
    for (int attempt = 1; attempt <= Constants.retriesOnError; attempt++) {
      try {
        JSch jsch = new JSch();
        if (Constants.sshKey != null)
          jsch.addIdentity(Constants.sshKey);
        session = jsch.getSession(user, tunnelHost, Constants.remotePort);
        if (Constants.remotePassword != null)
          session.setPassword(Constants.remotePassword);
        session.setConfig("StrictHostKeyChecking", "no");
        // SOCKS5 is used when both useProxy and socks are set, and an HTTP proxy when only
        // useProxy is. An empty proxyUser sends no credentials, and proxyUser must not be null.
        if (Constants.useProxy && Constants.socks) {
          ProxySOCKS5 proxy = new ProxySOCKS5(Constants.proxyHost, Constants.proxyPort);
          if (!Constants.proxyUser.equals(""))
            proxy.setUserPasswd(Constants.proxyUser, Constants.proxyPass);
          session.setProxy(proxy);
        } else if (Constants.useProxy) {
          ProxyHTTP proxy = new ProxyHTTP(Constants.proxyHost, Constants.proxyPort);
          if (!Constants.proxyUser.equals(""))
            proxy.setUserPasswd(Constants.proxyUser, Constants.proxyPass);
          session.setProxy(proxy);
        }
        session.connect(Constants.sshTimeout);
        // Remote port k pairs with the triple at 3k of localServers. With ports {"5000","5001"}
        // and servers {"localhost","8080","0","localhost","9090","0"}, 5000 goes to localhost:8080
        // and 5001 to localhost:9090, and the third item of each triple is not read here. A bad
        // number throws and counts as a failed attempt.
        for (int k = 0; k < remotePorts.length; k++) {
          session.setPortForwardingR(Integer.parseInt(remotePorts[k]), localServers[3 * k],
                                     Integer.parseInt(localServers[3 * k + 1]));
          logger.log(1, "Forwarding " + remotePorts[k] + " on " + tunnelHost + " to " + localServers[3 * k] + ":" + localServers[3 * k + 1]);
        }
        Constants.timeofconnection = System.currentTimeMillis();
        logger.log(1, "Tunnel connected to " + tunnelHost);
        if (mainClass != null) {
          mainClass.isSshCompleted = "true";
          mainClass.setBufferTunnelString("Tunnel connected");
          mainClass.repaint();
        } else if (cmdClass != null) {
          System.out.println(Constants.messageOnTunnelConnect + Constants.serviceAddress());
        }
        return;
      } catch (Exception e) {
        error = e;
        logger.log(2, "Attempt " + attempt + " to connect to " + tunnelHost + " failed: " + e);
        // Disconnects the failed session before the next attempt builds a new one.
        if (session != null)
          session.disconnect();
      }
    }
    if (mainClass != null) {
      // An IOException as the cause is reported as a blocked firewall and anything else as an
      // error in code, so an authentication failure sets exceptionInCode.
      mainClass.firewallBlocked = error.getCause() instanceof IOException;
      mainClass.exceptionInCode = !mainClass.firewallBlocked;
      mainClass.tunnelExceptionLog = error.toString();
      mainClass.setBufferTunnelString("Tunnel failed");
      mainClass.repaint();
    } else if (cmdClass != null) {
      System.out.println("Could not connect to the tunnel host " + tunnelHost + ": " + error.getMessage());
    }
  }
}
