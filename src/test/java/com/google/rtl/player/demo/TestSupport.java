package com.google.rtl.player.demo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public class TestSupport {

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 10000);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Answers set bodies on loopback, for the error paths that the stand-in server's data never takes. */
    public static class Server implements AutoCloseable {
        private final HttpServer server;
        private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
        public final List<String> requests = new CopyOnWriteArrayList<>();
        public volatile byte[] lastBody = new byte[0];

        public Server() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                lastBody = exchange.getRequestBody().readAllBytes();
                Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, ""});
                byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders((int) answer[0], body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
                requests.add(exchange.getRequestURI().toString());
            });
            server.start();
        }

        public Server answer(String path, int status, String body) {
            answers.put("/" + path, new Object[]{status, body});
            return this;
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
