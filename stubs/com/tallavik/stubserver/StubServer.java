/*
 * Stands in for the servers the band app talks to: the COP account server (Endpoints.serverUrl),
 * the OAuth server (Endpoints.authUrl), the band, band API and fitness services
 * (Endpoints.bandUrl, bandApiUrl, fitnessUrl), the storage upload the COP server hands out, and
 * the feedback service (Feedback.SUBMIT_URL). One HTTP server on this machine serves all of them
 * from shared in-memory state.
 */
package com.tallavik.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start: {@code java -cp target/classes:<jackson-databind, -core, -annotations jars>
 * com.tallavik.stubserver.StubServer [port]} prints the bound port (0 or no argument picks a free
 * one). In a test: {@code int port = StubServer.start(0);} then, before the first AccountServiceImpl
 * or request class is created, set Endpoints.serverUrl, authUrl, bandUrl, bandApiUrl, fitnessUrl and
 * Feedback.SUBMIT_URL (+ "/report/submit") to "http://127.0.0.1:" + port. Mails the server would
 * send (verification, password reset) are in {@code state().mails()}; they are confirmed with
 * GET /verify?key=... and /password/reset/confirm?key=...&password=....
 */
public class StubServer {

    private static HttpServer server;
    private static State state = new State();
    private static ExecutorService executor;

    /**
     * Starts the server on 127.0.0.1 (port 0 picks a free port) with fresh state and returns the
     * bound port. A running server is stopped first.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        state = new State();
        final CopHandler cop = new CopHandler(state);
        final OAuthHandler oauth = new OAuthHandler(state);
        final CloudHandler cloud = new CloudHandler(state);
        final FeedbackHandler feedback = new FeedbackHandler(state);
        final State current = state;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try {
                synchronized (current) {
                    if (!(cop.handle(ex) || oauth.handle(ex) || cloud.handle(ex) || feedback.handle(ex))) {
                        Http.send(ex, 404, "text/plain", "Not found");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Http.send(ex, 500, "text/plain", String.valueOf(e));
                } catch (IOException ignored) {
                    ex.close();
                }
            }
        });
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            executor.shutdownNow();
            executor = null;
        }
    }

    /** The state of the running (or last) server, for tests that inspect or tune it. */
    public static synchronized State state() {
        return state;
    }

    /** Base URL of the running server, e.g. "http://127.0.0.1:8080". */
    public static synchronized String baseUrl() {
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(port);
    }

    static boolean is(HttpExchange ex, String method, String path) {
        return ex.getRequestMethod().equalsIgnoreCase(method) && ex.getRequestURI().getPath().equals(path);
    }
}
