/*
 * Registers a tunnel with the service over HTTPS and copies the answer, read as
 * java.util.Properties, into Constants: username, tunnel host, SSH port, remote ports and
 * password.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

// Registers the tunnel with the service, which answers with the tunnel host, its ports and a password
public class Request {

  public static void getPort(String servers, String folder) throws IOException {
    // The key, servers, folder, version and onlyAutomate flag go as query parameters, and
    // identifier is added only when one is set.
    String query = "key=" + Constants.auth_token + "&servers=" + servers + "&folder=" + folder
      + "&version=" + Constants.appVersion + "&onlyAutomate=" + Constants.onlyAutomate;
    if (Constants.tunnelIdentifier != null)
      query += "&identifier=" + Constants.tunnelIdentifier;
    Properties answer = new Properties();
    // The five-argument URI constructor quotes characters that are not legal in a query.
    try (InputStream in = new URI("https", Constants.serviceAddress(), "/terminal/getport", query, null).toURL().openStream()) {
      answer.load(in);
    } catch (Exception e) {
      RSSh.logger.log(2, "Could not reach " + Constants.serviceAddress() + ": " + e);
      // CommandLine.checkConnection picks which message goes to helpAndExit: service unreachable
      // or no internet at all.
      if (CommandLine.checkConnection())
        CommandLine.helpAndExit("Could not reach " + Constants.serviceAddress() + ". Please try again later.");
      else
        CommandLine.helpAndExit("No internet connection. Please check your connection and try again.");
    }
    // A missing property parses as false. An invalid key returns at once and leaves the other
    // Constants unchanged.
    Constants.invalidKey = Boolean.parseBoolean(answer.getProperty("invalidKey"));
    if (Constants.invalidKey)
      return;
    if (Boolean.parseBoolean(answer.getProperty("newVersion")))
      CommandLine.reStart();
    Constants.setUsername(answer.getProperty("username"));
    // A set repeater replaces the host the service names.
    Constants.tunnelHostServer = Constants.repeater != null ? Constants.repeater : answer.getProperty("tunnelHost");
    Constants.remotePort = Integer.parseInt(answer.getProperty("sshPort"));
    Constants.remotePorts = answer.getProperty("ports").split(",");
    Constants.remotePassword = answer.getProperty("password");
  }
}
