// Stand-in for the publisher's server (content, accounts, purchase check, packages, search),
// used by the tests and the start command. It listens on loopback (127.0.0.1) only and
// computes every reply from the data files under DEFAULT_DATA and from the request.
package com.solbemex.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PublisherServer {
    public static final String DEFAULT_DATA = "stubs/server/data";

    private static final String JSON = "application/json; charset=utf-8";
    private static final String PAGES = "files/pages/";
    private static final String[] PUB_KEYS = {"id", "name", "is_free", "thumb_url", "version", "type", "last_published_at"};
    private static final String[] MAG_KEYS = {"id", "name", "is_free", "thumb_url", "image_url", "publication_id",
            "version", "content_version", "published_at", "description"};
    private static final String[] POST_KEYS = {"id", "title", "author", "image_url", "published_at", "short_text", "text", "updated_at"};
    private static final String[] TEASER_KEYS = {"cover_url", "image_url", "published_at", "updated_at", "magazine_id"};
    private static final Pattern API_ID = Pattern.compile(
            "api/(publications|magazines)/(\\d{1,9})(/magazines\\.json|\\.json|/package\\.zip|/verify\\.json)");

    private final File dataDir;
    private final int port;
    private final JsonArray publications;
    private final JsonArray posts;
    private final JsonArray teasers;
    private final Map<Integer, JsonObject> magazines = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> publicationOf = new HashMap<>();
    private final Map<String, String[]> users = new ConcurrentHashMap<>();      // login -> {password, email}
    private final Map<String, String> sessions = new ConcurrentHashMap<>();     // cookie value -> login
    private final Map<String, Integer> codes = new HashMap<>();                  // unused code -> magazine id
    private final Map<String, Set<Integer>> entitlements = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private HttpServer server;
    private ExecutorService executor;

    public PublisherServer(File dataDir, int port) {
        this.dataDir = dataDir;
        this.port = port;
        publications = load("catalogue.json").getAsJsonArray("publications");
        posts = load("posts.json").getAsJsonArray("posts");
        teasers = load("teasers.json").getAsJsonArray("teasers");
        for (JsonElement p : publications) {
            JsonObject pub = p.getAsJsonObject();
            for (JsonElement m : pub.getAsJsonArray("magazines")) {
                JsonObject mag = m.getAsJsonObject();
                mag.addProperty("publication_id", pub.get("id").getAsInt());
                magazines.put(mag.get("id").getAsInt(), mag);
                publicationOf.put(mag.get("id").getAsInt(), pub);
            }
        }
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "publisher-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    // ---- test hooks ----

    public void addPurchaseCode(String code, int magazineId) {
        synchronized (codes) {
            codes.put(code, magazineId);
        }
    }

    public void grantEntitlement(String login, int magazineId) {
        entitlements.computeIfAbsent(login, k -> ConcurrentHashMap.newKeySet()).add(magazineId);
    }

    public void addUser(String login, String password, String email) {
        users.put(login, new String[] {password, email});
    }

    public synchronized void setContentVersion(int magazineId, int contentVersion) {
        JsonObject mag = magazines.get(magazineId);
        if (mag == null) throw new IllegalArgumentException("no magazine " + magazineId);
        mag.addProperty("content_version", contentVersion);
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath().replaceFirst("^/+", ""));
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path) throws IOException {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        Matcher m = API_ID.matcher(path);
        if (get && path.equals("api/publications.json")) {
            JsonArray arr = new JsonArray();
            for (JsonElement p : publications) arr.add(pick(p.getAsJsonObject(), PUB_KEYS));
            json(ex, wrap("publications", arr));
        } else if (get && m.matches()) {
            int id = Integer.parseInt(m.group(2));
            String kind = m.group(1) + m.group(3);
            JsonObject mag = magazines.get(id);
            if (kind.equals("publications/magazines.json")) {
                JsonArray arr = new JsonArray();
                for (JsonObject mg : magazines.values())
                    if (mg.get("publication_id").getAsInt() == id) arr.add(pick(mg, MAG_KEYS));
                if (arr.isEmpty() && findPublication(id) == null) notFound(ex);
                else json(ex, wrap("magazines", arr));
            } else if (mag == null) {
                notFound(ex);
            } else if (kind.equals("magazines.json")) {
                JsonObject o = pick(mag, MAG_KEYS);
                o.add("sections", mag.get("sections").deepCopy());
                json(ex, o);
            } else if (kind.equals("magazines/package.zip")) {
                if (allowed(ex, mag)) send(ex, 200, "application/zip", buildPackage(mag, host(ex)));
                else ex.sendResponseHeaders(403, -1);
            } else {
                JsonObject o = new JsonObject();
                boolean allowed = allowed(ex, mag);
                o.addProperty("allowed", allowed);
                if (!allowed) {
                    JsonObject store = new JsonObject();
                    store.addProperty("editor_store_url", "http://" + host(ex) + "/files/store.html");
                    store.addProperty("price", mag.has("price") ? mag.get("price").getAsDouble() : 0.0);
                    o.add("magazine", store);
                }
                json(ex, o);
            }
        } else if (post && path.equals("api/login.json")) {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String login = f.getOrDefault("login", "");
            String[] u = users.get(login);
            if (u != null && u[0].equals(f.get("password"))) json(ex, logIn(ex, login));
            else json(ex, wrap("user", JsonNull.INSTANCE));
        } else if (post && path.equals("api/register.json")) {
            register(ex, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else if (post && path.equals("api/purchase.json")) {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String user = sessionUser(ex);
            boolean ok = false;
            if (user != null) {
                Integer magazineId;
                synchronized (codes) {
                    magazineId = codes.remove(f.getOrDefault("code", ""));  // a redeemed code is used up
                }
                if (magazineId != null) {
                    grantEntitlement(user, magazineId);
                    ok = true;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("success", ok);
            json(ex, o);
        } else if (get && path.equals("api/posts.json")) {
            JsonArray arr = new JsonArray();
            for (JsonElement e : posts) {
                JsonObject p = e.getAsJsonObject();
                int magazineId = p.get("magazine_id").getAsInt();
                JsonObject pub = publicationOf.get(magazineId);
                if (pub == null) continue;
                JsonObject o = pick(p, POST_KEYS);
                o.add("magazine", pick(magazines.get(magazineId), "id"));
                o.add("publication", pick(pub, "id", "name"));
                JsonObject page = new JsonObject();
                page.addProperty("number", p.get("page_number").getAsInt());
                o.add("page", page);
                arr.add(o);
            }
            json(ex, wrap("posts", arr));
        } else if (get && path.equals("api/teasers.json")) {
            JsonArray arr = new JsonArray();
            for (JsonElement e : teasers)
                if (magazines.containsKey(e.getAsJsonObject().get("magazine_id").getAsInt()))
                    arr.add(pick(e.getAsJsonObject(), TEASER_KEYS));
            json(ex, wrap("teasers", arr));
        } else if (get && path.equals("api/search.json")) {
            json(ex, search(form(ex.getRequestURI().getRawQuery())));
        } else if (get && path.startsWith("files/")) {
            Path root = dataDir.toPath().resolve("files").toAbsolutePath().normalize();
            Path file = root.resolve(path.substring("files/".length())).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) send(ex, 200, contentType(file), Files.readAllBytes(file));
            else notFound(ex);
        } else {
            notFound(ex);
        }
    }

    // ---- accounts ----

    private void register(HttpExchange ex, Map<String, String> f) throws IOException {
        String login = f.getOrDefault("login", "").trim();
        String password = f.getOrDefault("password", "");
        String email = f.getOrDefault("email", "").trim();
        List<String> errors = new ArrayList<>();
        if (login.isEmpty()) errors.add("Login can't be blank");
        if (password.isEmpty()) errors.add("Password can't be blank");
        if (email.isEmpty()) errors.add("Email can't be blank");
        if (!login.isEmpty() && users.containsKey(login)) errors.add("Login has already been taken");
        if (!password.equals(f.get("password_confirmation"))) errors.add("Password confirmation doesn't match Password");
        if (!"true".equals(f.get("terms_of_use_accepted"))) errors.add("Terms of use must be accepted");
        if (errors.isEmpty() && users.putIfAbsent(login, new String[] {password, email}) != null)
            errors.add("Login has already been taken");
        if (errors.isEmpty()) {
            json(ex, logIn(ex, login));
        } else {
            JsonArray arr = new JsonArray();
            errors.forEach(arr::add);
            json(ex, wrap("errors", arr));
        }
    }

    /** Opens a session for the user (Set-Cookie) and returns the {"user":{...}} reply. */
    private JsonObject logIn(HttpExchange ex, String login) {
        byte[] token = new byte[16];
        random.nextBytes(token);
        String session = HexFormat.of().formatHex(token);
        sessions.put(session, login);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        JsonObject user = new JsonObject();
        user.addProperty("login", login);
        user.addProperty("email", users.get(login)[1]);
        return wrap("user", user);
    }

    private String sessionUser(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split("[;,]")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("session")) {
                    String login = sessions.get(kv[1].replace("\"", ""));
                    if (login != null) return login;
                }
            }
        }
        return null;
    }

    private boolean allowed(HttpExchange ex, JsonObject mag) {
        if (mag.get("is_free").getAsBoolean()) return true;
        String user = sessionUser(ex);
        return user != null && entitlements.getOrDefault(user, Set.of()).contains(mag.get("id").getAsInt());
    }

    // ---- package and search ----

    private byte[] buildPackage(JsonObject mag, String host) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pages>\n");
        JsonArray pages = mag.getAsJsonArray("pages");
        for (JsonElement pe : pages) {
            JsonObject p = pe.getAsJsonObject();
            xml.append(String.format("  <page id=\"%s\" number=\"%d\" width=\"%d\" height=\"%d\">\n", esc(p.get("id").getAsString()),
                    p.get("number").getAsInt(), p.get("width").getAsInt(), p.get("height").getAsInt()));
            for (JsonElement ee : p.has("elements") ? p.getAsJsonArray("elements") : new JsonArray()) {
                JsonObject e = ee.getAsJsonObject();
                String url = e.has("file") ? "http://" + host + "/" + e.get("file").getAsString()   // absolute link
                        : e.has("url") ? e.get("url").getAsString() : "";
                xml.append(String.format("    <element element_type=\"%d\" xpos=\"%d\" ypos=\"%d\" url=\"%s\">", e.get("element_type").getAsInt(),
                        e.get("xpos").getAsInt(), e.get("ypos").getAsInt(), esc(url)));
                for (JsonElement img : e.has("images") ? e.getAsJsonArray("images") : new JsonArray())
                    xml.append("<image url=\"").append(esc(img.getAsString())).append("\"/>");
                xml.append("</element>\n");
            }
            xml.append("  </page>\n");
        }
        xml.append("</pages>\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("skeleton.xml"));
            zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            for (JsonElement pe : pages) {
                String id = pe.getAsJsonObject().get("id").getAsString();
                for (String suffix : new String[] {"_preview.jpg", "_thumb.jpg", "_pdf.pdf"}) {
                    zip.putNextEntry(new ZipEntry(id + suffix));
                    zip.write(Files.readAllBytes(new File(dataDir, PAGES + id + suffix).toPath()));
                }
            }
        }
        return bytes.toByteArray();
    }

    private JsonObject search(Map<String, String> q) {
        String word = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        String pubFilter = q.get("publication_id");
        String magFilter = q.get("magazine_id");
        JsonArray result = new JsonArray();
        for (JsonElement pe : word.isEmpty() ? new JsonArray() : publications) {
            JsonObject pub = pe.getAsJsonObject();
            if (pubFilter != null && !pubFilter.equals(pub.get("id").getAsString())) continue;
            JsonArray mags = new JsonArray();
            for (JsonElement me : pub.getAsJsonArray("magazines")) {
                JsonObject mag = me.getAsJsonObject();
                if (magFilter != null && !magFilter.equals(mag.get("id").getAsString())) continue;
                JsonArray hits = new JsonArray();
                for (JsonElement pg : mag.getAsJsonArray("pages")) {
                    JsonObject page = pg.getAsJsonObject();
                    String text = page.has("text") ? page.get("text").getAsString() : "";
                    int at = text.toLowerCase(Locale.ROOT).indexOf(word);
                    if (at < 0) continue;
                    int from = Math.max(0, at - 30);
                    int to = Math.min(text.length(), at + word.length() + 30);
                    JsonObject hit = new JsonObject();
                    hit.addProperty("number", page.get("number").getAsInt());
                    hit.addProperty("id", page.get("id").getAsInt());
                    hit.addProperty("matches", (from > 0 ? "..." : "") + text.substring(from, to) + (to < text.length() ? "..." : ""));
                    hit.addProperty("image", PAGES + page.get("id").getAsString() + "_thumb.jpg");
                    hits.add(hit);
                }
                if (hits.isEmpty()) continue;
                JsonObject m = new JsonObject();
                m.addProperty("counts", hits.size());
                m.add("id", mag.get("id"));
                m.add("title", mag.get("name"));
                m.add("image", mag.get("thumb_url"));
                m.add("pages", hits);
                mags.add(m);
            }
            if (mags.isEmpty()) continue;
            JsonObject p = new JsonObject();
            p.add("id", pub.get("id"));
            p.add("title", pub.get("name"));
            p.add("image", pub.get("thumb_url"));
            p.add("magazines", mags);
            result.add(p);
        }
        return wrap("publications", result);
    }

    // ---- helpers ----

    private JsonObject load(String name) {
        try {
            return JsonParser.parseString(Files.readString(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JsonObject findPublication(int id) {
        for (JsonElement p : publications)
            if (p.getAsJsonObject().get("id").getAsInt() == id) return p.getAsJsonObject();
        return null;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (from.has(k)) o.add(k, from.get(k).deepCopy());
        return o;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null && !host.isEmpty() ? host : "127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    private void json(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, JSON, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static void notFound(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(404, -1);
    }
}
