/*
 * Serves answers from in-memory state loaded from the seed instead of from the real services. One
 * handler sends each request on by its path, and API calls, uploads and CDN reads each run under
 * the store's lock, one at a time. The weather and air-quality figures are computed rather than
 * measured.
 */
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quarera.utils.EncoderUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the app's HTTP servers: the otakuhouse API (query, query/v2, command, id/*, the
 * upload token), the Qiniu upload and CDN (qiniu/upload, cdn/KEY), and the weather and PM
 * services (weather/weather_mini, pm/only_aqi.json), all on one port, on the JDK's HttpServer
 * with in-memory state that starts from the seed file.
 * Standalone: java -cp CLASSPATH server.OtakuServer PORT [SEED_FILE]; the app then runs with
 * -Dlalala.server=http://HOST:PORT/ .
 */
public class OtakuServer {
    private static final String SEED_RESOURCE = "/server/seed.json";
    private static final String SEED_FILE = "stubs/server/seed.json";
    private static final String[] WEATHER = {"晴", "多云", "阴", "小雨", "中雨", "雷阵雨", "暴雨"};
    private static final String[] WIND = {"微风级", "3-4级", "4-5级", "5-6级"};

    private final Store store = new Store();
    private final Api api = new Api(store);
    private HttpServer http;
    private ExecutorService executor;
    private boolean verbose;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: server.OtakuServer PORT [SEED_FILE]");
            System.exit(2);
        }
        OtakuServer server = new OtakuServer();
        server.verbose = true;
        server.loadSeed(args.length > 1 ? args[1] : null);
        server.listen("0.0.0.0", Integer.parseInt(args[0]));
        System.out.println("OtakuServer on port " + server.getPort() + ", SMS code " + Api.SMS_CODE);
    }

    /** Starts a server with the seed data on host:port (port 0: a free one). */
    public static OtakuServer start(String host, int port) throws IOException {
        OtakuServer server = new OtakuServer();
        server.loadSeed(null);
        server.listen(host, port);
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void loadSeed(String path) throws IOException {
        InputStream in = path != null ? new FileInputStream(path) : OtakuServer.class.getResourceAsStream(SEED_RESOURCE);
        try (InputStream seed = in != null ? in : new FileInputStream(SEED_FILE)) {
            store.load(seed);
        }
    }

    private void listen(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "otaku-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            String token = ex.getRequestHeaders().getFirst("X-ACCESS-TOKEN");
            if (verbose) {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            }
            if (path.startsWith("/cdn/")) {
                cdn(ex, path.substring(5), base);
            } else if (path.equals("/qiniu/upload")) {
                upload(ex);
            } else if (path.equals("/weather/weather_mini")) {
                reply(ex, 200, gzip(weather(query(ex).get("citykey")).toString()), "application/json");
            } else if (path.equals("/pm/only_aqi.json")) {
                reply(ex, 200, pm(query(ex).get("city")).toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (path.startsWith("/otakuhouse/")) {
                otakuhouse(ex, path.substring(12), form(ex), token, base);
            } else {
                reply(ex, 404, new byte[0], "text/plain");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(ex, 500, new byte[0], "text/plain");
            } catch (IOException ignored) {
                // the reply had begun
            }
        } finally {
            ex.close();
        }
    }

    /** The API: every reply is 200 with a gzip JSON body, {"ok":1,...} or {"ok":0,"error_code":...}. */
    private void otakuhouse(HttpExchange ex, String op, Map<String, String> form, String token, String base)
            throws IOException {
        ObjectNode r;
        String[] newToken = new String[1];
        synchronized (store) {
            try {
                if (op.equals("query") || op.equals("query/v2")) {
                    r = ok(api.query(str(form.get("Q")), data(form.get("DATA")), token, base));
                } else if (op.equals("command")) {
                    r = ok(api.command(str(form.get("D")), str(form.get("X")), data(form.get("DATA")), token));
                } else if (op.startsWith("id/")) {
                    r = api.id(op.substring(3), decode(form.get("DATA")), token, newToken);
                } else if (op.equals("image/upload/token")) {
                    r = api.uploadToken(data(form.get("DATA")), token);
                } else {
                    reply(ex, 404, new byte[0], "text/plain");
                    return;
                }
            } catch (ApiError e) {
                r = Store.JSON.createObjectNode().put("ok", 0).put("error_code", e.code);
            }
        }
        if (newToken[0] != null) {
            ex.getResponseHeaders().add("X-ACCESS-TOKEN", newToken[0]);
        }
        if (verbose) {
            System.out.println("  -> " + r);
        }
        reply(ex, 200, gzip(r.toString()), "application/json; charset=utf-8");
    }

    private static ObjectNode ok(JsonNode data) {
        ObjectNode r = Store.JSON.createObjectNode().put("ok", 1);
        r.set("data", data);
        return r;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static JsonNode data(String text) {
        try {
            return text == null || text.isEmpty() ? Store.JSON.createObjectNode() : Store.JSON.readTree(text);
        } catch (IOException e) {
            throw new ApiError("ERR_PARAM");
        }
    }

    /** id/* DATA: base64(gzip(encrypt(JSON))) with the app's cipher (EncoderUtils). */
    private static JsonNode decode(String text) {
        if (text == null || text.isEmpty()) {
            return Store.JSON.createObjectNode();
        }
        try {
            byte[] zipped = Base64.getMimeDecoder().decode(text);
            byte[] sealed = readAll(new GZIPInputStream(new ByteArrayInputStream(zipped)));
            return Store.JSON.readTree(new String(EncoderUtils.getEncoder().decrypt(sealed), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new ApiError("ERR_PARAM");
        }
    }

    // ---------------------------------------------------------------- files

    /** POST qiniu/upload?key=K&token=T with the file's bytes as the body. */
    private void upload(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        byte[] bytes = readAll(ex.getRequestBody());
        boolean stored;
        synchronized (store) {
            stored = api.upload(q.get("key"), q.get("token"), bytes);
        }
        ObjectNode r = Store.JSON.createObjectNode();
        if (stored) {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hash.append(String.format("%02x", b));
            }
            r.put("key", q.get("key")).put("hash", hash.toString());
        } else {
            r.put("error", "invalid upload token");
        }
        reply(ex, stored ? 200 : 401, r.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /** GET cdn/KEY[?SUFFIX]: uploaded and seeded files at the size the suffix asks, rookie_guide.txt and the pages. */
    private void cdn(HttpExchange ex, String key, String base) throws IOException {
        byte[] body = null;
        String type = "application/octet-stream";
        synchronized (store) {
            Store.FileData f = store.files.get(key);
            if (f != null) {
                body = f.bytes;
                type = key.endsWith(".png") ? "image/png" : key.endsWith(".gif") ? "image/gif" : "image/jpeg";
            } else if (key.equals("rookie_guide.txt")) {
                body = store.rookieGuide.toString().getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else if (key.startsWith("pages/")) {
                String html = page(key.substring(6), base);
                body = html == null ? null : html.getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            }
        }
        // A picture is sized outside the store's lock, from the bytes it held.
        String suffix = ex.getRequestURI().getRawQuery();
        if (suffix != null && (type.equals("image/png") || type.equals("image/jpeg"))) {
            boolean jpg = type.equals("image/jpeg") || suffix.contains("/format/jpg");
            body = Images.view(body, suffix, jpg);
            type = jpg ? "image/jpeg" : type;
        }
        if (body == null) {
            reply(ex, 404, new byte[0], "text/plain");
        } else {
            reply(ex, 200, body, type);
        }
    }

    /** The web pages of docs, events and chapters, made from the state; others from the seed. */
    private String page(String name, String base) {
        String title = null, text = "";
        if (name.matches("doc_.+\\.html") && store.docs.containsKey(name.substring(4, name.length() - 5))) {
            Store.Doc d = store.docs.get(name.substring(4, name.length() - 5));
            title = d.deleted ? "帖子已删除" : d.name;
            text = d.deleted ? "" : d.content;
            for (String key : d.deleted ? new String[0] : d.images.toArray(new String[0])) {
                text += "<p><img src=\"" + base + "cdn/" + key + "\" style=\"max-width:100%\"/></p>";
            }
        } else if (name.matches("event_.+\\.html") && store.events.containsKey(name.substring(6, name.length() - 5))) {
            Store.Event e = store.events.get(name.substring(6, name.length() - 5));
            title = e.name;
            text = "<p>" + Store.time(e.begin) + " ~ " + Store.time(e.end) + "</p><p>" + e.desc + "</p>";
        } else if (name.matches("chapter_.+_\\d+\\.html")) {
            String[] parts = name.substring(8, name.length() - 5).split("_");
            Store.Event e = store.events.get(parts[0]);
            if (e != null && Integer.parseInt(parts[1]) <= e.chapters) {
                title = e.name + " 第" + parts[1] + "话";
            }
        } else if (store.pages.containsKey(name)) {
            return store.pages.get(name);
        }
        return title == null ? null : "<html><head><meta charset=\"utf-8\"/><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + text + "</body></html>";
    }

    // ---------------------------------------------------------------- weather

    private ObjectNode weather(String cityKey) {
        ObjectNode r = Store.JSON.createObjectNode();
        String city = cityKey == null ? null : store.cities.get(cityKey);
        if (city == null) {
            return r.put("desc", "invilad-citykey").put("status", 1002);
        }
        // Unlike a real weather service, nothing here is observed. A hash of the city key and the
        // local day number picks each value, so a city gets the same reply all day and a new one
        // after local midnight, and forecast entry i uses day + i.
        long day = (System.currentTimeMillis() + java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()))
                / Store.DAY;
        r.put("desc", "OK").put("status", 1000);
        ObjectNode data = r.putObject("data");
        int h = Math.abs((cityKey + day).hashCode());
        data.put("city", city);
        data.put("aqi", String.valueOf(30 + h % 200));
        data.put("wendu", String.valueOf(5 + h % 25));
        data.put("ganmao", "天气变化，注意增减衣服。");
        ArrayNode forecast = data.putArray("forecast");
        for (int i = 0; i < 5; i++) {
            int k = Math.abs((cityKey + (day + i)).hashCode());
            forecast.addObject().put("type", WEATHER[k % WEATHER.length]).put("fengli", WIND[k % WIND.length])
                    .put("fengxiang", "南风").put("high", "高温 " + (15 + k % 15) + "℃").put("low", "低温 " + (5 + k % 10) + "℃");
        }
        return r;
    }

    private JsonNode pm(String city) {
        if (city == null || !store.cities.containsValue(city)) {
            return Store.JSON.createObjectNode().put("error", "no data for this city");
        }
        // Air quality is made up in the same way, from a hash of the city name and the hour number
        // since the epoch, so it changes every hour. The city must be one of the seeded city names
        // rather than a city key.
        int h = Math.abs((city + System.currentTimeMillis() / Store.HOUR).hashCode());
        ArrayNode a = Store.JSON.createArrayNode();
        a.addObject().put("area", city).put("aqi", 30 + h % 200).put("pm2_5", 10 + h % 150)
                .put("quality", h % 200 < 70 ? "良" : "轻度污染").put("time_point", Store.time(System.currentTimeMillis()));
        return a;
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        return parse(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parse(String text) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            m.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The body is the gzip bytes themselves; no Content-Encoding, so no client unzips it for the app. */
    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
