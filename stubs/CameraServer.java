/*
 * Stand-in for the network camera, a device that these machines lack; it is not part of the app.
 * It listens on 127.0.0.1 and answers GET /video.cgi?video=N&size=WxH with a PNG of W x H pixels
 * in a colour of camera N, with N drawn in its corner, or with 401 unless the Authorization header
 * is Basic of USER:PASSWORD (UTF-8).
 *
 * Run: java stubs/CameraServer.java PORT USER PASSWORD
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class CameraServer extends Thread {

    private static final Pattern VIDEO = Pattern.compile("/video\\.cgi\\?video=(\\d+)&size=(\\d+)x(\\d+)");

    /** Each request answered, as "PATH STATUS". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** When false, answers carry no Content-Length and end as the connection closes. */
    public volatile boolean contentLength = true;
    private final ServerSocket server;
    private final String authorization;

    public CameraServer(int port, String user, String password) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        authorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        CameraServer camera = new CameraServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Camera stand-in on 127.0.0.1:" + camera.port());
        camera.run();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The colour of camera N's images. */
    public static Color colour(int camera) {
        return Color.getHSBColor((camera + 8) / 16f, 1f, 0.8f);
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                answer(socket);
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println(e);
                }
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] request = String.valueOf(in.readLine()).split(" ");
        String path = request.length > 1 ? request[1] : "";
        String auth = null;
        for (String header; (header = in.readLine()) != null && !header.isEmpty();) {
            if (header.regionMatches(true, 0, "Authorization:", 0, 14)) {
                auth = header.substring(14).trim();
            }
        }
        Matcher video = VIDEO.matcher(path);
        byte[] body = new byte[0];
        String status;
        if (!authorization.equals(auth)) {
            status = "401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"";
        } else if (!video.matches()) {
            status = "404 Not Found";
        } else {
            status = "200 OK\r\nContent-Type: image/png";
            body = png(Integer.parseInt(video.group(1)), Integer.parseInt(video.group(2)),
                    Integer.parseInt(video.group(3)));
        }
        String line = path + " " + status.substring(0, 3);
        requests.add(line);
        System.out.println(line);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 " + status + (contentLength ? "\r\nContent-Length: " + body.length : "")
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static byte[] png(int camera, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour(camera));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(camera), width - 20, height - 6);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
