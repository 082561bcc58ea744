package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A small stand-in for Bugsnag's endpoints on 127.0.0.1: takes each POST to /notify and /sessions
 * and answers it as accepted, so reports stay on this machine. Not Bugsnag.
 */
public class BugsnagServer {
    public static final int DEFAULT_PORT = 8099;

    private static HttpServer server;

    /** Starts listening once per JVM; later calls do nothing. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/notify", BugsnagServer::accept);
        server.createContext("/sessions", BugsnagServer::accept);
        server.start();
    }

    /** Stops listening, so another copy of this class can start on the port. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void accept(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 202 : 405, -1);
        exchange.close();
    }
}
