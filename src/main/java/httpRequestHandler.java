/*
 * Answers one HTTP/1.0 request on the given socket. Anything but a GET with a path gets 405. The
 * path is mapped to a file under httpRoot, a folder falls back to its index.html, and anything
 * outside the root or not a regular file gets 404. Otherwise the file is streamed with a guessed
 * content type, and the socket is closed on every path.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;

// Answers one HTTP request with a file under the served folder
public class httpRequestHandler implements Runnable {
  Socket socket;
  String httpRoot;

  public httpRequestHandler(Socket socket, String httpRoot) {
    this.socket = socket;
    this.httpRoot = httpRoot;
  }

  public void run() {
    try (Socket s = socket) {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
      // String.valueOf turns a null first line from a closed connection into "null", which splits
      // into one item and gets the 405.
      String[] request = String.valueOf(in.readLine()).split(" ");
      String line;
      while ((line = in.readLine()) != null && !line.isEmpty()) { }
      OutputStream out = s.getOutputStream();
      if (request.length < 2 || !request[0].equals("GET")) {
        out.write("HTTP/1.0 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
        return;
      }
      String root = new File(httpRoot).getCanonicalPath();
      // The query after ? is cut off and the rest percent-decoded, with URLDecoder also turning +
      // into a space. The canonical path resolves .. and links, so /../x lands above the root and
      // fails the check below.
      File file = new File(root, URLDecoder.decode(request[1].split("\\?")[0], "UTF-8")).getCanonicalFile();
      if (file.isDirectory())
        file = new File(file, "index.html");
      // Path.startsWith compares whole name elements, so a root of /srv/www does not match
      // /srv/www2/page.
      if (!file.toPath().startsWith(root) || !file.isFile()) {
        byte[] body = "Not Found".getBytes("UTF-8");
        out.write(("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
        return;
      }
      // An extension that is not recognized gives null, which is sent as application/octet-stream.
      String type = URLConnection.guessContentTypeFromName(file.getName());
      out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                 + "\r\nContent-Length: " + file.length() + "\r\n\r\n").getBytes("UTF-8"));
      Files.copy(file.toPath(), out);
    } catch (IOException e) {
      RSSh.logger.log(2, "Request failed: " + e.getMessage());
    }
  }
}
