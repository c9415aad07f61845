// Does the web page's part for the applet Main, where no browser with a Java plug-in runs: puts Main in a
// window, makes the page's calls with values from the arguments, prints the answers and keeps the tunnel up.
// xvfb-run -a java -Djava.security.policy=examples/applet.policy -cp target/tunnel.jar examples/AppletPage.java \
//   TUNNEL_HOST SSH_PORT KEY_FILE REMOTE_PORTS (host1,port1,ssl1,... | FOLDER LOCAL_PORT)
import java.awt.Frame;
import java.io.File;

public class AppletPage {
  public static void main(String[] args) throws Exception {
    Main applet = new Main();
    Frame frame = new Frame("AppletPage");
    frame.add(applet);
    frame.setSize(400, 60);
    frame.setVisible(true);
    // The plug-in calls init before the page can reach the applet, so init runs ahead of the
    // setters.
    applet.init();
    applet.setTunnelHostServer(args[0]);
    applet.setRemotePort(Integer.parseInt(args[1]));
    applet.setSSHKey(args[2]);
    applet.setSshTimeout(10000);
    applet.setRemotePorts(args[3].split(","));
    if (new File(args[4]).isDirectory()) {
      applet.setHttpServer();
      applet.setLocalPort(Integer.parseInt(args[5]));
      applet.setHttpRoot(args[4]);
      System.out.println("checkIfParamsFine(folder): " + applet.checkIfParamsFine("folder", args[4], null));
    } else {
      String[] servers = args[4].split(",");
      applet.setLocalServers(servers);
      // servers holds host,port,ssl triples, and only the first server's host and port are
      // checked.
      System.out.println("checkIfParamsFine(server): " + applet.checkIfParamsFine("server", servers[1], servers[0]));
    }
    applet.createPrivTunnel();
    while (!applet.isSshConnected().equals("true") && applet.getExceptionLog() == null)
      Thread.sleep(200);
    System.out.println("isSshConnected: " + applet.isSshConnected() + "\nisTunnelAlive: " + applet.isTunnelAlive()
      + "\ngetSuccessTime: " + applet.getSuccessTime() + "\nisError: " + applet.isError()
      + "\ngetExceptionLog: " + applet.getExceptionLog() + "\ngetHttpRoot: " + applet.getHttpRoot()
      + "\ngetLocalServers: " + applet.getLocalServers() + "\ngetLogData:\n" + applet.getLogData());
    // Ctrl-C still tears the tunnel down. Joining its own thread never returns, which keeps the
    // JVM and the tunnel up.
    Runtime.getRuntime().addShutdownHook(new Thread(applet::destroy));
    Thread.currentThread().join();
  }
}
