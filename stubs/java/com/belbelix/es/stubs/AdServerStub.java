/*
 * Stand-in for the Belbelix ad server and its remote log endpoint, which can't be had here. It is
 * not the real service: it answers the SDK's ad requests from a catalogue file (stubs/catalogue.json),
 * serves the files the catalogue names (stubs/files: images, VAST documents, a short mp4), and
 * records every ad request, tracker hit, file fetch and log batch it receives, printing each one.
 *
 *   POST /requests   an ad request (BaseAdRequest's JSON): up to placement.slots ads of the
 *                    placement, a fresh requestId, the placement's dynamicLayout when asked for,
 *                    and the catalogue's configuration; an unknown placement gets no ads
 *   POST /logs       a batch of log events (a JSON array)
 *   GET  /files/...  a file of stubs/files
 *   GET  anything else (trackers, landing pages): an empty 200
 *
 * "{{server}}" in the catalogue and in served XML becomes this server's address. Runs and tests
 * point the SDK at it with -Dbelbelix.adServerUrl=<address>/requests and
 * -Dbelbelix.logServerUrl=<address>/logs.
 */
package com.belbelix.es.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

public class AdServerStub {

    final HttpServer server;
    final File files;
    public final String address;
    /**
     * The catalogue as served; a test may change it.
     */
    public final JSONObject catalogue;
    /**
     * What arrived, in order: each ad request with its Authorization header under "authorization",
     * the path and query of each GET, and each log batch.
     */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    public final List<JSONArray> logBatches = Collections.synchronizedList(new ArrayList<JSONArray>());

    public AdServerStub(int port, File catalogueFile) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        files = new File(catalogueFile.getParentFile(), "files");
        catalogue = new JSONObject(withAddress(new String(Files.readAllBytes(catalogueFile.toPath()), StandardCharsets.UTF_8)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * How many GETs so far had a path starting with the prefix.
     */
    public int hitCount(String pathPrefix) {
        int count = 0;
        synchronized (hits) {
            for (String hit : hits) {
                if (hit.startsWith(pathPrefix)) {
                    count++;
                }
            }
        }
        return count;
    }

    String withAddress(String text) {
        return text.replace("{{server}}", address);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            if (path.equals("/requests")) {
                JSONObject request = new JSONObject(body);
                request.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
                requests.add(request);
                System.out.println("[stand-in] ad request " + request.getJSONObject("placement"));
                send(exchange, 200, answer(request).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/logs")) {
                JSONArray batch = new JSONArray(body);
                logBatches.add(batch);
                System.out.println("[stand-in] log batch of " + batch.length() + ": " + batch);
                send(exchange, 200, new byte[0]);
            } else {
                String hit = exchange.getRequestURI().toString();
                hits.add(hit);
                System.out.println("[stand-in] hit " + hit);
                if (path.startsWith("/files/")) {
                    File file = new File(files, path.substring("/files/".length()));
                    if (!file.isFile() || !file.getCanonicalPath().startsWith(files.getCanonicalPath())) {
                        send(exchange, 404, new byte[0]);
                        return;
                    }
                    byte[] content = Files.readAllBytes(file.toPath());
                    if (file.getName().endsWith(".xml")) {
                        content = withAddress(new String(content, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    }
                    send(exchange, 200, content);
                } else {
                    send(exchange, 200, new byte[0]);
                }
            }
        } catch (Exception e) {
            System.out.println("[stand-in] bad request: " + e);
            send(exchange, 400, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    JSONObject answer(JSONObject request) throws Exception {
        JSONObject asked = request.getJSONObject("placement");
        JSONObject placement = catalogue.getJSONObject("placements").optJSONObject(asked.getString("name"));
        JSONArray ads = new JSONArray();
        JSONObject answer = new JSONObject()
                .put("requestId", UUID.randomUUID().toString())
                .put("configuration", catalogue.getJSONObject("configuration"))
                .put("ads", ads);
        if (placement != null) {
            JSONArray all = placement.getJSONArray("ads");
            for (int i = 0; i < Math.min(asked.optInt("slots", 1), all.length()); i++) {
                ads.put(all.get(i));
            }
            JSONObject placementAnswer = new JSONObject().put("name", asked.getString("name"));
            if (asked.optBoolean("dynamicLayout") && placement.has("dynamicLayout")) {
                placementAnswer.put("dynamicLayout", placement.get("dynamicLayout"));
            }
            answer.put("placement", placementAnswer);
        }
        return answer;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    static void send(HttpExchange exchange, int status, byte[] content) throws IOException {
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        if (content.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }
    }

    /**
     * Usage: AdServerStub [port] [catalogue]; defaults 8099 and stubs/catalogue.json.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File catalogue = new File(args.length > 1 ? args[1] : "stubs/catalogue.json");
        AdServerStub stub = new AdServerStub(port, catalogue);
        System.out.println("[stand-in] ad server on " + stub.address + "/requests, log endpoint on " + stub.address + "/logs");
        Thread.currentThread().join();
    }
}
