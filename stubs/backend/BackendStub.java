// Stands in for the SDK's backend server: stats API, real-time API (app definition, promotions), promotion content, assets, ad HTML and uploads.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP server on 127.0.0.1 (free port) playing the SDK's backend. Its promotions come from
 * stubs/backend/promotions.json, where ${server} and ${port} are replaced at start with the live
 * base URL and port. start() sets the system property abbi.server to the base URL.
 */
public class BackendStub {

    public static final String DATA_FILE = "stubs/backend/promotions.json";

    /** One received request. For a multipart upload, body names the file part and data holds its bytes. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String contentType;
        public final String body;
        public final byte[] data;

        Request(String method, String path, String query, Map<String, List<String>> headers, String contentType, String body, byte[] data) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.contentType = contentType;
            this.body = body;
            this.data = data;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + " [" + contentType + ", " + data.length + " bytes] " + body.replace("\r\n", "; ");
        }
    }

    private final HttpServer server;
    private final String base;
    private final JSONObject data;
    private final List<Request> received = new ArrayList<>();
    private final Map<String, String> states = new LinkedHashMap<>();
    private volatile Set<Long> served;
    private volatile String previewHeader;
    private int sessions;

    private BackendStub(HttpServer server) throws IOException, JSONException {
        this.server = server;
        int port = server.getAddress().getPort();
        this.base = "http://127.0.0.1:" + port + "/";
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("user.dir"), DATA_FILE)), StandardCharsets.UTF_8);
        this.data = new JSONObject(text.replace("${server}", base).replace("${port}", String.valueOf(port)));
        String ids = System.getProperty("abbi.promotions");
        if (ids != null && !ids.trim().isEmpty()) {
            setServed(Arrays.stream(ids.split(",")).mapToLong(s -> Long.parseLong(s.trim())).toArray());
        }
    }

    /** Starts the server on a free port and points the SDK at it (system property abbi.server). */
    public static BackendStub start() throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        BackendStub stub;
        try {
            stub = new BackendStub(httpServer);
        } catch (JSONException e) {
            throw new IOException("Bad " + DATA_FILE + ": " + e.getMessage(), e);
        }
        httpServer.createContext("/", stub::handle);
        httpServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        httpServer.start();
        System.setProperty("abbi.server", stub.base);
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL, e.g. http://127.0.0.1:PORT/ */
    public String url() {
        return base;
    }

    /** The loaded data file; changes to it show in the next answers. */
    public JSONObject data() {
        return data;
    }

    /** Serves only these promotion ids (none given: all of them). */
    public synchronized BackendStub setServed(long... ids) {
        if (ids == null || ids.length == 0) {
            served = null;
        } else {
            Set<Long> set = new LinkedHashSet<>();
            for (long id : ids) {
                set.add(id);
            }
            served = set;
        }
        return this;
    }

    /** Sets one entry of the app definition's states (preview, capture, ...); null removes it. */
    public synchronized BackendStub setState(String name, String value) {
        if (value == null) {
            states.remove(name);
        } else {
            states.put(name, value);
        }
        return this;
    }

    /** Sends the preview as the x-abbi-preview header of the app definition; null stops it. */
    public BackendStub setPreviewHeader(String value) {
        previewHeader = value;
        return this;
    }

    public synchronized List<Request> received() {
        return new ArrayList<>(received);
    }

    public synchronized void clear() {
        received.clear();
    }

    public synchronized void dump(PrintStream out) {
        out.println("Backend stand-in " + base + " received " + received.size() + " requests:");
        for (Request r : received) {
            out.println("  " + r);
        }
    }

    /** Waits for a request to this path (e.g. "api/session_start"); null on timeout. */
    public Request await(String path, long timeoutMs) throws InterruptedException {
        return await(path, null, timeoutMs);
    }

    /** Waits for a request to this path whose body contains bodyPart (null: any body); null on timeout. */
    public synchronized Request await(String path, String bodyPart, long timeoutMs) throws InterruptedException {
        String wanted = path.startsWith("/") ? path : "/" + path;
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Request r : received) {
                if (r.path.equals(wanted) && (bodyPart == null || r.body.contains(bodyPart))) {
                    return r;
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] raw = readAll(exchange);
            String body = new String(raw, StandardCharsets.UTF_8);
            byte[] bytes = raw;
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                Object[] part = filePart(raw, contentType.substring(contentType.indexOf("boundary=") + 9));
                body = (String) part[0];
                bytes = (byte[]) part[1];
                contentType = headerValue(body, "Content-Type");
            }
            synchronized (this) {
                received.add(new Request(method, path, query, new LinkedHashMap<>(exchange.getRequestHeaders()), contentType, body, bytes));
                if ("POST".equals(method) && path.equals("/api/session_start")) {
                    sessions++;
                }
                notifyAll();
            }

            if ("POST".equals(method)) {
                reply(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/rtapi/app_definition")) {
                if (previewHeader != null) {
                    exchange.getResponseHeaders().add("x-abbi-preview", previewHeader);
                }
                replyJson(exchange, appDefinition());
            } else if (path.equals("/rtapi/promotions")) {
                replyJson(exchange, promotions());
            } else if (path.startsWith("/promo/") && content(path.substring(7)) != null) {
                replyJson(exchange, content(path.substring(7)));
            } else if (path.startsWith("/assets/")) {
                reply(exchange, 200, "image/png", png(path.substring(8)));
            } else if (path.startsWith("/ad/")) {
                reply(exchange, 200, "text/xml", adXml(query).getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "application/json", "{\"status\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject appDefinition() throws JSONException {
        JSONObject ctx = new JSONObject()
                .put("caps", data.getJSONObject("caps"))
                .put("sd_median", data.get("sd_median"))
                .put("states", new JSONObject(states));
        return new JSONObject().put("enabled", data.getBoolean("enabled")).put("__ctx__", ctx);
    }

    /** The promotions list: __ctx__ (app, filters, user), "*" (the served promotions) and each one's statistics under its id. */
    private synchronized JSONObject promotions() throws JSONException {
        JSONObject filters = new JSONObject();
        JSONArray list = new JSONArray();
        JSONObject result = new JSONObject();
        JSONArray all = data.getJSONArray("promotions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            long id = p.getLong("_id");
            if (served != null && !served.contains(id)) {
                continue;
            }
            filters.put(String.valueOf(id), new JSONObject().put("filter", new JSONObject().put("expression", p.getString("filter"))));
            list.put(new JSONObject()
                    .put("_id", id)
                    .put("type", p.getInt("type"))
                    .put("url", base + "promo/" + id)
                    .put("cta", p.optString("cta"))
                    .put("priority", p.getInt("priority")));
            if (p.has("stats")) {
                result.put(String.valueOf(id), p.getJSONObject("stats"));
            }
        }
        JSONObject ctx = new JSONObject()
                .put("app", new JSONObject().put("sd_median", String.valueOf(data.get("sd_median"))))
                .put("promotions", filters)
                .put("user", new JSONObject().put("SESSION_CNT", String.valueOf(sessions)));
        return result.put("__ctx__", ctx).put("*", list);
    }

    private synchronized JSONObject content(String id) throws JSONException {
        JSONArray all = data.getJSONArray("promotions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (p.getString("_id").equals(id) && (served == null || served.contains(p.getLong("_id")))) {
                // a fresh copy each time: the SDK's views write into the content they get
                return new JSONObject(p.getJSONObject("content").toString()).put("_id", p.getLong("_id"));
            }
        }
        return null;
    }

    /** The ad server's answer: the ad HTML, sized to the requested ad space, as an XML htmlString. */
    private String adXml(String query) throws JSONException {
        String width = "300", height = "250";
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("adspace_width=")) {
                width = pair.substring(14);
            } else if (pair.startsWith("adspace_height=")) {
                height = pair.substring(15);
            }
        }
        String html = data.getString("ad_html").replace("${width}", width).replace("${height}", height);
        String escaped = html.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response type=\"htmlString\"><htmlString>" + escaped + "</htmlString></response>";
    }

    /** A 64x64 PNG: a disc in a colour taken from the file name, with a white cross for a close button. */
    static byte[] png(String name) throws IOException {
        int size = 64;
        int rgb = name.hashCode() & 0xFFFFFF;
        boolean cross = name.toLowerCase().contains("close");
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(rows)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++) {
                    int dx = 2 * x + 1 - size, dy = 2 * y + 1 - size;
                    boolean inside = dx * dx + dy * dy <= size * size;
                    int c = cross && (Math.abs(x - y) < 5 || Math.abs(x + y - size + 1) < 5) ? 0xFFFFFF : rgb;
                    z.write(c >> 16);
                    z.write(c >> 8);
                    z.write(c);
                    z.write(inside ? 255 : 0);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 6, 0, 0, 0});
        chunk(png, "IDAT", rows.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, content.length);
        out.write(typeBytes);
        out.write(content);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** The first part of a multipart body that carries a file: its header lines and its bytes. */
    private static Object[] filePart(byte[] raw, String boundary) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length() + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int end = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || end < 0) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            if (headers.contains("filename=")) {
                return new Object[] {headers, Arrays.copyOfRange(raw, headersEnd + 4, end)};
            }
            start = end + 2;
        }
        return new Object[] {"", new byte[0]};
    }

    private static String headerValue(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = exchange.getRequestBody().read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void replyJson(HttpExchange exchange, JSONObject json) throws IOException {
        reply(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
