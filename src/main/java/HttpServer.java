import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JFileChooser;

/**
 * Serves files under httpRoot with one handler thread per accepted connection. init never returns
 * while the server is running.
 */
public class HttpServer {

  String httpRoot;
  ServerSocket server_socket;
  Main mainClass;
  CommandLine cmdClass;
 
  RSSh rssh;
  
  public void 
    setMainClass(Main mainClass) {
    this.mainClass = mainClass;
    this.rssh = mainClass.rssh;
  }
  
  public void 
    setCommandLineClass(CommandLine cmdClass) {
    this.cmdClass = cmdClass;
    this.rssh = cmdClass.rssh;
  }
    
  public static void
    main(String args[]) {
    HttpServer server = new HttpServer();
    server.setMainClass(new Main());
    // Replaces the RSSh that setMainClass took from the new Main.
    server.rssh = new RSSh();
    server.init();
  }

  /**
   * Returns the chosen directory's absolute path, or null when the dialog is cancelled or closed.
   */
  public String getHttpRoot(Main main) {
    JFileChooser jfc=new JFileChooser(); 
    jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    int option = jfc.showOpenDialog(main);
    if(option == JFileChooser.APPROVE_OPTION){
      File f = jfc.getSelectedFile();
      String filename=f.getAbsolutePath();
      return filename;
    }
    else
      return null;
  }

  public void
    init() {

    int httpServerPort = Constants.httpServerPort;

    String httpRoot = Constants.httpRoot;

    
    // A preset Constants.httpRoot wins. The user is asked only when it is null, and a cancelled
    // dialog falls back to the current directory.
    if(httpRoot == null) {
      this.httpRoot = getHttpRoot(mainClass);
      if(this.httpRoot == null) 
	this.httpRoot = "."; // the root here is current directory
    }
    else
      this.httpRoot = httpRoot;
      
    try {
      server_socket = new ServerSocket(httpServerPort);
      rssh.logger.log(1, "httpServer running on port " + server_socket.getLocalPort()+", "+this.httpRoot);
      if(Constants.enableLogging) {
	System.out.println("httpServer running on port " + server_socket.getLocalPort()+", "+this.httpRoot);
      }
      if(mainClass != null) {
        mainClass.setBufferServerString("httpServer started");
	mainClass.repaint();
      }
      Socket socket;
      // The tunnel starts only after the port is bound, so a bind failure skips rssh.init.
      rssh.init(Constants.tunnelHostServer, Constants.remotePorts, Constants.remoteUserName, Constants.localServers);	
      // There is no normal exit: init leaves only through an IOException from bind or accept.
      while(true) {
	socket = server_socket.accept(); //blocking
	if(Constants.enableLogging) {
	  System.out.println("New connection accepted " +	
			     socket.getInetAddress() + ":" +
			     socket.getPort());
	}
	rssh.logger.log(1, "New connection accepted " +	
			     socket.getInetAddress() + ":" +
			     socket.getPort());
	try {
	  httpRequestHandler requestHandler = new httpRequestHandler(socket, this.httpRoot);
	  Thread httpServer = new Thread(requestHandler);
	  httpServer.start();
	}
	catch(Exception e) {
	  System.out.println(e);
	}
      }      
    } 
    catch (IOException e) {
      rssh.logger.log(2, e.getMessage());
      for(int i =0; i < e.getStackTrace().length; i++)
	rssh.logger.log(2, e.getStackTrace()[i].toString());
      System.out.println(e);
      if(mainClass != null) {
        mainClass.setBufferServerString("Failed to start local server");
	mainClass.repaint();
      }
      return;
    }
  }
}
