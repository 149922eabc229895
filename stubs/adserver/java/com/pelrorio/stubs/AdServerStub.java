// Stand-in for the SDK's ad and statistic servers (not the real service): a tiny local HTTP server
// on 127.0.0.1 (free port) that answers VAST requests from ad files in stubs/adserver/data/ads,
// statistic and tracking requests with empty successes, serves media files, and records every
// request it receives so tests can assert on them. Test-only; plain JDK, no other library.
package com.pelrorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public final class AdServerStub {

    private static final String EMPTY_VAST = "<VAST version=\"3.0\"></VAST>";

    private final HttpServer server;
    private final File dataDir;
    private final List<String> hits = new ArrayList<>();

    private AdServerStub(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /**
     * Starts the stub with the data folder stubs/adserver/data relative to the working directory
     * (or, failing that, relative to the nearest parent folder that has it).
     */
    public static AdServerStub start() {
        File data = new File("stubs/adserver/data");
        for (File d = new File("").getAbsoluteFile(); d != null && !data.isDirectory(); d = d.getParentFile()) {
            File candidate = new File(d, "stubs/adserver/data");
            if (candidate.isDirectory()) data = candidate;
        }
        return start(data);
    }

    public static AdServerStub start(File dataDir) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            AdServerStub stub = new AdServerStub(server, dataDir);
            server.createContext("/", stub::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "ad-server-stub");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every request received so far, in order, as {@code path?query} (or just path). */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    public List<String> hits(String prefix) {
        List<String> out = new ArrayList<>();
        for (String h : hits()) {
            if (h.startsWith(prefix)) out.add(h);
        }
        return out;
    }

    public boolean awaitHit(String prefix, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (!hits(prefix).isEmpty()) return true;
            if (System.currentTimeMillis() >= deadline) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public void clearHits() {
        synchronized (hits) {
            hits.clear();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath();
            String query = uri.getRawQuery();
            synchronized (hits) {
                hits.add(query == null ? path : path + "?" + query);
            }
            if (path.startsWith("/v2/vast/")) {
                vast(ex, path.substring("/v2/vast/".length()), query);
            } else if (path.startsWith("/v2/stat/")) {
                send(ex, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/track/")) {
                send(ex, 200, null, new byte[0]);
            } else if (path.startsWith("/media/")) {
                media(ex, path.substring("/media/".length()));
            } else if (path.startsWith("/landing/")) {
                send(ex, 200, "text/html; charset=utf-8",
                        "<html><body>landing</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, null, new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private void vast(HttpExchange ex, String siteId, String query) throws IOException {
        if (siteId.endsWith("/")) siteId = siteId.substring(0, siteId.length() - 1);
        String type = param(query, "type");
        if (type == null || !safe(siteId) || !safe(type)) {
            send(ex, 404, null, new byte[0]);
            return;
        }
        File dir = new File(new File(dataDir, "ads"), siteId);
        File xml = new File(dir, type + ".xml");
        File status = new File(dir, type + ".status");
        String body;
        if (xml.isFile()) {
            body = Files.readString(xml.toPath(), StandardCharsets.UTF_8).replace("${BASE}", baseUrl());
        } else if (status.isFile()) {
            send(ex, Integer.parseInt(Files.readString(status.toPath()).trim()), null, new byte[0]);
            return;
        } else {
            body = EMPTY_VAST;
        }
        send(ex, 200, "application/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private void media(HttpExchange ex, String name) throws IOException {
        File f = new File(new File(dataDir, "media"), name);
        if (!safe(name) || !f.isFile()) {
            send(ex, 404, null, new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        String type = name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png"
                : "application/octet-stream";
        send(ex, 200, type, data);
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String param(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Rejects names that could leave the data folder. */
    private static boolean safe(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }
}
