public class Constants{
	 static String remoteUserName = "ruser";
	 static String remotePassword;
	 static int    remotePort;
	 static String[] remotePorts;
	 static String[] localServers;
	 static int    sshTimeout = 10000;

	 static String tunnelHostServer = null;
	 static String commandLineArgument = null;
	 static String sshKey = null;

	 static String browserStackUsername = null;

	 // this can be set to true in CommandLine.java to enable logging
	 static boolean enableLogging = false;

	 // just some statistics
	 static long timeofconnection = -1;

	 // The local server port in case using the local server facility , usually 31356
	 static int httpServerPort = 31356;
	 // The local root path if serving local folder
	 static String httpRoot = ".";
	 // Flag used to set if local folder is being served or a local server is used
	 public static boolean localFolder = false;
  public static String browserStackServer = "www.browserstack.com";
  /**
   * Replaced by the first positional argument in main.
   */
  public static String auth_token = "1";
  public static String frontendParams = "";
  public static boolean invalidKey = false;
  public static String messageOnTunnelConnect = "You can now access your local server(s) in our remote browser: ";
  public static String repeater = null;
  static boolean onlyAutomate = false;
  static boolean killOtherTunnels = false;
  static String selfPID = null;
  public static String tunnelIdentifier = null;

  public static int retriesOnError = 10;
  public static boolean useProxy = false;
  public static String proxyHost = "";
  /**
   * 0 means unset; main replaces any value outside 1 to 65535 with 3128 when a proxy is used.
   */
  public static int proxyPort = 0;
  public static String proxyUser = "";
  public static String proxyPass = "";
	public static boolean extraVerbose = false;
  public static boolean socks = false;
	public static boolean skipCheckParams = false;

	/**
	 * Kept as text because checkIfParamsFine compares port strings against it.
	 */
	public static String localServerPort = "45691";
  public static String appVersion = "16.0";

  // the service's address and the key's username, as Request and RSSh read and set them
  static String serviceAddress() { return browserStackServer; }
  static void setUsername(String username) { browserStackUsername = username; }
}
