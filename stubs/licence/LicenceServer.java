/*
 * Stand-in for the licence server that AuthManager asks over plain http. The real server can't
 * be had: this one answers every request with the same refusal, in the app's own failure form.
 * Start it with `java stubs/licence/LicenceServer.java 18080` and run the app with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080, so that the app's requests reach it.
 */
package licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LicenceServer {

    /** "error" and a number; error19 would tell the app that the demo is used up. */
    static final String REFUSAL = "error1";

    /** The full URL of each request, in the order received. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;

    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().toString());
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new LicenceServer(Integer.parseInt(args[0]));
        System.out.println("licence stand-in on 127.0.0.1:" + args[0] + ", refusing every request");
    }
}
