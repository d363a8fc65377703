// Stand-in for the app's API server, written for this project's build. It serves
// https://<host>.example/new_api/<token>/... on 127.0.0.1:443 (stubs/hosts points the app's host names here,
// stubs/keystore.p12 is its key), answering every query from the data in stubs/data/api.json (or with the
// HTTP error a test asked for with fail()), and serves stubs/data/placeholder.png for the images under
// /images and /adImages.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {

    public static final Path STUBS = Path.of("stubs");
    public static final Path KEYSTORE = STUBS.resolve("keystore.p12");
    public static final String KEYSTORE_PASSWORD = "stubpass";
    // The server's own answer for an empty page, spelled as RecommendedService looks for it.
    static final String NO_RESULTS = "Coudn't find any results";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static HttpsServer server;
    private static JsonObject data;
    private static String failing;
    private static int failStatus;
    private static byte[] placeholder;

    private ApiServer() {
    }

    /** Starts the server on 127.0.0.1:443 with fresh data from stubs/data/api.json; does nothing if it runs. */
    public static synchronized void start() {
        if (server != null) return;
        failing = null;
        try {
            data = JsonParser.parseString(Files.readString(STUBS.resolve("data/api.json"))).getAsJsonObject();
            placeholder = Files.readAllBytes(STUBS.resolve("data/placeholder.png"));
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(KEYSTORE)) {
                keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE"); // the JDK's own, whatever provider a test added first
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", ApiServer::handle);
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    /** The data the running server answers from; a test may change it (e.g. a version token). */
    public static synchronized JsonObject data() {
        return data;
    }

    /** Makes the endpoint (e.g. "songs/get") answer with that HTTP status, until fail(null, 0) or a restart. */
    public static synchronized void fail(String endpoint, int status) {
        failing = endpoint;
        failStatus = status;
    }

    /** Runs the API server and the mail server until the process is killed. */
    public static void main(String[] args) {
        start();
        MailServer.start();
        System.out.println("API server on 127.0.0.1:443, mail server on 127.0.0.1:465");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            String type = "application/json; charset=utf-8";
            byte[] body;
            if (path.startsWith("/images/") || path.startsWith("/adImages/")) {
                type = "image/png";
                body = placeholder;
            } else if (path.startsWith("/download/")) {
                type = "application/vnd.android.package-archive";
                body = updatePackage(path);
            } else {
                Object answer = null;
                if (path.startsWith("/new_api/")) {
                    String[] parts = path.split("/", 4); // "", "new_api", token, endpoint
                    if (parts.length == 4) {
                        synchronized (ApiServer.class) {
                            if (parts[3].equals(failing)) status = failStatus;
                            answer = status != 200 ? error("failing as a test asked") : answer(parts[3], query(exchange.getRequestURI().getRawQuery()));
                        }
                    }
                }
                if (answer == null) {
                    status = 404;
                    answer = error("unknown endpoint " + path);
                }
                body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace(); // the JDK server would drop it silently
            throw e;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static JsonElement answer(String endpoint, Map<String, String> q) {
        switch (endpoint) {
            case "all/getTableTokens": {
                JsonArray tokens = new JsonArray();
                for (JsonElement token : data.getAsJsonArray("tokens")) {
                    JsonObject row = new JsonObject();
                    row.add("new_token", token);
                    tokens.add(row);
                }
                JsonObject answer = new JsonObject();
                answer.add("update_tokens", tokens);
                return answer;
            }
            case "videos/getChannel":
                return videos(v -> str(v, "channelId").equals(q.get("channelId")), q, false);
            case "videos/getBoth": {
                Set<String> ids = new LinkedHashSet<>(Arrays.asList(q.getOrDefault("channelId", "").split(",")));
                return videos(v -> ids.contains(str(v, "channelId")), q, true);
            }
            case "videos/getTitle": {
                String[] words = q.getOrDefault("title", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
                return videos(v -> {
                    String title = str(v, "title").toLowerCase(Locale.ROOT);
                    return Arrays.stream(words).allMatch(title::contains);
                }, q, false);
            }
            case "videos/getVideo": {
                for (JsonObject video : rows("videos")) {
                    if (str(video, "videoId").equals(q.get("videoId"))) {
                        if (!approved(video)) return error("video not approved");
                        JsonArray answer = new JsonArray();
                        answer.add(videoRow(video, false));
                        return answer;
                    }
                }
                return error("video not found");
            }
            case "recommendedChannels/get":
                return sorted(idRows("recommendedChannels"), q);
            case "GlattList/get":
                return sorted(idRows("glattList"), q);
            case "womenList/get":
                return sorted(idRows("womenList"), q);
            case "tora/get":
            case "songs/get":
            case "general/get": {
                // These lists send no topic: the app gives their channels the list's name.
                String list = endpoint.substring(0, endpoint.indexOf('/'));
                JsonArray rows = channels(c -> str(c, "list").equals(list), q).getAsJsonArray();
                rows.forEach(row -> row.getAsJsonObject().remove("mCategory"));
                return rows;
            }
            case "category/get": {
                // With a category: its channels from every list; without (the search list): the category list.
                String category = q.get("category");
                return channels(c -> category == null ? str(c, "list").equals("category")
                        : str(c, "mCategory").equals(category), q);
            }
            case "faq/get":
                return sorted(rows("faq"), q);
            case "banners/get":
                return sorted(rows("banners"), q);
            case "updateKt/get":
                return sorted(rows("updates"), q);
            case "liveStream/get":
                return sorted(rows("liveStreams"), q);
            case "search": {
                // Suggestions: the channel and video titles that hold the query.
                String text = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
                Set<String> titles = new LinkedHashSet<>();
                for (JsonObject channel : rows("channels")) titles.add(str(channel, "title"));
                for (JsonObject video : rows("videos")) if (approved(video)) titles.add(str(video, "title"));
                JsonArray answer = new JsonArray();
                for (String title : titles) {
                    if (title.toLowerCase(Locale.ROOT).contains(text)) {
                        JsonObject row = new JsonObject();
                        row.addProperty("title", title);
                        answer.add(row);
                    }
                }
                return answer;
            }
            default:
                return null;
        }
    }

    /** The approved videos that match, without women-only ones unless wl=1 and glatt-listed channels if gl=true. */
    private static JsonElement videos(Predicate<JsonObject> which, Map<String, String> q, boolean channelName) {
        List<String> glatt = strings("glattList");
        boolean gl = "true".equals(q.get("gl"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject video : rows("videos")) {
            if (approved(video) && which.test(video)
                    && (video.get("wl").getAsInt() == 0 || "1".equals(q.get("wl")))
                    && !(gl && glatt.contains(str(video, "channelId")))) {
                found.add(videoRow(video, channelName));
            }
        }
        if (!q.containsKey("sortBy")) {
            q.put("sortBy", "publishedAt");
            q.put("sortDir", "desc");
        }
        JsonArray page = page(sorted(found, q), q);
        return page.isEmpty() ? error(NO_RESULTS) : page;
    }

    private static JsonObject videoRow(JsonObject video, boolean channelName) {
        JsonObject row = new JsonObject();
        for (String key : List.of("videoId", "channelId", "title", "publishedAt", "mDuration", "vip", "wl")) {
            row.add(key, video.get(key));
        }
        if (channelName) row.addProperty("channelName", str(channel(str(video, "channelId")), "title"));
        return row;
    }

    /** Channel rows; publishedAt (last upload) and totalResults are counted from the channel's approved videos. */
    private static JsonElement channels(Predicate<JsonObject> which, Map<String, String> q) {
        List<String> glatt = strings("glattList");
        boolean gl = "true".equals(q.get("gl"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject channel : rows("channels")) {
            String id = str(channel, "channelId");
            if (!which.test(channel) || (gl && glatt.contains(id))) continue;
            String last = "";
            int count = 0;
            for (JsonObject video : rows("videos")) {
                if (approved(video) && str(video, "channelId").equals(id)) {
                    count++;
                    if (str(video, "publishedAt").compareTo(last) > 0) last = str(video, "publishedAt");
                }
            }
            JsonObject row = new JsonObject();
            row.addProperty("title", str(channel, "title"));
            row.addProperty("channelId", id);
            row.addProperty("publishedAt", last);
            row.addProperty("totalResults", String.valueOf(count));
            row.add("isVip", channel.get("isVip"));
            row.add("mCategory", channel.get("mCategory"));
            found.add(row);
        }
        return sorted(found, q);
    }

    /** Orders rows as sortBy (name = title, random = shuffled) and sortDir ask; other values keep the data's order. */
    private static JsonArray sorted(List<JsonObject> rows, Map<String, String> q) {
        List<JsonObject> list = new ArrayList<>(rows);
        String sortBy = q.getOrDefault("sortBy", "");
        if (sortBy.equals("random")) {
            Collections.shuffle(list);
        } else if (!sortBy.isEmpty() && list.stream().anyMatch(row -> row.has(sortBy.equals("name") ? "title" : sortBy))) {
            String field = sortBy.equals("name") ? "title" : sortBy;
            Comparator<JsonObject> order = Comparator.comparing(row -> row.has(field) ? row.get(field).getAsString() : "");
            if (list.stream().allMatch(row -> row.has(field) && row.get(field).getAsJsonPrimitive().isNumber())) {
                order = Comparator.comparingDouble(row -> row.get(field).getAsDouble());
            }
            list.sort("desc".equals(q.get("sortDir")) ? order.reversed() : order);
        }
        JsonArray answer = new JsonArray();
        list.forEach(answer::add);
        return answer;
    }

    private static JsonArray page(JsonArray all, Map<String, String> q) {
        int size = Integer.parseInt(q.getOrDefault("maxResultsForPage", String.valueOf(Math.max(all.size(), 1))));
        int from = (Integer.parseInt(q.getOrDefault("pageNum", "1")) - 1) * size;
        JsonArray page = new JsonArray();
        for (int i = Math.max(from, 0); i < all.size() && i < from + size; i++) page.add(all.get(i));
        return page;
    }

    /** A small archive for the update download (not an installable package), naming the path it was served at. */
    private static byte[] updatePackage(String path) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("stand-in.txt"));
            zip.write(("Update file served by the stand-in API server at " + path + ".\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static List<JsonObject> rows(String key) {
        List<JsonObject> rows = new ArrayList<>();
        data.getAsJsonArray(key).forEach(row -> rows.add(row.getAsJsonObject()));
        return rows;
    }

    private static List<String> strings(String key) {
        List<String> strings = new ArrayList<>();
        data.getAsJsonArray(key).forEach(s -> strings.add(s.getAsString()));
        return strings;
    }

    private static List<JsonObject> idRows(String key) {
        List<JsonObject> rows = new ArrayList<>();
        for (String id : strings(key)) {
            JsonObject row = new JsonObject();
            row.addProperty("channelId", id);
            rows.add(row);
        }
        return rows;
    }

    private static JsonObject channel(String id) {
        return rows("channels").stream().filter(c -> str(c, "channelId").equals(id)).findFirst().orElse(new JsonObject());
    }

    private static boolean approved(JsonObject video) {
        return !video.has("approved") || video.get("approved").getAsInt() == 1;
    }

    private static String str(JsonObject row, String key) {
        return row.has(key) ? row.get(key).getAsString() : "";
    }
}
