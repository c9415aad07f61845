import java.applet.Applet;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketPermission;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;

/**
 * Configuration lives in Constants statics, so every setter here affects all instances and later
 * runs.
 */
public class Main extends Applet implements Runnable {

  String bufferServer;
  String bufferTunnel;
  Main main;
  boolean inApplet = true;
  String isTunnelAlive = "false";
  String isSshCompleted = "false";
  RSSh rssh;
  HttpServer server;
  Thread httpServer;
  /**
   * Stays null until a permission check fails, so isError can report "appletDenied=null".
   */
  Boolean permissionDenied = null;
  boolean exceptionInCode = false;
  boolean firewallBlocked = false;
  String tunnelExceptionLog = null;
  String appletUnloaded = null;
  private static final long serialVersionUID = 1L;
  
  public
    void paint(Graphics g) {
    
    g.drawRect(0,0, getWidth()-1, getHeight() -1);
    // This is the baseline y of the next line: bufferTunnel goes at 25 below a server line, or at
    // 15 when bufferServer is null.
    int text = 15;
    
    if(bufferServer != null) {
      g.drawString(bufferServer, 5, text);
      text += 10;
    }

    if(bufferTunnel != null) {
      g.drawString(bufferTunnel, 5, text);
    }    
  }

  public static void
    main(String args[]) {
  }
  
  public void 
    init() {

    main = this;

    // Reset here so run tunnels unless setHttpServer is called after init.
    Constants.localFolder = false;

    rssh = new RSSh();
    rssh.setMainClass(main);

    if(inApplet) {
      setBufferServerString("Applet Loaded");
      repaint();
      
      try {
	// If either check fails, init stops here with permissionDenied set and rssh already created.
	AccessController.checkPermission(new SocketPermission("localhost:30327","listen")); 
        AccessController.checkPermission(new SocketPermission("203.0.113.10:22","connect,accept")); 
      }
      catch(AccessControlException e) {
        permissionDenied = true;
        return;
      }
    }
  }

  public void
    disConnect() {
    if(rssh != null) {
      if(rssh.session != null) {
        System.out.println("Disconnecting session..by us..");
        rssh.logger.log(2, "Disconnecting session..by us..");
        try {
          rssh.session.disconnect();
        } catch(Exception e) {
          e.printStackTrace();
        }
      }
      // A new RSSh replaces the disconnected one, so the next createTunnel starts a new session
      // object.
      rssh = new RSSh();
      rssh.setMainClass(main);
    }
    if(server != null) {
      try {
      // Closing the socket ends the blocked accept in HttpServer.init. An interrupt alone does not
      // unblock a plain ServerSocket.accept.
      server.server_socket.close();
      httpServer.interrupt();
     } catch(Exception e) {}
    }
  }
  
  public void
    destroy() {
    appletUnloaded = "true";
    System.out.println("unloading applet... ");
    disConnect();
  }

  public void 
    createPrivTunnel() {
      // The old session and server are torn down before the status is reset and a new worker
      // thread starts.
      exceptionInCode = false;
      disConnect();
      isSshCompleted = "false";
      enableLogging();
      // Creating the thread inside doPrivileged gives its work the applet's own permissions rather
      // than the caller's.
      AccessController
        .doPrivileged((new PrivilegedAction<Object>() {
          public Object run() {
            httpServer = new Thread(main);
            httpServer.start();
            return null;
          }
        }));
  }

  public void 
    startLocalServer() {
    server = new HttpServer();
    // Points the tunnel at this local server's port. HttpServer.init passes this array to
    // rssh.init.
    Constants.localServers = new String[]{"localhost", ""+Constants.httpServerPort, "0"};
    server.setMainClass(this);	
    server.init();
  }
    
  public void 
    createTunnel() {

    if(rssh == null)
      rssh=new RSSh();
    rssh.setMainClass(main);
    
    rssh.init(Constants.tunnelHostServer, Constants.remotePorts, Constants.remoteUserName, Constants.localServers);    
  }
  
  public void
    setBufferServerString(String s) {
    bufferServer = s;
  }

  /**
   * On the local-folder path this thread stays in the accept loop until disConnect closes the
   * socket.
   */
  public void
    run() {
  	if(Constants.localFolder)
  		startLocalServer();
  	else
      	createTunnel();
  }
  
  public void 
    setBufferTunnelString(String s) {
    bufferTunnel = s;
  }

  public void
    askHttpRoot() {

    AccessController
      .doPrivileged((new PrivilegedAction<String>() {
	  public String run() {
            String filename;
            try {
              JFileChooser jfc=new JFileChooser(); 

              jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

              // The result is only stored in Constants.httpRoot. A cancel leaves the previous
              // value in place.
              int option = jfc.showOpenDialog(main);
              if(option == JFileChooser.APPROVE_OPTION){
                File f = jfc.getSelectedFile();
	        filename=f.getAbsolutePath();
                Constants.httpRoot = filename;
                return filename;
              }
              return null;
            }
            catch(Exception e) {
              // Any failure here, including one unrelated to permissions, is reported as a
              // permission denial.
              permissionDenied = true;
              return null;
            }
          } 
        }));
  }
  
  public String isError() { 
     return "appletDenied="+permissionDenied + ", codeException="+exceptionInCode + ", firewallBlocked="+firewallBlocked;
  }
  
  public String isSshConnected() { return isSshCompleted; }
  
  public void setSSHKey(String keyName) { Constants.sshKey = keyName; }

  /**
   * Refreshes the cached flag that isTunnelAliveSync returns without checking the connection.
   */
  public String isTunnelAlive() {
    return AccessController
      .doPrivileged((new PrivilegedAction<String>() {
      public String run() {
            isTunnelAlive = (rssh != null && rssh.isConnected()) ? "true" : "false";
            return isTunnelAlive;
          }
        }));
  }
  
  public String isTunnelAliveSync() {
  	return isTunnelAlive;
  }
    
  public void setSshTimeout(int i) { Constants.sshTimeout = i;}

  public String checkIfParamsFine(final String whatToCheck, final String remoteVar, final String remoteServer) {
    return AccessController
      .doPrivileged((new PrivilegedAction<String>() {
      public String run() {      
        // Connects with a 3000 ms timeout. Only an exception whose message contains "Connection
        // refused" gives "false", so a timeout or unknown host still gives "true".
        if(whatToCheck.compareToIgnoreCase("server") == 0) {
          Socket socket = new Socket();
  	      try {
    	    System.out.println("checking values : " + remoteServer + " : "+ remoteVar);
    	    InetAddress inetAddress = InetAddress.getByName(remoteServer);
    	    socket.connect(new InetSocketAddress(inetAddress, Integer.parseInt(remoteVar)), 3000);
  	      } catch (IOException e) {
  	    	System.out.println(remoteServer);
  	    	System.out.println(remoteVar);
        	if(e.getMessage().contains("Connection refused"))
          		return "false";
        	return "true";
  	      } finally {
  	        if(socket != null) {
    	    	try {
    	    	  socket.close();
    	    	} catch (IOException e) {
    	    	}
  	    	}
  	      }
  	      return "true";
  	    }
    	else {
          // For any other check, remoteVar is a path, and the result is "true" only for an
          // existing directory.
          try
          {
            File file = new File(remoteVar);
            if(file.exists() && file.isDirectory())
	      return "true";
            else
	      return "false";
          }
          catch (Exception e)
          {
            return "false";
          }
  	    }
  	  }
  	}));
  }
  
  public String getHttpRoot() {
  	return Constants.httpRoot;
  }
  
  public long getSuccessTime() {
  	return Constants.timeofconnection;
  }

  public void setHttpRoot(String s) {
    Constants.httpRoot = s;    
  }

  public void setLocalPort(int localPort) {
    Constants.httpServerPort = localPort;    
  }

  /**
   * Also turns off localFolder, so the next run tunnels instead of serving files.
   */
  public void setLocalServers(String[] localServers) {
    Constants.localServers = localServers;
    Constants.localFolder=false;    
  }

  public void setRemotePort(int remotePort) {
    Constants.remotePort = remotePort;
  }

  public void setRemotePorts(String[] remotePorts) {
    Constants.remotePorts = remotePorts;
  }
  
  public void enableLogging() {
    Constants.enableLogging = true;    
  }

  public String getExceptionLog() {
    return tunnelExceptionLog;    
  }
  public String isAppletUnloaded() {
    return appletUnloaded;
  }
  public void setExceptionLog() {
    tunnelExceptionLog = null;    
  }
  
  public void setHttpServer() {
    Constants.localFolder = true;
  }

  public void setTunnelHostServer(String tunnelServer) {
    Constants.tunnelHostServer = tunnelServer;
  }
  
  public String getLocalServers() {
    return CommandLine.join(Constants.localServers, ",");
  }

  public String getLogData() {
    return RSSh.MyLogger.getData();
  }
}
