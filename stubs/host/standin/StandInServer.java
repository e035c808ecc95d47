// Stand-in for the two servers outside the app (see README): the panel (api.php, support_qr.php)
// and the IPTV server (player_api.php, xmltv.php, /live/<user>/<pass>/<id>.ts), one HTTP server on
// 127.0.0.1, working from stubs/data/panel.json and stubs/data/iptv.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Serves every reply from the two JSON files read once at construction, so edits to them apply
 * only after a restart; registered device keys and the request log are kept in memory only and are
 * lost when the process ends.
 */
public class StandInServer {

    private final JsonObject panel;
    private final JsonObject iptv;
    private final HttpServer http;
    private final Map<String, PublicKey> devices = Collections.synchronizedMap(new HashMap<>());
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public StandInServer(Path dataDir, int port) throws IOException {
        panel = read(dataDir.resolve("panel.json"));
        iptv = read(dataDir.resolve("iptv.json"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on a free loopback port with the data files of stubs/data. */
    public static StandInServer start() throws IOException {
        return new StandInServer(Paths.get("stubs", "data"), 0);
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(Paths.get("stubs", "data"), Integer.getInteger("standin.port", 8080));
        System.out.println("Painel: " + s.baseUrl() + " (api.php, support_qr.php)");
        System.out.println("IPTV:   " + s.baseUrl() + " (player_api.php, xmltv.php, live/)");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Paths with their query strings, in the order they came. */
    public List<String> requests() {
        return requests;
    }

    public boolean isRegistered(String device) {
        return devices.containsKey(device);
    }

    public void stop() {
        http.stop(0);
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(path + (query != null ? "?" + query : ""));
        Map<String, String> params = parse(query);
        if ("POST".equals(ex.getRequestMethod())) {
            params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        try {
            if (path.equals("/api.php")) {
                panelApi(ex, params);
            } else if (path.equals("/support_qr.php")) {
                send(ex, 200, "text/html; charset=utf-8", panel.get("support_page").getAsString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/player_api.php")) {
                playerApi(ex, params);
            } else if (path.equals("/xmltv.php")) {
                if (activeAccount(params.get("username"), params.get("password")) == null) {
                    send(ex, 403, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "application/xml; charset=utf-8", xmltv().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/live/")) {
                live(ex, path.split("/"));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ============================ panel ============================

    private void panelApi(HttpExchange ex, Map<String, String> p) throws Exception {
        String action = p.getOrDefault("action", "");
        if (action.equals("register_device")) {
            byte[] der = Base64.getDecoder().decode(p.getOrDefault("pub", ""));
            devices.put(p.getOrDefault("device", ""), KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
            json(ex, 200, "{\"ok\":true}");
        } else if (action.equals("app_info")) {
            JsonObject info = new JsonObject();
            info.addProperty("note_title", panel.get("note_title").getAsString());
            info.addProperty("note_content", panel.get("note_content").getAsString());
            JsonArray urls = new JsonArray();
            JsonObject url = new JsonObject();
            url.addProperty("url", baseUrl());
            urls.add(url);
            info.add("urls", urls);
            info.add("branding", panel.get("branding"));
            PublicKey key = devices.get(p.getOrDefault("device", ""));
            json(ex, 200, key == null ? info.toString() : envelope(info.toString(), key));
        } else if (action.equals("activate_client")) {
            JsonElement account = panel.getAsJsonObject("codes").get(p.getOrDefault("code", ""));
            JsonObject reply = new JsonObject();
            reply.addProperty("ok", account != null);
            if (account != null) {
                reply.addProperty("server_url", baseUrl());
                reply.addProperty("username", account.getAsJsonObject().get("username").getAsString());
                reply.addProperty("password", account.getAsJsonObject().get("password").getAsString());
            }
            json(ex, 200, reply.toString());
        } else {
            json(ex, 400, "{\"ok\":false,\"error\":true,\"message\":\"ação desconhecida\"}");
        }
    }

    /** AES-GCM (128-bit tag) over the reply; the AES key wrapped with RSA-OAEP SHA-1. */
    public static String envelope(String plain, PublicKey key) throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(256);
        SecretKey aes = kg.generateKey();
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, aes, new GCMParameterSpec(128, iv));
        byte[] ctTag = gcm.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);

        Base64.Encoder b64 = Base64.getEncoder();
        JsonObject env = new JsonObject();
        env.addProperty("enc", 1);
        env.addProperty("ek", b64.encodeToString(rsa.doFinal(aes.getEncoded())));
        env.addProperty("iv", b64.encodeToString(iv));
        env.addProperty("ct", b64.encodeToString(Arrays.copyOfRange(ctTag, 0, ctTag.length - 16)));
        env.addProperty("tag", b64.encodeToString(Arrays.copyOfRange(ctTag, ctTag.length - 16, ctTag.length)));
        return env.toString();
    }

    // ============================ IPTV ============================

    private JsonObject account(String user, String pass) {
        for (JsonElement e : iptv.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("username").getAsString().equals(user) && a.get("password").getAsString().equals(pass)) return a;
        }
        return null;
    }

    private JsonObject activeAccount(String user, String pass) {
        JsonObject a = account(user, pass);
        return (a != null && "Active".equals(a.get("status").getAsString())) ? a : null;
    }

    private void playerApi(HttpExchange ex, Map<String, String> p) throws IOException {
        String action = p.get("action");
        if (action == null) {
            JsonObject a = account(p.get("username"), p.get("password"));
            JsonObject reply = new JsonObject();
            JsonObject user = new JsonObject();
            if (a != null) {
                for (String k : new String[]{"username", "password", "status", "exp_date"}) user.add(k, a.get(k));
            }
            reply.add("user_info", user);
            JsonObject server = new JsonObject();
            server.addProperty("url", "127.0.0.1");
            server.addProperty("port", String.valueOf(http.getAddress().getPort()));
            reply.add("server_info", server);
            json(ex, 200, reply.toString());
            return;
        }
        if (activeAccount(p.get("username"), p.get("password")) == null) {
            json(ex, 403, "[]");
            return;
        }
        String list;
        switch (action) {
            case "get_live_categories": list = "live_categories"; break;
            case "get_live_streams": list = "live_streams"; break;
            case "get_vod_categories": list = "vod_categories"; break;
            case "get_vod_streams": list = "vod_streams"; break;
            case "get_series_categories": list = "series_categories"; break;
            case "get_series": list = "series"; break;
            default: json(ex, 400, "[]"); return;
        }
        String category = p.getOrDefault("category_id", "");
        JsonArray out = new JsonArray();
        for (JsonElement e : iptv.getAsJsonArray(list)) {
            JsonElement c = e.getAsJsonObject().get("category_id");
            if (category.isEmpty() || list.endsWith("categories") || (c != null && category.equals(c.getAsString()))) out.add(e);
        }
        json(ex, 200, out.toString());
    }

    /** Each channel's programmes follow one another from the start of the current hour (UTC). */
    private String xmltv() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Times are recomputed on every request from the current UTC hour: at 14:37 the first
        // programme starts at 14:00 and a 30-minute one stops at 14:30, so the schedule moves
        // forward each hour instead of staying fixed.
        long hour = System.currentTimeMillis() / 3600000L * 3600000L;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (Map.Entry<String, JsonElement> ch : iptv.getAsJsonObject("programmes").entrySet()) {
            sb.append("  <channel id=\"").append(esc(ch.getKey())).append("\"/>\n");
            long start = hour;
            for (JsonElement e : ch.getValue().getAsJsonArray()) {
                JsonObject prog = e.getAsJsonObject();
                long stop = start + prog.get("minutes").getAsLong() * 60000L;
                sb.append("  <programme start=\"").append(f.format(new Date(start)))
                        .append("\" stop=\"").append(f.format(new Date(stop)))
                        .append("\" channel=\"").append(esc(ch.getKey())).append("\">\n")
                        .append("    <title>").append(esc(prog.get("title").getAsString())).append("</title>\n")
                        .append("    <desc>").append(esc(prog.get("desc").getAsString())).append("</desc>\n")
                        .append("  </programme>\n");
                start = stop;
            }
        }
        return sb.append("</tv>\n").toString();
    }

    /** MPEG-TS null packets (PID 0x1FFF) for an active account and a known channel. */
    private void live(HttpExchange ex, String[] parts) throws IOException {
        boolean known = false;
        if (parts.length == 5 && parts[4].endsWith(".ts") && activeAccount(parts[2], parts[3]) != null) {
            String id = parts[4].substring(0, parts[4].length() - 3);
            for (JsonElement e : iptv.getAsJsonArray("live_streams")) {
                known |= e.getAsJsonObject().get("stream_id").getAsString().equals(id);
            }
        }
        if (!known) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        // The body is exactly 64 packets of 188 bytes, 12032 bytes in all, and then the response
        // ends, so a player gets a short stream with no picture rather than a continuous live
        // feed.
        byte[] ts = new byte[188 * 64];
        Arrays.fill(ts, (byte) 0xFF);
        for (int i = 0; i < ts.length; i += 188) {
            ts[i] = 0x47;
            ts[i + 1] = 0x1F;
            ts[i + 3] = 0x10;
        }
        send(ex, 200, "video/mp2t", ts);
    }

    // ============================ HTTP ============================

    private static Map<String, String> parse(String query) {
        Map<String, String> out = new HashMap<>();
        if (query == null || query.isEmpty()) return out;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
