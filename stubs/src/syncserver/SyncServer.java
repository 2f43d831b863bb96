// Stand-in for the sync server the app talks to (the real server is not part of this repository).
// It implements only the calls listed in shared/SERVER-API.md, keeps its state in memory, seeded
// from a plain JSON file (system property stub.data, else stubs/data.json), checks passwords and
// tokens, stores what the app uploads, hands out new ids and serves back what it stored.
package syncserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncServer {
    /** The date form the app parses (SyncWorkRequests, DateUtil.fws). */
    static final DateTimeFormatter WS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter APP = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    static final String DOWNLOAD = "/api/attachment/download/";
    /** method, path (a path ending in "/" takes one more segment: the {userId}, {who} or {id}). */
    static final String[][] ROUTES = {
            {"GET", "/api/user/get-user/"},
            {"GET", "/api/equipment/get-sync/claims"},
            {"GET", "/api/parameter/get-sync/claims"},
            {"GET", "/api/layout/get-sync/claims"},
            {"GET", "/api/staff/get-sync/claims"},
            {"POST", "/api/claims/post-work-request/"},
            {"GET", "/api/claims/get-work-request/"},
            {"POST", "/api/attachment/post-attachments"},
            {"GET", "/api/attachment/get-attachments/claims"},
            {"GET", DOWNLOAD}};

    private record Token(int userId, Instant expires) {}

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final JsonObject data;
    private final HttpServer http;

    private SyncServer(JsonObject data, int port) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Loads the seed data file and starts serving on 127.0.0.1:port (0 = any free port). */
    public static SyncServer start(int port) throws IOException {
        Path file = Path.of(System.getProperty("stub.data", "stubs/data.json"));
        JsonObject seed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        return new SyncServer(seed, port);
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Each call as it arrived: method, path and query (the body is not kept). */
    public synchronized List<String> requests() {
        return requests;
    }

    /** The live state (users, configuracionSistema, workRequests, claimants, attachments...). */
    public synchronized JsonObject data() {
        return data;
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18086);
        System.out.println("Sync server stub on http://localhost:" + server.port());
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                requests.add(method + " " + ex.getRequestURI());
                if (method.equals("POST") && path.equals("/token")) {
                    send(ex, 200, token(body));
                } else if (method.equals("GET") && path.equals("/api/claims/get-login-config")) {
                    send(ex, 200, success(setting(76).deepCopy()));
                } else if (method.equals("POST") && path.equals("/api/claims/register-claimant")) {
                    send(ex, 200, registerClaimant(body));
                } else {
                    String route = route(method, path);
                    Token token = route == null ? null : auth(ex);
                    if (route == null) {
                        send(ex, 404, error("No existe la llamada " + method + " " + path));
                    } else if (token == null) {
                        send(ex, route.equals(DOWNLOAD) ? 401 : 200, obj("result", "token-expired"));
                    } else if (route.equals(DOWNLOAD)) {
                        download(ex, path.substring(route.length()));
                    } else {
                        send(ex, 200, call(route, path.substring(route.length()), body, token));
                    }
                }
            }
        } catch (Exception e) {
            try {
                send(ex, 500, error(e.toString()));
            } catch (IOException ignored) {
                // the answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    private static String route(String method, String path) {
        for (String[] r : ROUTES) {
            boolean tail = r[1].endsWith("/");
            if (method.equals(r[0]) && (tail ? path.startsWith(r[1]) && path.length() > r[1].length()
                    && path.indexOf('/', r[1].length()) < 0 : path.equals(r[1]))) return r[1];
        }
        return null;
    }

    private JsonObject call(String route, String arg, String body, Token token) {
        switch (route) {
            case "/api/user/get-user/": return getUser(arg);
            case "/api/equipment/get-sync/claims": return success(data.get("equipment").deepCopy());
            case "/api/parameter/get-sync/claims": return success(data.get("parameters").deepCopy());
            case "/api/layout/get-sync/claims": return success(data.get("layouts").deepCopy());
            case "/api/staff/get-sync/claims": return success(data.get("staff").deepCopy());
            case "/api/claims/post-work-request/": return postWorkRequests(arg, body, token);
            case "/api/claims/get-work-request/": return getWorkRequests(arg);
            case "/api/attachment/post-attachments": return postAttachments(body);
            case "/api/attachment/get-attachments/claims": return getAttachments();
            default: return error("No existe la llamada " + route);
        }
    }

    // ---------------------------------------------------------------- login and accounts

    private JsonObject token(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        if (!"password".equals(form.get("grant_type")))
            return obj("error", "unsupported_grant_type", "error_description", "grant_type debe ser password");
        JsonObject user = null;
        for (JsonElement u : data.getAsJsonArray("users"))
            if (str(u.getAsJsonObject(), "username").equalsIgnoreCase(form.getOrDefault("username", "")))
                user = u.getAsJsonObject();
        if (user == null || !str(user, "password").equals(form.get("password")) || !isNull(user, "fechaBaja"))
            return obj("error", "invalid_grant", "error_description", "El nombre de usuario o la contraseña no son correctos.");
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        String accessToken = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        long seconds = Long.getLong("stub.tokenSeconds", 86400);
        Instant now = Instant.now();
        tokens.put(accessToken, new Token(user.get("id").getAsInt(), now.plusSeconds(seconds)));
        JsonObject answer = obj("access_token", accessToken, "token_type", "bearer");
        answer.addProperty("expires_in", seconds);
        answer.addProperty("UserID", String.valueOf(user.get("id").getAsInt()));
        answer.addProperty("userName", str(user, "username"));
        answer.addProperty(".issued", DateTimeFormatter.RFC_1123_DATE_TIME.format(now.atOffset(ZoneOffset.UTC)));
        // the app keeps this as the account's expiry and reads it back as yyyy-MM-dd HH:mm:ss, local time
        answer.addProperty(".expires", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now().plusSeconds(seconds)));
        return answer;
    }

    /** The app sends the bare token; "Bearer <token>" is accepted too. */
    private Token auth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null) return null;
        header = header.trim();
        if (header.regionMatches(true, 0, "Bearer ", 0, 7)) header = header.substring(7).trim();
        Token token = tokens.get(header);
        if (token != null && token.expires().isBefore(Instant.now())) {
            tokens.remove(header);
            return null;
        }
        return token;
    }

    private JsonObject registerClaimant(String body) {
        JsonObject u = JsonParser.parseString(body).getAsJsonObject();
        String type = str(u, "documentType").trim(), document = str(u, "document").trim();
        if (type.isEmpty() || document.isEmpty()) return error("Faltan el tipo y el número de documento");
        JsonObject claimant = obj("key", type + document, "documentType", type, "document", document,
                "names", str(u, "names"), "lastName", str(u, "lastName"), "mail", str(u, "mail"),
                "telephone", str(u, "telephone"), "registeredDate", LocalDateTime.now().format(WS));
        JsonArray claimants = data.getAsJsonArray("claimants");
        JsonObject old = claimant(type + document);
        if (old != null) claimants.remove(old);
        claimants.add(claimant);
        return success(claimant.deepCopy());
    }

    private JsonObject getUser(String arg) {
        for (JsonElement u : data.getAsJsonArray("users")) {
            if (String.valueOf(u.getAsJsonObject().get("id").getAsInt()).equals(arg)) {
                JsonObject user = u.getAsJsonObject().deepCopy();
                user.add("configuracionSistema", data.get("configuracionSistema").deepCopy());
                user.add("configuracionEtiqueta", data.get("configuracionEtiqueta").deepCopy());
                return success(user);
            }
        }
        return error("No existe el usuario " + arg);
    }

    // ---------------------------------------------------------------- work requests

    /** Requests are checked first and stored only when none is refused, so a retry stores nothing twice. */
    private JsonObject postWorkRequests(String who, String body, Token token) {
        if (!who.equals("claims") && claimant(who) == null) return error("Reclamante no registrado: " + who);
        JsonArray posted = JsonParser.parseString(body).getAsJsonArray();
        for (JsonElement e : posted) {
            JsonObject r = e.getAsJsonObject();
            int state = intOf(r, "syncState"), id = intOf(r, "id");
            JsonObject stored = visibleRequest(id, who);
            if ((state == 2 || state == 3) && stored != null && intOf(stored, "woId") > 0) {
                JsonObject answer = error("La solicitud " + intOf(stored, "number")
                        + " ya tiene una orden de trabajo: no se puede modificar ni eliminar");
                JsonObject detail = new JsonObject();
                detail.addProperty("errorCode", 1);
                detail.addProperty("entityId", id);
                answer.add("data", detail);
                return answer;
            }
        }
        JsonArray result = new JsonArray();
        for (JsonElement e : posted) {
            JsonObject r = e.getAsJsonObject();
            int id = intOf(r, "id"), newId = id;
            JsonObject stored = visibleRequest(id, who);
            switch (intOf(r, "syncState")) {
                case 1 -> newId = stored != null ? id : create(r, who, token);
                case 2 -> {
                    if (stored != null) copyEditable(r, stored);
                }
                case 3 -> {
                    if (stored != null) stored.addProperty("deletedDate", LocalDateTime.now().format(WS));
                }
                case 4 -> {
                    if (stored != null) {
                        boolean according = bool(r, "according");
                        stored.addProperty("according", according);
                        stored.addProperty("accordingRating", r.has("accordingRating") ? r.get("accordingRating").getAsDouble() : 0);
                        stored.addProperty("accordingObservations", str(r, "accordingObservations"));
                        stored.addProperty("accordingTypeId", according ? 1 : 2);
                    }
                }
                default -> { }
            }
            JsonObject item = obj("id", String.valueOf(id));
            item.addProperty("newId", newId);
            result.add(item);
        }
        return success(result);
    }

    private int create(JsonObject r, String who, Token token) {
        String guid = str(r, "GUID");
        for (JsonElement e : data.getAsJsonArray("workRequests")) // the same request sent again
            if (!guid.isEmpty() && guid.equals(str(e.getAsJsonObject(), "guid"))) return intOf(e.getAsJsonObject(), "id");
        int id = nextId("workRequests", "id", 1000), number = nextId("workRequests", "number", 500);
        String now = LocalDateTime.now().format(WS);
        JsonObject w = new JsonObject();
        w.addProperty("id", id);
        w.addProperty("number", number);
        w.add("woId", JsonNull.INSTANCE);
        w.addProperty("createdDate", now);
        w.add("deletedDate", JsonNull.INSTANCE);
        String generated = date(r.get("generatedDate"));
        w.addProperty("generateDate", generated != null ? generated : now);
        w.add("plannedDate", JsonNull.INSTANCE);
        w.addProperty("userId", token.userId());
        w.add("managerId", JsonNull.INSTANCE);
        w.add("associatedVoucherId", JsonNull.INSTANCE);
        w.addProperty("hasClosedWO", false);
        for (String k : new String[]{"according", "accordingRating", "accordingObservations", "accordingTypeId", "authorizeObservations"})
            w.add(k, JsonNull.INSTANCE);
        copyEditable(r, w);
        JsonArray states = new JsonArray();
        JsonObject first = new JsonObject();
        first.addProperty("id", nextStateId());
        first.addProperty("workRequestId", id);
        first.addProperty("stateId", 1);
        first.addProperty("state", "Pendiente");
        first.addProperty("date", now);
        first.addProperty("user", uploaderName(who, token));
        states.add(first);
        w.add("states", states);
        w.add("solutionComments", new JsonArray());
        w.addProperty("owner", who);
        w.addProperty("guid", guid);
        data.getAsJsonArray("workRequests").add(w);
        return id;
    }

    /** The fields the app lets the user change (WorkRequestDBAdapter.update). */
    private static void copyEditable(JsonObject r, JsonObject w) {
        w.addProperty("equipmentId", nestedId(r, "equipment"));
        w.addProperty("staffId", nestedId(r, "petitioner"));
        int urgency = nestedId(r, "levelOfUrgency");
        if (urgency > 0) w.addProperty("levelOfUrgencyId", urgency);
        else w.add("levelOfUrgencyId", JsonNull.INSTANCE);
        String required = date(r.get("requiredDate"));
        if (required != null) w.addProperty("requiredDate", required);
        else w.add("requiredDate", JsonNull.INSTANCE);
        w.addProperty("observations", str(r, "observations"));
    }

    private JsonObject getWorkRequests(String who) {
        if (!who.equals("claims") && claimant(who) == null) return error("Reclamante no registrado: " + who);
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("workRequests")) {
            JsonObject w = e.getAsJsonObject();
            if (visible(w, who)) {
                JsonObject copy = w.deepCopy();
                copy.remove("owner");
                copy.remove("guid");
                list.add(copy);
            }
        }
        return success(list);
    }

    private JsonObject visibleRequest(int id, String who) {
        for (JsonElement e : data.getAsJsonArray("workRequests")) {
            JsonObject w = e.getAsJsonObject();
            if (intOf(w, "id") == id && visible(w, who)) return w;
        }
        return null;
    }

    /** Not deleted, and filed under that claimant ("claims" sees every request). */
    private static boolean visible(JsonObject w, String who) {
        return isNull(w, "deletedDate") && (who.equals("claims") || who.equals(str(w, "owner")));
    }

    private String uploaderName(String who, Token token) {
        JsonObject c = claimant(who);
        if (c != null) return (str(c, "names") + " " + str(c, "lastName")).trim();
        for (JsonElement u : data.getAsJsonArray("users"))
            if (intOf(u.getAsJsonObject(), "id") == token.userId()) return str(u.getAsJsonObject(), "username");
        return "";
    }

    private int nextStateId() {
        int max = 0;
        for (JsonElement e : data.getAsJsonArray("workRequests"))
            for (JsonElement s : e.getAsJsonObject().getAsJsonArray("states")) max = Math.max(max, intOf(s.getAsJsonObject(), "id"));
        return max + 1;
    }

    // ---------------------------------------------------------------- attachments

    private JsonObject postAttachments(String body) {
        JsonArray result = new JsonArray();
        JsonArray stored = data.getAsJsonArray("attachments");
        for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            int entityId = intOf(a, "entityId");
            if (entityId <= 0) continue; // its work request is not on the server yet: not acknowledged
            String name = str(a, "description");
            byte[] bytes = Base64.getMimeDecoder().decode(str(a, "bytes")); // Android's Base64.DEFAULT breaks lines
            int typeId = "TareaOT".equals(str(a, "entityType")) ? -1001 : -1002;
            for (JsonElement old : stored.deepCopy()) { // the same file sent again replaces the old copy
                JsonObject o = old.getAsJsonObject();
                if (intOf(o, "entityId") == entityId && intOf(o, "entityTypeId") == typeId && str(o, "name").equals(name))
                    stored.remove(old);
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", nextId("attachments", "id", 0));
            item.addProperty("name", name);
            item.addProperty("fileName", str(a, "fileName").isEmpty() ? name : str(a, "fileName"));
            item.addProperty("entityTypeId", typeId);
            item.addProperty("entityId", entityId);
            item.addProperty("fileSize", bytes.length);
            item.addProperty("bytes", Base64.getEncoder().encodeToString(bytes));
            stored.add(item);
            result.add(obj("id", name));
        }
        return success(result);
    }

    private JsonObject getAttachments() {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("attachments")) {
            JsonObject copy = e.getAsJsonObject().deepCopy();
            copy.remove("bytes");
            list.add(copy);
        }
        return success(list);
    }

    private void download(HttpExchange ex, String id) throws IOException {
        for (JsonElement e : data.getAsJsonArray("attachments")) {
            JsonObject a = e.getAsJsonObject();
            if (String.valueOf(intOf(a, "id")).equals(id)) {
                String type = URLConnection.guessContentTypeFromName(str(a, "name"));
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + str(a, "name").replace("\"", "") + "\"");
                send(ex, 200, type != null ? type : "application/octet-stream", Base64.getDecoder().decode(str(a, "bytes")));
                return;
            }
        }
        send(ex, 404, error("No existe el adjunto " + id));
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject setting(int id) {
        for (JsonElement e : data.getAsJsonArray("configuracionSistema"))
            if (intOf(e.getAsJsonObject(), "idParametroSistema") == id) return e.getAsJsonObject();
        throw new IllegalStateException("configuracionSistema " + id + " falta en los datos");
    }

    private JsonObject claimant(String key) {
        for (JsonElement e : data.getAsJsonArray("claimants"))
            if (str(e.getAsJsonObject(), "key").equals(key)) return e.getAsJsonObject();
        return null;
    }

    private int nextId(String list, String field, int floor) {
        int max = floor;
        for (JsonElement e : data.getAsJsonArray(list)) max = Math.max(max, intOf(e.getAsJsonObject(), field));
        return max + 1;
    }

    /** A Gson-serialized Calendar ({year, month 0-11, dayOfMonth, ...}) or date text, as yyyy-MM-dd'T'HH:mm:ss. */
    static String date(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            String s = e.getAsString();
            try {
                return LocalDateTime.parse(s, WS).format(WS);
            } catch (RuntimeException notWs) {
                return LocalDateTime.parse(s, APP).format(WS);
            }
        }
        JsonObject c = e.getAsJsonObject();
        return LocalDateTime.of(intOf(c, "year"), intOf(c, "month") + 1, intOf(c, "dayOfMonth"),
                intOf(c, "hourOfDay"), intOf(c, "minute"), intOf(c, "second")).format(WS);
    }

    static int nestedId(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? intOf(o.getAsJsonObject(key), "id") : 0;
    }

    static int intOf(JsonObject o, String key) {
        return isNull(o, key) ? 0 : o.get(key).getAsInt();
    }

    static boolean bool(JsonObject o, String key) {
        return !isNull(o, key) && o.get(key).getAsBoolean();
    }

    static String str(JsonObject o, String key) {
        return isNull(o, key) ? "" : o.get(key).getAsString();
    }

    static boolean isNull(JsonObject o, String key) {
        return !o.has(key) || o.get(key).isJsonNull();
    }

    static JsonObject obj(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.addProperty(keyValues[i], keyValues[i + 1]);
        return o;
    }

    static JsonObject success(JsonElement payload) {
        JsonObject o = obj("result", "success");
        o.add("data", payload);
        return o;
    }

    static JsonObject error(String message) {
        return obj("result", "error", "errorMessage", message);
    }

    private void send(HttpExchange ex, int code, JsonObject answer) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }
}
