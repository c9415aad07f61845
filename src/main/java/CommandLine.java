/*
 * Starts a command-line tunnel that exposes local servers or a local folder to a remote service.
 * main parses flags into the static fields of Constants and keeps the key and the target as the
 * first two leftover arguments. It then applies proxy settings, looks for other running copies
 * with the same key through ps or WMIC (optionally killing them), and starts a TalkLocalTesting
 * thread before handing off to createNonAppletSsh. That method either serves a folder through
 * HttpServer, or validates host,port,ssl triples and keeps an RSSh session alive in an endless
 * reconnect loop. tunnel_log reports progress to the server, and helpAndExit ends the process.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.LinkedList;
import java.util.List;

public class CommandLine {
	/**
	 * Tunnel session handler; main creates it, and createNonAppletSsh recreates it if it is null
	 * before passing commandLine to it.
	 */
	RSSh rssh;
	/**
	 * Set in main to point back at this same instance, so RSSh and HttpServer receive the object
	 * that holds commandLineArgument.
	 */
	CommandLine commandLine;
	/**
	 * Second positional argument: an absolute folder path with -f, otherwise a comma list of
	 * host,port,ssl_flag triples.
	 */
	String commandLineArgument;
	/**
	 * Raw arguments, used for the log line in main and for rebuilding the relaunch command in
	 * reStart.
	 */
	static String[] origArgs;

	public static void main(String args[]) throws IOException{
		String temp;
		// Saved before filtering, because args is replaced below by the positional leftovers only.
		origArgs = args;
		TalkLocalTesting talkLocalTesting;

		CommandLine cmd = new CommandLine();
		cmd.commandLine = cmd;
		cmd.rssh = new RSSh();

		// The runtime name is usually pid@hostname, so the part before the at sign is taken as
		// this process id; killOtherTunnels uses it to spare this process.
		Constants.selfPID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

		int i = 0;
		Constants.enableLogging = false;

		List<String> tempList = new LinkedList<String>();

		// Options that take a value consume the next element with ++i, so a trailing option with
		// no value throws ArrayIndexOutOfBoundsException. Anything unrecognised is kept as a
		// positional, so flags may appear before or after the key.
		for (i = 0; i < args.length; i++){
			temp = args[i];
			if ( temp.equals("-v") )
				Constants.enableLogging = true;
			else if ( temp.equals("-h") )
				helpAndExit("");
			else if ( temp.equals("-version") ){
                System.out.println("BrowserStackTunnel.jar version "+Constants.appVersion);
                System.exit(0);
            }
			else if ( temp.equals("-f") ){
				Constants.localFolder = true;
				Constants.messageOnTunnelConnect = "You can now access your local HTML, CSS and JS file(s) in our remote browsers: ";
			}
			else if( temp.equals("-onlyAutomate") ){
                Constants.onlyAutomate = true;
                System.out.println("***\n Setting the onlyAutomate parameter will stop local testing via command line from working with Live and Screenshots. \nTo enable local testing via the command line for Live and Screenshots, disconnect and reconnect the JAR without the -onlyAutomate parameter.\n***");

            }
			else if ( temp.equals("-force") ) {
                Constants.killOtherTunnels = true;
            }
			else if ( temp.equals("-tunnelIdentifier") || temp.equals("-localIdentifier") ) {
                // A named tunnel also sets onlyAutomate, which later skips the duplicate-process
                // check and the TalkLocalTesting server.
                Constants.tunnelIdentifier = args[++i];
            	Constants.onlyAutomate = true;
            }
			else if ( temp.equals("-r") )
                Constants.repeater = args[++i];
			else if ( temp.equals("-skipCheck") )
                Constants.skipCheckParams = true; 
			else if ( temp.equals("-proxyHost") ) {
                Constants.useProxy = true;
                Constants.proxyHost = args[++i]; 
                // the proxy's Basic credentials go on https tunnels too; read at the first connection
                System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
            }
			else if ( temp.equals("-proxyPort") )
                Constants.proxyPort = Integer.parseInt(args[++i]);
			else if ( temp.equals("-proxyUser") )
                Constants.proxyUser = args[++i];
			else if ( temp.equals("-proxyPass") )
                Constants.proxyPass = args[++i]; 
			else if ( temp.equals("-vv") ){ 
                Constants.enableLogging = true;
                Constants.extraVerbose = true;
            }
			else if ( temp.equals("-socks") )
                Constants.socks = true;
			else
				tempList.add(temp);
		}

		// Copies the leftovers in order: index 0 is the key, index 1 the folder or server list,
		// and an optional index 2 overrides the server host.
		String[] argsItr = new String[tempList.size()];

		int j = 0;
		for (String s: tempList) {
			argsItr[j++] = s;
		}

		args = argsItr;

		// helpAndExit prints usage and exits, so execution never continues past this point with
		// fewer than two positionals.
		if ( args.length < 2 )
			helpAndExit("Need at least two arguments!");

		//Check validity of proxy settings
		if ( Constants.useProxy == true && Constants.proxyHost.equals("") ){
			System.out.println("\n *** No proxy Host specified... ignoring proxy settings");
			Constants.useProxy = false;
			Constants.socks = false;
		}
		// A port of 0 means -proxyPort was never given, since that is the Constants default, so
		// -proxyHost alone ends up using 3128; 65536 and above are out of TCP range.
		if ( Constants.useProxy == true && ( Constants.proxyPort <= 0 || Constants.proxyPort >= 65536 ) ){
			System.out.println("\n *** Proxy port not specified or incorrectly specified... using 3128 instead");
			Constants.proxyPort = 3128;
		}
		// A password is used only together with a username, so a lone password is cleared before
		// setProxy runs.
		if ( Constants.useProxy == true && ( !Constants.proxyPass.equals("") && Constants.proxyUser.equals("") ) ){
			System.out.println("\n *** Password specified, but no user... ignoring password");
			Constants.proxyPass = "";
		}
        // Covers -socks given without -proxyHost; the empty-host case above has already cleared
        // socks.
        if ( Constants.useProxy == false && Constants.socks == true ){
            System.out.println("\n *** Cannot enable SOCKS Proxy without host");
            Constants.socks = false;
        }

		Constants.auth_token = args[0];
		cmd.commandLineArgument = args[1];

		temp = "";
		// Rebuilds the command line from origArgs, so the log shows the flags as they were typed.
		for ( j = 0; j < origArgs.length; j++ ){
			// keep the proxy password out of the server log
			if ( j > 0 && origArgs[j-1].equals("-proxyPass") )
				temp += "***** ";
			else
				temp += origArgs[j]+" ";
		}
		tunnel_log("Arguments Supplied: "+temp);

		// A third positional replaces the default server host that tunnel_log and reStart build
		// their URLs from.
		if (args.length == 3)
			Constants.browserStackServer = args[2];

		// Rejects the sample key that is printed in the help examples.
		if ( Constants.auth_token.equals("DsMQphIQSg6u84puDXr1") )
			helpAndExit("Invalid Key");


		// The system properties set here affect only connections opened afterwards; the log post
		// above was sent before them.
		if(Constants.useProxy) {
			CommandLine.setProxy();
		}

		// Any os.name containing win counts as Windows. Elsewhere a folder path must begin with a
		// slash, e.g. /home/u/site passes and site fails.
		boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
		if ( Constants.localFolder && !cmd.commandLineArgument.substring(0, 1).equals("/") && !isWindows)
			helpAndExit("Please provide absolute path to folder");


		// With onlyAutomate, duplicate copies are tolerated and no local control server is
		// started.
		if( !Constants.onlyAutomate ){
            if( detectExistingTunnel(isWindows) ){
                boolean couldKill = false;
                if( Constants.killOtherTunnels  ){
                    couldKill = killOtherTunnels( isWindows );
                    tunnel_log("Tried to kill tunnels, Killed? " + couldKill );
                }
                // couldKill is true whenever the kill commands launched without an exception, so
                // -force lets startup continue.
                if( !couldKill )
                    helpAndExit( "There is another JAR already running. \nPlease quit the same & try again or try running with -force parameter to kill existing local testing connections setup via command line." );
            } else {
                // TalkLocalTesting runs on its own thread, so main goes on to the tunnel setup
                // while that thread serves on Constants.localServerPort.
                talkLocalTesting = new TalkLocalTesting();
                Thread th = new Thread( talkLocalTesting );
                if ( Constants.enableLogging )
                    System.out.println("Trying to start Local Server at "+Constants.localServerPort);
                tunnel_log("Starting Local Server at "+Constants.localServerPort);
                th.start();

            }
		}

		if ( Constants.skipCheckParams )
			System.out.println("Skipping parameter verification");
		else
			System.out.println("Verifying parameters");

		// On the server path this call never returns, because it ends in the reconnect loop.
		cmd.createNonAppletSsh();
	}


	//Detect if any other tunnel is already running
	public static boolean detectExistingTunnel( boolean isWindows ){
		Process process;
        BufferedReader iStream;
		// Counts the non-blank lines of the process listing, one per running java process whose
		// command line names the tunnel jar and this key.
		int maxCount = 0;

        try{
	        if(isWindows){
	            // Closing the child's input lets WMIC finish instead of waiting on it.
	            process = Runtime.getRuntime().exec("cmd /c \"WMIC path win32_process get Commandline | findstr java | findstr BrowserStackTunnel | findstr .jar | findstr "+ Constants.auth_token +" | findstr -v findstr\"");
	      		process.getOutputStream().close();
	        } else {
	            // Run through /bin/sh so the pipe works; grep -v grep drops the grep itself, but
	            // this process still matches.
	            process = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c","ps -ef | grep java | grep BrowserStackTunnel | grep .jar | grep "+ Constants.auth_token +" | grep -v grep" });
	        }
      		iStream = new BufferedReader(new InputStreamReader(process.getInputStream()));

      		String line;
      		while( (line=iStream.readLine()) !=null){
      			if( !line.trim().equals("") ) maxCount++;
			}

	        iStream.close();
	        process.destroy();
        } catch (Exception e){
			if( Constants.enableLogging ) e.printStackTrace();
			tunnel_log("Error Detecting Existing Tunnels: "+e.getMessage() );
			// Any failure while listing processes ends the program with the download hint.
			helpAndExit( e.getMessage()+"\nError while updating jar. Please download updated Jar from http://www.browserstack.com/BrowserStackTunnel.jar & try again." );
        }
		
		// Since this process is itself listed, a count of 2 means one other copy. On Unix, a
		// running update script means this process is the relaunch from reStart, so it is not
		// reported as a duplicate.
		if ( maxCount > 1 ) { 
			if(isWindows) return true;
			return !CommandLine.wasJarUpdated();
		} else {
			return false;
		}

	}

	/**
	 * Kills the other java processes running the tunnel jar with this key and leaves this process
	 * out by its pid. On Windows, WMIC lists ProcessId values one per line and each is passed to
	 * taskkill; on Unix a single ps, grep, awk and xargs kill -9 pipe does it. Returns false only
	 * when launching a command throws.
	 */
	public static boolean killOtherTunnels( boolean isWindows ){
		Process process;
		BufferedReader iStream;
		boolean couldKill = true;

		try{
			if(isWindows){
				process = Runtime.getRuntime().exec("cmd /c \"wmic process where \"commandLine like '%-jar BrowserStackTunnel% %"+Constants.auth_token+"%'\" get ProcessId\"");
				process.getOutputStream().close();
				
				iStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
		        
				String line;
		        String pid = null;
		        while ((line=iStream.readLine()) != null) {
		        	// Blank lines are skipped, and the selfPID comparison keeps this process
		        	// alive.
		        	pid = line.trim();
		        	if(!pid.equals("")){
		        		try {
		        			if(!pid.equals(Constants.selfPID)){
		        				Runtime.getRuntime().exec("cmd /c \"taskkill /F /pid " + pid+"\"");
		        			}		        			
	        			} catch (NumberFormatException e) {
	  			       }
		        	}
		        }
		        iStream.close();
		        process.destroy();
			} else {
				// grep -v with the own pid drops this process's line, and awk prints the second ps
				// column, the pid.
				Runtime.getRuntime().exec(new String[]{"/bin/sh","-c","ps -ef | grep java | grep BrowserStackTunnel | grep .jar | grep "+Constants.auth_token+" | grep -v "+Constants.selfPID+" | grep -v grep | awk '{print $2}' | xargs kill -9"});
			}
		} catch(Exception e){
			if( Constants.enableLogging ) e.printStackTrace();
			tunnel_log( "Error Killing other Tunnels"+e.getMessage() );
			couldKill = false;
		}

		return couldKill;
	}

    /**
     * Returns true when a shell running the update script written by reStart is alive, meaning
     * this process was started by that script. Any error exits through helpAndExit.
     */
    public static boolean wasJarUpdated(){
		BufferedReader iStream;
		Process process;
		boolean foundBefore = false;

		String line;
        try{
        	
        	process = Runtime.getRuntime().exec( new String[]{"/bin/sh","-c","ps -ef | grep Browserstack.cmd | grep -v grep" });
      		iStream = new BufferedReader(new InputStreamReader(process.getInputStream()));


      		while((line=iStream.readLine()) !=null){
      			if( !line.trim().equals("") ) foundBefore = true;
			}
			iStream.close();

        } catch (Exception e){
			if( Constants.enableLogging ) e.printStackTrace();
			tunnel_log("Error Updating Jar: "+e.getMessage() );
			helpAndExit( e.getMessage()+"\nError while updating jar. Please download updated Jar from http://www.browserstack.com/BrowserStackTunnel.jar & try again." );
        }
        return foundBefore;
    }


	/**
	 * Downloads the jar beside the running one, writes a shell script that swaps it in and
	 * relaunches it with the same arguments, runs that script and then exits. On Windows it only
	 * prints the download location and exits.
	 */
	public static void reStart() throws IOException{
		int i;
        boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
		if(isWindows){
            System.out.println("There is a new version of BrowserStackTunnel.jar available on server. Please update from : ");
            System.out.println("http://www.browserstack.com/BrowserStackTunnel.jar\n");
			System.exit(0);
		}

		tunnel_log("Updating jar file...");
        System.out.println("Updating jar file...");
        
		// Path of the running jar taken from its code source, with %20 turned back into spaces.
		// fileName is the last path part before .jar, e.g. /opt/t/Tunnel.jar gives Tunnel.
		String jarFileName = Request.class.getProtectionDomain().getCodeSource().getLocation().getPath().replace("%20", " ");
        String jarName[] = jarFileName.split("/");
        String fileName = jarName[jarName.length-1].split(".jar")[0];

		ReadableByteChannel rbc = Channels.newChannel(new URL("https://"+Constants.browserStackServer+"/BrowserStackTunnel.jar").openStream());
       	// The download goes to a .jar1 file so the running jar stays untouched; transferFrom
       	// copies at most 1 << 24 bytes, which is 16 MiB.
       	FileOutputStream fos = new FileOutputStream( jarFileName.replace(".jar", ".jar1") );
        fos.getChannel().transferFrom(rbc, 0, 1 << 24);
		fos.close();
		
			String javaBin = System.getProperties().getProperty("java.home")+File.separator+"bin"+File.separator+"java";
		
    	String pathToFile = jarFileName.replace(fileName+".jar", "");
    	String fullJarPath = "\""+javaBin+"\" -jar \""+pathToFile+fileName+".jar\"";
		// Each argument is wrapped in single quotes, and embedded quotes become '\'' so the shell
		// gets the text back verbatim, e.g. it's becomes 'it'\''s'.
		for (i = 0; i < origArgs.length; i++)
			fullJarPath += " '"+origArgs[i].replace("'", "'\\''")+"'";
    	
		FileWriter fileWriter = new FileWriter( pathToFile+"Browserstack.cmd" );
		BufferedWriter out = new BufferedWriter( fileWriter );
		// The first script line deletes the script and moves .jar1 over the jar; the second
		// relaunches java with its output sent to the terminal.
		out.write("rm \""+pathToFile+"Browserstack.cmd\" && mv \""+pathToFile+fileName+".jar1\" \""+pathToFile+fileName+".jar\";" );
		out.write("\n");

		fullJarPath += " > /dev/tty";
		
		out.write(fullJarPath);
		out.write("\n");
		out.close();
		
        String cmd = pathToFile+"Browserstack.cmd";        

		// Waits for chmod to finish so the script is complete and marked executable before it
		// starts.
		Process process = Runtime.getRuntime().exec( new String[]{"chmod", "+x", cmd } );
		try {
	        process.waitFor();
         } catch (InterruptedException ex) {
			if (Constants.extraVerbose)
				ex.printStackTrace();
			else if (Constants.enableLogging)
				System.out.println("Caught Exception: "+ex.getMessage());
		}
	
		TalkLocalTesting.close_sockets();
		// waitFor blocks until the script, and so the relaunched jar, exits; only then is the
		// script output echoed and this process ended.
		process = Runtime.getRuntime().exec( new String[]{"sh", cmd } );
		try {
				process.waitFor();
				
				 BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

		         String s1 = null;
		         while ((s1 = stdInput.readLine()) != null) {
		             System.out.println(s1);
		         }
		} catch (InterruptedException ex) {
			if (Constants.extraVerbose)
				ex.printStackTrace();
			else if (Constants.enableLogging)
				System.out.println("Caught Exception: "+ex.getMessage());
		}

		System.exit(0);
	}


	/**
	 * Returns false only on an IOException while opening a public web page; other exceptions, such
	 * as a URI error, still count as connected.
	 */
	public static boolean checkConnection(){
		try {
				new URI("http", "www.google.com", null, null, null).toURL().openStream().close();
		} catch ( IOException e ){
			return false;
		} catch ( Exception e ){}
		return true;
	}

	/**
	 * Sends m with the key as a query to the server's tunnel_log path, and the multi-argument URI
	 * constructor quotes characters that are illegal there. Empty messages are skipped, and
	 * failures are only printed, never thrown, so logging cannot stop the caller.
	 */
	public static void tunnel_log( String m ){
		if( m.length() > 0 ){
			try {
						new URI("https", Constants.browserStackServer, "/terminal/tunnel_log", "key="+Constants.auth_token+"&trace="+m, null).toURL().openStream().close();
			} catch (Exception e){
				if ( Constants.extraVerbose ) {
					System.out.println("Failed to Log to Server");
					e.printStackTrace();
				} else if (Constants.enableLogging){
					System.out.println("Failed to Log to Server");
					System.out.println("Caught Exception: "+e.getMessage());
				}
			}
		}
	}

	/**
	 * Prints and logs the message if there is one, then the usage text, and exits with status 0
	 * every time; callers rely on it not returning.
	 */
	public static void helpAndExit(String message){
		if (message.length() > 0) {
			System.out.println("\n *** Error: "+message);
			tunnel_log(message);
		}

		System.out.println("\nConfiguration Options:");
		System.out.println("-v\n\tProvides verbose logging");
		System.out.println("-f\n\tTest local folder rather than internal server");
		System.out.println("-h\n\tPrints this help and exits");
		System.out.println("-force\n\tKill other running Browserstack JARs");
		System.out.println("-onlyAutomate\n\tDisable Live Testing and Screenshots, just test Automate");
		System.out.println("-skipCheck\n\tSkip the checking for the validity of the folder/hosts parameters");
    	System.out.println("-proxyHost HOST\n\tHostname/IP of proxy, remaining proxy options are ignored if this option is absent");
        System.out.println("-proxyPort PORT\n\tPort for the proxy, defaults to 3128 when -proxyHost is used");
        System.out.println("-proxyUser USERNAME\n\tUsername for connecting to proxy (Basic Auth Only)");
        System.out.println("-proxyPass PASSWORD\n\tPassword for USERNAME, will be ignored if USERNAME is empty or not specified");
        System.out.println("-socks \n\tUse SOCKSv5 proxy for connection, "
                + "HTTP proxy will be used by default");
		System.out.println("-localIdentifier SOME_STRING\n\tIf doing simultaneous multiple local testing connections, set this uniquely for different processes." );

		System.out.println("\nTo test an internal server, run:");
		System.out.println("java -jar BrowserStackTunnel.jar <KEY> host1,port1,ssl_flag,host2,port2,ssl_flag...");
		System.out.println("Example:");
		System.out.println("java -jar BrowserStackTunnel.jar DsMQphIQSg6u84puDXr1 localhost,3000,0");
		System.out.println("\nTo test HTML files, run:");
		System.out.println("java -jar BrowserStackTunnel.jar -f <KEY> <full path to local folder>");
		System.out.println("Example:");
		System.out.println("java -jar BrowserStackTunnel.jar -f DsMQphIQSg6u84puDXr1 /Applications/MAMP/htdocs/example/");
		System.out.println("\nView more configuration options at http://www.browserstack.com/local-testing");
		System.exit(0);
	}

	/**
	 * With -f, the next local port is set aside for HttpServer, Request is called with the single
	 * local triple, the key and username are checked, and the folder is served. Otherwise, the
	 * host,port,ssl triples are cleaned and probed before the tunnel opens.
	 */
	void createNonAppletSsh() throws IOException{

		if (rssh == null)
			rssh = new RSSh();
		rssh.setCommandLineClass(commandLine);

		if (Constants.localFolder) { // Folder is local
			// Incremented once, so the folder server uses the default plus one, 31357.
			Constants.httpServerPort++;
			HttpServer server = new HttpServer();
			Constants.localServers = new String[] {
				"localhost",
				Constants.httpServerPort+"",
				"0"
			};

			// invalidKey and browserStackUsername are read only after this call.
			Request.getPort(join(Constants.localServers, ","), "1");
			if (Constants.invalidKey)
				helpAndExit("You provided an invalid key");

			if ( Constants.browserStackUsername.equals("") )
				helpAndExit("Username is required to test local folders. Go to 'Your Account' > 'Local Testing' tab on the dashboard to set a username.");

			Constants.httpRoot  = commandLine.commandLineArgument;

			if ( !checkIfParamsFine("folder", Constants.httpRoot, null) )
				helpAndExit("Folder: "+Constants.httpRoot+" doesn't exists!");

			// The folder path is stored single-quoted and behind a leading comma.
			Constants.frontendParams = ",'"+Constants.httpRoot+"'";
			server.setCommandLineClass(commandLine);

			tunnel_log("Starting Local folder with :"+ Constants.frontendParams);
			if( Constants.enableLogging )
				System.out.println("Local folder starting");
			server.init();
			return;
		} else { // Folder is remote, check for param validity
			// Requires at least two commas and a piece count divisible by three, e.g.
			// localhost,3000,0 passes and localhost,3000 fails. split drops trailing empty pieces,
			// so a,1, has two pieces and fails.
			if ( commandLineArgument.indexOf(",") == -1 || commandLineArgument.replaceAll("[^,]", "").length() < 2 || commandLineArgument.split(",").length % 3 != 0)
				helpAndExit("Invalid value for host_port param");
			Constants.localServers = commandLineArgument.split(",");

			for(int i = 0; i < Constants.localServers.length; i+=3){
				String server = Constants.localServers[i];

				if( server.indexOf('/') > -1 || server.indexOf(':') > -1 ){
					try{
						server = server.replaceAll("http://", "").replaceAll("https://","");
						server = server.split("/")[0].split(":")[0];
					} catch(ArrayIndexOutOfBoundsException e){
						server = Constants.localServers[i];
					} finally {
						Constants.localServers[i] = server;
					}
				}
				// The host and port of each triple are probed, and an unreachable one ends the
				// program; the ssl flag is not checked.
				if ( !checkIfParamsFine("server", Constants.localServers[i+1], Constants.localServers[i]) )
					helpAndExit("Could not connect to server: "+ Constants.localServers[i] +":"+ Constants.localServers[i+1]);
			}

			Request.getPort(join(Constants.localServers, ","), "0");
			if (Constants.invalidKey)
				helpAndExit("You provided an invalid key");

			System.out.println("Starting local testing");

			rssh.init( Constants.tunnelHostServer, Constants.remotePorts, Constants.remoteUserName, Constants.localServers);

			// Polls the session once a second and re-runs init with the same arguments when it
			// drops; the loop has no exit, so this path never returns.
			while(true){
				try {
					Thread.sleep(1000);
					if ( !rssh.session.isConnected() ){
						System.out.println("Session has been disconnected due to bad connection!");
						System.out.println("Trying to reconnect session!");
						tunnel_log("Session got disconnected due to bad connection, trying to reconnect with same parameters");
						rssh.init( Constants.tunnelHostServer, Constants.remotePorts, Constants.remoteUserName, Constants.localServers);
					}
				} catch (InterruptedException ex) { }
			}

		}
	}

	static boolean checkIfParamsFine(String type, String port, String host){
		return checkIfParamsFine( type, port, host, 1 );
	}

	// For "server" checks a connection to host:port, otherwise checks that port names an existing folder
	public static boolean checkIfParamsFine(String type, String port, String host, int verbose){
		// With -skipCheck every check passes except one whose port equals the local control port,
		// which is still tested.
		if (Constants.skipCheckParams && !port.equals(Constants.localServerPort) ) {
			return true;
		}
		// Any type other than server, compared ignoring case, is a folder check, and port then
		// holds the path.
		if (type.compareToIgnoreCase("server") != 0) { // Check for folder
			try {
				File tempFile = new File(port);
				if(tempFile.exists() && tempFile.isDirectory()) {
					tunnel_log("Checked for "+port+". Absolute path given.");
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		Socket socket = new Socket();
		try {
			InetAddress ia = InetAddress.getByName(host);
			// Five-second connect timeout; a non-numeric port throws NumberFormatException, which
			// this method does not catch.
			socket.connect(new InetSocketAddress(ia, Integer.parseInt(port)), 5000);
			tunnel_log("Checked for "+host+":"+port +". Successfully connected.");
			return true;
		} catch (IOException e) {
			tunnel_log("Checked for "+host+":"+port +". Got message "+e.getMessage());
			if( verbose == 1 ){
				String msg = "No one listening on "+host+":"+port;
				tunnel_log(msg);
				System.out.println(msg);
			}
			if( Constants.extraVerbose ) e.printStackTrace();
			// Only a refused connection counts as a failure; other IOExceptions, such as a timeout
			// or an unknown host, return true.
			if (e instanceof ConnectException) {
				return false;
			}
			return true;
		} finally {
			if(socket != null)
				try { socket.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Applies the proxy through JVM system properties. When there is a username, it also installs
	 * a default Authenticator that answers every credential request with the proxy user and
	 * password.
	 */
	public static void setProxy(){

		if( !Constants.proxyUser.equals("") ){
			Authenticator.setDefault(new Authenticator() {
				public PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(Constants.proxyUser,Constants.proxyPass.toCharArray());
				}
			});
		}
		// The SOCKS properties also route plain Socket connections, while the http and https
		// properties apply to URL connections.
		if ( Constants.socks ){
			System.setProperty("socksProxySet", "true");
			System.setProperty("socksProxyHost", Constants.proxyHost);
			System.setProperty("socksProxyPort", String.valueOf(Constants.proxyPort));
			System.setProperty("java.net.socks.username", Constants.proxyUser);
			System.setProperty("java.net.socks.password", Constants.proxyPass);
		} else {
			// Http proxy routing
	        System.setProperty("http.proxySet", "true");
	        System.setProperty("http.proxyHost", Constants.proxyHost);
	        System.setProperty("http.proxyPort", String.valueOf(Constants.proxyPort));
	        System.setProperty("https.proxyHost", Constants.proxyHost);
	        System.setProperty("https.proxyPort", String.valueOf(Constants.proxyPort));
			System.setProperty("http.proxyUser", Constants.proxyUser);
			System.setProperty("http.proxyPassword", Constants.proxyPass);
        }
	}

	/**
	 * Puts the delimiter only between elements, e.g. {a,b,c} with a comma gives a,b,c; an empty
	 * array gives an empty string.
	 */
	public static String join(String[] s, String delimiter) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < s.length; i++) {
			buffer.append(s[i]);
			if (i < s.length - 1)
				buffer.append(delimiter);
		}

		return buffer.toString();
	}

}
