// Stand-in for the ad exchange: the real OpenRTB-style exchange server can't be had here, so
// tests and examples start this one in-process on 127.0.0.1 and a free port. It answers bid
// requests (POST) from an inventory file, serves files that sit next to that inventory, and
// records every other GET (trackers, win notices) so callers can check what was fired.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExchangeServer implements Closeable {

    private final HttpServer server;
    private final ExecutorService executor;
    private final String url;
    private final Path folder;
    private final JSONArray inventory;
    private final List<String> requests = new ArrayList<>();

    private ExchangeServer(HttpServer server, Path folder, String inventoryText)
            throws JSONException {
        this.server = server;
        this.folder = folder;
        this.url = "http://127.0.0.1:" + server.getAddress().getPort();
        this.inventory = new JSONArray(inventoryText.replace("{base}", url));
        this.executor = Executors.newCachedThreadPool();
    }

    public static ExchangeServer start(Path inventory) throws IOException {
        Path file = inventory.toAbsolutePath().normalize();
        Path folder = file.getParent().toRealPath();
        String text = Files.readString(file, StandardCharsets.UTF_8);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ExchangeServer es;
        try {
            es = new ExchangeServer(http, folder, text);
        } catch (JSONException e) {
            http.stop(0);
            throw new IOException("bad inventory " + file + ": " + e.getMessage(), e);
        }
        http.createContext("/", es::handle);
        http.setExecutor(es.executor);
        http.start();
        return es;
    }

    public String url() {
        return url;
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdown();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if ("POST".equals(method)) {
                bid(ex);
            } else if ("GET".equals(method)) {
                get(ex);
            } else {
                ex.sendResponseHeaders(405, -1);
            }
        } finally {
            ex.close();
        }
    }

    private void bid(HttpExchange ex) throws IOException {
        JSONObject request;
        JSONObject imp;
        try (InputStream in = ex.getRequestBody()) {
            request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray imps = request.optJSONArray("imp");
            imp = imps == null ? null : imps.optJSONObject(0);
        } catch (JSONException e) {
            imp = null;
            request = null;
        }
        if (imp == null) {
            ex.sendResponseHeaders(400, -1);
            return;
        }
        String format = formatOf(imp);
        double floor = imp.optDouble("bidfloor", 0);
        JSONObject ad = null;
        for (int i = 0; i < inventory.length() && ad == null; i++) {
            JSONObject candidate = inventory.optJSONObject(i);
            if (candidate != null && format.equals(candidate.optString("format"))
                    && candidate.optDouble("price", Double.NaN) >= floor) {
                ad = candidate;
            }
        }
        if (ad == null) {
            ex.sendResponseHeaders(204, -1);
            return;
        }
        String type = ad.optString("type");
        String nurl = url + "/win?type=" + type;
        if ("json".equals(type)) {
            Object data = ad.opt("data");
            nurl += "&data=" + URLEncoder.encode(
                    data == null ? "" : data.toString(), StandardCharsets.UTF_8);
        }
        try {
            JSONObject bid = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("impid", imp.opt("id"))
                    .put("price", ad.getDouble("price"))
                    .put("adm", ad.has("adm") ? ad.optString("adm") : "")
                    .put("nurl", nurl);
            JSONObject response = new JSONObject()
                    .put("id", request.opt("id"))
                    .put("seatbid", new JSONArray().put(
                            new JSONObject().put("bid", new JSONArray().put(bid))));
            byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
            send(ex, 200, "application/json", body);
        } catch (JSONException e) {
            ex.sendResponseHeaders(500, -1);
        }
    }

    private static String formatOf(JSONObject imp) {
        if (imp.has("video")) {
            return "video";
        }
        if (imp.has("native")) {
            return "native";
        }
        if (imp.has("banner") && imp.optInt("instl") == 1) {
            return "splash";
        }
        return "banner";
    }

    private void get(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        Path file = localFile(uri.getPath());
        if (file != null) {
            send(ex, 200, contentType(file), Files.readAllBytes(file));
            return;
        }
        String query = uri.getRawQuery();
        synchronized (requests) {
            requests.add(uri.getRawPath() + (query == null ? "" : "?" + query));
        }
        ex.sendResponseHeaders(200, -1);
    }

    private Path localFile(String path) {
        if (path == null || path.length() < 2) {
            return null;
        }
        try {
            Path file = folder.resolve(path.substring(1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                return null;
            }
            Path real = file.toRealPath();
            return real.startsWith(folder) ? real : null;
        } catch (InvalidPathException | IOException e) {
            return null;
        }
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString().toLowerCase();
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        } else if (name.endsWith(".xml")) {
            return "application/xml";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
