/*
 * Stand-in for the paint board's exit-ad backend (get_exit_ad_url.php), an ad service that can't
 * be had here: a small server on 127.0.0.1 that answers each POST to
 * /paintboard_app/get_exit_ad_url.php with the URL it was started with.
 * Start it with: java stubs/exitad/ExitAdUrlServer.java <url> [port]
 */
package exitad;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ExitAdUrlServer {

    public static final String PATH = "/paintboard_app/get_exit_ad_url.php";

    /** Port 0 takes any free port; the server's address tells which. */
    public static HttpServer start(String url, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            byte[] body = url.getBytes(StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }
}
