/*
 * Calls Main's page-facing methods in-process against the service that CommandLineIT.startService
 * starts. The SSH host, port, key and remote port are set directly, with no registration step.
 * keys writes one key's public half into authorized_keys so the tunnel host accepts it, and makes
 * a second key that is not listed there. until polls for about 30 s without failing, so the
 * asserts after it report a timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

// Drives the applet as its web page does (under Xvfb, with the policy of examples/applet.policy)
public class MainIT {
  static Path key, otherKey;

  @BeforeClass
  public static void keys() throws Exception {
    CommandLineIT.startService();
    key = CommandLineIT.dir.resolve("applet_key");
    otherKey = CommandLineIT.dir.resolve("other_key");
    // otherKey is never written to authorized_keys, so the tunnel host refuses it.
    KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(otherKey.toString());
    KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
    pair.writePrivateKey(key.toString());
    // authorized_keys is empty before this point, so this key is the only one listed.
    pair.writePublicKey(CommandLineIT.dir.resolve("authorized_keys").toString(), "applet");
  }

  static Main page(Path sshKey, int remotePort) {
    Main applet = new Main();
    applet.init();
    applet.setTunnelHostServer("localhost");
    applet.setRemotePort(CommandLineIT.service.sshd.getPort());
    applet.setSSHKey(sshKey.toString());
    applet.setRemotePorts(new String[] { "" + remotePort });
    return applet;
  }

  static void until(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
      Thread.sleep(100);
  }

  @Test
  public void appletTunnelsLocalServers() throws Exception {
    Main refused = page(otherKey, TunnelService.freePort());
    refused.setLocalServers(new String[] { "localhost", "" + CommandLineIT.one, "0" });
    refused.createPrivTunnel();
    until(() -> refused.getExceptionLog() != null);
    // JSch's "Auth fail" has no IOException cause, so RSSh sets codeException true and
    // firewallBlocked false after its attempts run out.
    assertEquals("appletDenied=null, codeException=true, firewallBlocked=false", refused.isError());
    assertTrue(refused.getExceptionLog().contains("Auth fail"));

    int port = TunnelService.freePort();
    Main applet = page(key, port);
    applet.setLocalServers(new String[] { "localhost", "" + CommandLineIT.one, "0" });
    applet.createPrivTunnel();
    until(() -> applet.isSshConnected().equals("true"));
    assertEquals("one", CommandLineIT.get(port, "/"));
    assertEquals("true", applet.isTunnelAlive());
    assertEquals("localhost," + CommandLineIT.one + ",0", applet.getLocalServers());
    applet.disConnect();
    assertEquals("false", applet.isTunnelAlive());
  }

  @Test
  public void appletTunnelsFolder() throws Exception {
    Files.writeString(CommandLineIT.dir.resolve("applet.html"), "applet page");
    int port = TunnelService.freePort();
    Main applet = page(key, port);
    applet.setHttpServer();
    // A free port for the applet's own HTTP server, which the remote port forwards to.
    applet.setLocalPort(TunnelService.freePort());
    applet.setHttpRoot(CommandLineIT.dir.toString());
    applet.createPrivTunnel();
    until(() -> applet.isSshConnected().equals("true"));
    assertEquals("applet page", CommandLineIT.get(port, "/applet.html"));
    applet.disConnect();
  }
}
