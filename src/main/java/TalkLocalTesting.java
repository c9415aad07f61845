/*
 * Serves a tiny HTTP endpoint on localhost at Constants.localServerPort that gives every request
 * the same JavaScript call, commandLineTunnel('<localServers joined by commas>'<frontendParams>).
 * If the port already answers, it prints a note and serves nothing. The sockets sit in static
 * fields so that close_sockets, called from another thread, can end the accept loop.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

// Answers the service's pages on localhost that a command-line tunnel is running, and for what
public class TalkLocalTesting implements Runnable {
  static ServerSocket serverSocket;
  static Socket socket;

  public void run() {
    // A true answer from checkIfParamsFine means something already listens on that port.
    if (CommandLine.checkIfParamsFine("server", Constants.localServerPort, "localhost", 0)) {
      System.out.println("Port " + Constants.localServerPort + " is already in use, local testing from the browser won't see this tunnel");
      return;
    }
    try {
      serverSocket = new ServerSocket(Integer.parseInt(Constants.localServerPort), 50, InetAddress.getByName("localhost"));
      while (true) {
        socket = serverSocket.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String line;
        // Headers are read up to the blank line and dropped, and the request line is never parsed,
        // so every path gets the same answer.
        while ((line = in.readLine()) != null && !line.isEmpty()) { }
        // With localServers {"localhost","8080","0"} and empty frontendParams, the body is
        // commandLineTunnel('localhost,8080,0'); .
        byte[] body = ("commandLineTunnel('" + CommandLine.join(Constants.localServers, ",") + "'"
                       + Constants.frontendParams + ");").getBytes("UTF-8");
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/javascript\r\nContent-Length: " + body.length
                   + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
        socket.close();
      }
    } catch (IOException e) {
      // Closing serverSocket from close_sockets makes accept throw, which ends the loop here.
      RSSh.logger.log(2, "Local Server at " + Constants.localServerPort + " stopped: " + e.getMessage());
    }
  }

  public static void close_sockets() {
    try {
      if (socket != null)
        socket.close();
      if (serverSocket != null)
        serverSocket.close();
    } catch (IOException e) {
      RSSh.logger.log(2, e.getMessage());
    }
  }
}
