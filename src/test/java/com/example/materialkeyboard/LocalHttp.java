/*
 * In-process HTTP server for tests. Each request's path is looked up in bodies, and its request
 * body is recorded in lastRequest under the same path. Tests change bodies while the server runs
 * on its own threads, so both maps are concurrent.
 */
package com.example.materialkeyboard;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A server on 127.0.0.1 answering fixed paths, standing in for the app's servers in tests. */
class LocalHttp implements AutoCloseable {
    final HttpServer server;
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    final Map<String, String> lastRequest = new ConcurrentHashMap<>();

    LocalHttp() throws Exception {
        // Port 0 lets the system choose a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            lastRequest.put(path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String body = bodies.get(path);
            // A path without a body gets a 404 with "not found"; lastRequest keeps only the latest
            // body per path.
            byte[] b = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 404 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
