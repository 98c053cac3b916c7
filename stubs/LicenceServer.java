/*
 * Answers every path with status 200 and a one-line plain-text body chosen from the decoded subNo
 * parameter, printing each request. The constructor binds to localhost and starts serving, and
 * stop ends it at once.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the operator's licence (MRC) server that the game asks at start when the
 * descriptor sets EnableMRC=ON and MrcURL. It is a small HTTP responder on this machine: it reads
 * the subscriber number the game sends (the subNo query parameter, taken from the descriptor's
 * CarrierDeviceId) and answers in plain text. It issues no licences, so it never answers "valid":
 * a request without a subscriber number gets "no subNo", any other gets "denied".
 *
 * Run: java -cp target/classes LicenceServer [port]   (default 8765; port 0 picks a free one)
 */
public final class LicenceServer {

    private final HttpServer server;

    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", LicenceServer::answer);
        server.start();
    }

    /** The port the server listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The value of one query parameter, or null when the query lacks it. */
    static String parameter(String query, String name) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (key.equals(name)) {
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String subscriber = parameter(exchange.getRequestURI().getRawQuery(), "subNo");
        // The game sends "null" when the descriptor has no CarrierDeviceId.
        String reply = subscriber == null || subscriber.trim().length() == 0 || subscriber.equals("null") ? "no subNo" : "denied";
        System.out.println("licence request " + exchange.getRequestURI() + " -> " + reply);
        byte[] body = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        LicenceServer server = new LicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("licence stand-in listening on http://localhost:" + server.port() + "/ (answers never \"valid\")");
    }
}
