/*
 * Stand-in for the app's REST server and its upload service, which can't be had here. It is a
 * small working replacement on the JDK's HTTP server with Gson and all state in memory, serving
 * exactly the endpoints that com.tortedex.beqbe.retrofit.BeqbeClient and FileStackClient declare.
 * It starts from sample-data.json on the class path (input, not answers).
 * Alone: java -cp gson.jar:<classes>:stubs/server/resources stubserver.StubServer 3000
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class StubServer {

    private static final String CDN = "https://cdn.example/";
    private static final String CONFIRMATION_REQUIRED = "com.tortedex.beqbe.ERROR";
    private static final ZoneId ZONE = ZoneId.of("Europe/Madrid");
    private static final DateTimeFormatter CUBE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final Locale ES = new Locale("es");
    private static final int GRID_ROW_SIZE = 8;
    private static final int CATEGORY_PAGE_SIZE = 12;
    private static final int SEARCH_PAGE_SIZE = 10;
    private static final int LIST_PAGE_SIZE = 20;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final JsonArray menu;
    private final JsonArray categories;
    private final List<String> restrictedDomains = new ArrayList<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> cubes = new ArrayList<>();
    private final List<JsonObject> alerts = new ArrayList<>();
    private final List<JsonObject> conversations = new ArrayList<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, JsonObject> assets = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextId = 20000;

    /** An answer that is not 2xx: the code and a JSON body {"error": key}. */
    private static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String error) {
            super(error);
            this.code = code;
        }
    }

    private static class Reply {
        final int code;
        final JsonElement body;

        Reply(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    private static class Req {
        String method;
        String[] seg;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        JsonObject body = new JsonObject();
        byte[] raw;
        String token;
        JsonObject me;

        String q(String key) {
            return query.get(key);
        }

        int qInt(String key, int def) {
            try {
                return Integer.parseInt(query.get(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
        System.out.println("Server stand-in listening on http://127.0.0.1:" + server.port() + "/");
    }

    private StubServer(int port) throws IOException {
        JsonObject data;
        try (InputStream in = StubServer.class.getResourceAsStream("/sample-data.json")) {
            if (in == null) throw new IOException("sample-data.json is not on the class path");
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        menu = data.getAsJsonArray("menu");
        categories = data.getAsJsonArray("categories");
        for (JsonElement e : data.getAsJsonArray("restricted_email_domains")) restrictedDomains.add(e.getAsString());
        for (JsonElement e : data.getAsJsonArray("cubes")) cubes.add(normalizeCube(e.getAsJsonObject()));
        for (JsonElement e : data.getAsJsonArray("users")) users.add(normalizeUser(e.getAsJsonObject()));
        for (JsonElement e : data.getAsJsonArray("alerts")) alerts.add(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("conversations")) conversations.add(e.getAsJsonObject());
        for (JsonObject c : cubes) {
            if (c.has("thumbnail")) assets.put(c.getAsJsonObject("thumbnail").get("id").getAsInt(), c.getAsJsonObject("thumbnail"));
        }

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /* ---------- HTTP plumbing ---------- */

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = parse(ex);
            synchronized (this) {
                r.me = r.token == null ? null : userById(tokens.getOrDefault(r.token, 0));
                reply = route(r);
            }
        } catch (HttpError e) {
            JsonObject err = new JsonObject();
            err.addProperty("error", e.getMessage());
            reply = new Reply(e.code, err);
        } catch (RuntimeException e) {
            boolean badInput = e instanceof JsonParseException || e instanceof IllegalArgumentException
                    || e instanceof IllegalStateException || e instanceof ClassCastException
                    || e instanceof UnsupportedOperationException || e instanceof DateTimeException;
            if (!badInput) e.printStackTrace();
            JsonObject err = new JsonObject();
            err.addProperty("error", badInput ? "bad_request" : String.valueOf(e));
            reply = new Reply(badInput ? 400 : 500, err);
        }
        if (reply.body == null) {
            ex.sendResponseHeaders(reply.code, -1);
        } else {
            byte[] out = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.token = ex.getRequestHeaders().getFirst("token");
        String path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
        r.seg = path.split("/");
        for (int i = 0; i < r.seg.length; i++) r.seg[i] = decode(r.seg[i].replace("+", "%2B"));
        parsePairs(ex.getRequestURI().getRawQuery(), r.query);
        try (InputStream in = ex.getRequestBody()) {
            r.raw = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String text = new String(r.raw, StandardCharsets.UTF_8);
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parsePairs(text, r.form);
        } else if (type != null && type.startsWith("application/json") && !text.trim().isEmpty()) {
            JsonElement body = JsonParser.parseString(text);
            if (!body.isJsonObject()) throw new HttpError(400, "body_not_object");
            r.body = body.getAsJsonObject();
        }
        return r;
    }

    private static void parsePairs(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) into.put(decode(pair), "");
            else into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    private static Reply created(JsonElement body) {
        return new Reply(201, body);
    }

    private static Reply noContent() {
        return new Reply(204, null);
    }

    /* ---------- Routes ---------- */

    private Reply route(Req r) {
        String[] s = r.seg;
        String key;
        if (s.length == 3 && s[1].equals("slug")) {
            key = r.method + " " + s[0] + "/slug/{slug}";
        } else {
            StringBuilder k = new StringBuilder(r.method).append(' ');
            for (int i = 0; i < s.length; i++) k.append(i > 0 ? "/" : "").append(s[i].matches("-?\\d+") ? "{id}" : s[i]);
            key = k.toString();
        }
        switch (key) {
            /* Cubes */
            case "GET cubes/{id}":
                return ok(cubeOut(readable(cubeById(num(s[1])), r), r.me));
            case "GET cubes/slug/{slug}":
                return ok(cubeOut(readable(cubeBySlug(s[2]), r), r.me));
            case "PUT cubes/{id}":
                return updateCube(r, num(s[1]));
            case "POST cubes/{id}/comments":
                return comment(r, num(s[1]));
            case "POST shares": {
                JsonObject me = me(r);
                JsonObject cube = found(cubeById(intOf(r.body, "qube_id")));
                cube.addProperty("shares_count", intOf(cube, "shares_count") + 1);
                JsonObject share = r.body.deepCopy();
                share.addProperty("id", nextId++);
                share.addProperty("user_id", id(me));
                return created(share);
            }
            /* Grid, categories, agenda, search, menu */
            case "GET categories":
                return ok(categories.deepCopy());
            case "GET grid":
                return ok(grid(r));
            case "GET categories/{id}/grid": {
                JsonObject cat = found(categoryById(categories, num(s[1])));
                // Pages count from 1: a page below that holds no cubes.
                int page = r.qInt("page", 1);
                JsonArray body = new JsonArray();
                body.add(row(cat, page < 1 ? new ArrayList<>() : cubesIn(cat, r), Math.max(0, page - 1) * CATEGORY_PAGE_SIZE, CATEGORY_PAGE_SIZE));
                JsonObject g = new JsonObject();
                g.add("body", body);
                return ok(g);
            }
            case "GET agenda":
                return ok(agenda(r));
            case "GET search":
                return ok(search(r));
            case "GET menu": {
                JsonObject m = new JsonObject();
                m.add("menu", menu.deepCopy());
                return ok(m);
            }
            /* Profile, user, account */
            case "GET users/{id}/profile":
                return ok(profileOut(found(userById(num(s[1])))));
            case "GET profiles/slug/{slug}": {
                JsonObject cube = found(cubeBySlug(s[2]));
                if (!"profile".equals(str(cube, "type"))) throw new HttpError(404, "not_found");
                return ok(profileOut(userById(intOf(cube, "creator_user_id"))));
            }
            case "GET users/me/business": {
                JsonObject me = me(r);
                JsonObject b = new JsonObject();
                b.addProperty("profile_id", intOf(me, "profile_id"));
                b.add("webinars", me.get("webinars").deepCopy());
                return ok(b);
            }
            case "PUT users/me":
                return updateUser(r);
            case "PUT users/me/profile_info": {
                JsonObject info = me(r).getAsJsonObject("profile_info");
                for (Map.Entry<String, JsonElement> e : obj(r.body, "profile_info").entrySet()) info.add(e.getKey(), e.getValue());
                return ok(info.deepCopy());
            }
            case "POST users/me/links": {
                JsonObject me = me(r);
                if (str(r.body, "url").trim().isEmpty()) throw new HttpError(422, "url_required");
                JsonObject link = new JsonObject();
                link.addProperty("id", nextId++);
                link.addProperty("url", str(r.body, "url").trim());
                me.getAsJsonArray("links").add(link);
                return created(link);
            }
            case "DELETE users/me/links/{id}":
                removeFrom(me(r).getAsJsonArray("links"), e -> intOf(e.getAsJsonObject(), "id") == num(s[3]));
                return noContent();
            case "POST assets": {
                me(r);
                JsonObject a = obj(r.body, "asset");
                if (!uploads.containsKey(str(a, "fp_id"))) throw new HttpError(422, "unknown_file");
                JsonObject asset = new JsonObject();
                asset.addProperty("id", nextId++);
                asset.addProperty("fp_id", str(a, "fp_id"));
                asset.addProperty("content_type", str(a, "content_type"));
                asset.addProperty("external_file_url", CDN + str(a, "fp_id"));
                asset.addProperty("src_url", CDN + str(a, "fp_id"));
                assets.put(id(asset), asset);
                return created(asset);
            }
            /* Auth, session, push */
            case "POST users/login": {
                JsonObject u = userByEmail(r.form.get("email"));
                if (u == null || !str(u, "password").equals(r.form.get("password"))) throw new HttpError(401, "invalid_credentials");
                if (!u.get("confirmed").getAsBoolean()) {
                    JsonObject pending = new JsonObject();
                    pending.addProperty("name", CONFIRMATION_REQUIRED);
                    pending.addProperty("error", "confirmation_required");
                    return ok(pending);
                }
                return ok(session(u));
            }
            case "POST users/login/facebook": {
                String email = str(r.body, "email").trim().toLowerCase(Locale.ROOT);
                if (email.isEmpty()) {
                    JsonObject err = new JsonObject();
                    err.addProperty("error", "missing_email");
                    err.addProperty("description", "La cuenta de Facebook no comparte su email.");
                    return ok(err);
                }
                JsonObject u = userByEmail(email);
                if (u == null) u = createUser(email, UUID.randomUUID().toString(), str(r.body, "name"), new JsonObject(), null);
                return ok(session(u));
            }
            case "POST users":
                return register(r);
            case "POST users/password": {
                if (userByEmail(str(obj(r.body, "user"), "email")) == null) throw new HttpError(401, "not_found");
                JsonObject sent = new JsonObject();
                sent.addProperty("sent", true);
                return ok(sent);
            }
            case "DELETE users/session":
                me(r);
                tokens.remove(r.token);
                return noContent();
            case "POST users/me/fcm_tokens": {
                JsonObject me = me(r);
                String token = str(r.body, "token");
                if (token.isEmpty()) throw new HttpError(422, "token_required");
                removeIfPresent(me.getAsJsonArray("fcm_tokens"), token);
                me.getAsJsonArray("fcm_tokens").add(token);
                return ok(r.body.deepCopy());
            }
            case "DELETE users/me/fcm_tokens":
                if (!removeIfPresent(me(r).getAsJsonArray("fcm_tokens"), str(r.body, "token"))) throw new HttpError(404, "not_found");
                return noContent();
            /* Social graph and contacts */
            case "POST users/{id}/follow": {
                JsonObject me = me(r);
                JsonObject other = found(userById(num(s[1])));
                JsonArray following = me.getAsJsonArray("following");
                if (other == me || following.contains(other.get("id"))) throw new HttpError(422, "cannot_follow");
                following.add(id(other));
                addAlert(other, me, str(profileCube(me), "name") + " ha empezado a seguirte", 0);
                JsonObject f = new JsonObject();
                f.addProperty("following", id(other));
                return created(f);
            }
            case "DELETE users/{id}/follow":
                removeFrom(me(r).getAsJsonArray("following"), e -> e.getAsInt() == num(s[1]));
                return noContent();
            case "GET profiles/{id}/followers": {
                JsonObject owner = found(userByProfile(num(s[1])));
                return ok(people(users.stream().filter(u -> u.getAsJsonArray("following").contains(owner.get("id")))
                        .collect(Collectors.toList()), r.qInt("page", 1), LIST_PAGE_SIZE));
            }
            case "GET profiles/{id}/followed": {
                JsonObject owner = found(userByProfile(num(s[1])));
                return ok(people(followedBy(owner), r.qInt("page", 1), LIST_PAGE_SIZE));
            }
            case "GET users/me/contacts": {
                JsonObject me = me(r);
                Set<JsonObject> contacts = new LinkedHashSet<>(followedBy(me));
                for (JsonObject u : users) if (u.getAsJsonArray("following").contains(me.get("id"))) contacts.add(u);
                return ok(people(new ArrayList<>(contacts), r.qInt("page", 1), r.qInt("per_page", LIST_PAGE_SIZE)));
            }
            case "GET users/me/check_emails":
                return ok(checkEmails(me(r), r.q("emails")));
            case "POST users/me/invites": {
                JsonObject me = me(r);
                int count = 0;
                for (String email : csv(r.form.get("emails"))) {
                    removeIfPresent(me.getAsJsonArray("invited"), email);
                    me.getAsJsonArray("invited").add(email);
                    count++;
                }
                if (count == 0) throw new HttpError(422, "emails_required");
                JsonObject res = new JsonObject();
                res.addProperty("invited", count);
                return ok(res);
            }
            /* Library, creations, boxes */
            case "POST library_records": {
                JsonObject me = me(r);
                JsonObject cube = found(cubeById(intOf(obj(r.body, "library_record"), "qube_id")));
                JsonArray library = me.getAsJsonArray("library");
                if (library.contains(cube.get("id"))) throw new HttpError(422, "already_saved");
                library.add(id(cube));
                JsonObject record = new JsonObject();
                record.addProperty("id", nextId++);
                record.addProperty("qube_id", id(cube));
                record.add("qube", cubeOut(cube, me));
                return created(record);
            }
            case "DELETE library_records/{id}":
                removeFrom(me(r).getAsJsonArray("library"), e -> e.getAsInt() == num(s[1]));
                return ok(new JsonObject());
            case "GET users/{id}/creations": {
                JsonObject owner = found(userById(num(s[1])));
                return ok(creations(cubes.stream().filter(c -> intOf(c, "creator_user_id") == id(owner)
                        && !"profile".equals(str(c, "type")) && (owner == r.me || intOf(c, "privacy_level") > 0))
                        .collect(Collectors.toList())));
            }
            case "GET users/{id}/boxes": {
                JsonObject owner = found(userById(num(s[1])));
                List<JsonObject> saved = libraryOf(owner);
                JsonObject box = new JsonObject();
                box.addProperty("id", intOf(owner, "box_id"));
                box.addProperty("name", "Mi biblioteca");
                box.addProperty("thumbnail", saved.isEmpty() ? "" : thumbUrl(saved.get(saved.size() - 1)));
                JsonArray boxes = new JsonArray();
                boxes.add(box);
                return ok(boxes);
            }
            case "GET boxes/{id}/creations": {
                JsonObject owner = found(users.stream().filter(u -> intOf(u, "box_id") == num(s[1])).findFirst().orElse(null));
                return ok(creations(libraryOf(owner)));
            }
            /* Alerts, conversations, messages */
            case "GET alerts": {
                JsonObject me = me(r);
                List<JsonObject> mine = alerts.stream().filter(a -> intOf(a, "user_id") == id(me))
                        .sorted(Comparator.comparing((JsonObject a) -> date(a, "date")).reversed()).collect(Collectors.toList());
                JsonArray out = new JsonArray();
                for (JsonObject a : page(mine, r.qInt("page", 1), r.qInt("per_page", LIST_PAGE_SIZE))) out.add(alertOut(a));
                return ok(out);
            }
            case "GET conversations": {
                JsonObject me = me(r);
                List<JsonObject> mine = conversations.stream().filter(c -> c.getAsJsonArray("user_ids").contains(me.get("id")))
                        .sorted(Comparator.comparing((JsonObject c) -> lastDate(c)).reversed()).collect(Collectors.toList());
                JsonArray out = new JsonArray();
                for (JsonObject c : page(mine, r.qInt("page", 1), r.qInt("per_page", LIST_PAGE_SIZE))) out.add(conversationOut(c, me));
                return ok(out);
            }
            case "GET conversations/{id}/messages": {
                JsonObject me = me(r);
                JsonObject conv = found(conversations.stream().filter(c -> id(c) == num(s[1])
                        && c.getAsJsonArray("user_ids").contains(me.get("id"))).findFirst().orElse(null));
                JsonArray msgs = new JsonArray();
                for (JsonElement m : conv.getAsJsonArray("messages")) msgs.add(messageOut(m.getAsJsonObject()));
                JsonObject out = new JsonObject();
                out.add("messages", msgs);
                return ok(out);
            }
            case "PUT messages/{id}/read":
                return markRead(me(r), num(s[1]));
            case "POST messages":
                return createMessage(r);
            /* Webinars */
            case "GET ingredients/{id}/webinar":
                return webinar(me(r), num(s[1]));
            /* Upload service */
            case "POST upload": {
                if (r.raw.length == 0) throw new HttpError(400, "empty_file");
                String handle = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
                uploads.put(handle, r.raw);
                JsonObject res = new JsonObject();
                res.addProperty("url", CDN + handle);
                res.addProperty("filename", r.q("filename"));
                res.addProperty("size", r.raw.length);
                res.addProperty("type", r.q("mimetype"));
                return ok(res);
            }
            default:
                throw new HttpError(404, "no_route");
        }
    }

    /* ---------- Handlers ---------- */

    private Reply register(Req r) {
        JsonObject u = obj(r.body, "user");
        String email = str(u, "email").trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new HttpError(422, "invalid_email");
        if (restrictedDomains.contains(email.substring(email.indexOf('@') + 1))) throw new HttpError(401, "email_restriction");
        if (userByEmail(email) != null) throw new HttpError(409, "email_taken");
        String password = str(u, "password");
        if (password.length() < 6 || !password.equals(str(u, "password_confirmation"))) throw new HttpError(422, "invalid_password");
        JsonObject info = obj(r.body, "profile_info");
        String name = str(r.body, "name").isEmpty() ? str(info, "name") : str(r.body, "name");
        JsonObject user = createUser(email, password, name, info, u.has("group_env") ? str(u, "group_env") : null);
        user.addProperty("locale", str(u, "locale"));
        return created(session(user));
    }

    private Reply updateUser(Req r) {
        JsonObject me = me(r);
        JsonObject u = obj(r.body, "user");
        if (u.has("category_ids")) {
            for (JsonElement e : u.getAsJsonArray("category_ids")) {
                if (categoryById(categories, e.getAsInt()) == null) throw new HttpError(422, "unknown_category");
            }
            me.add("category_ids", u.getAsJsonArray("category_ids").deepCopy());
        }
        JsonObject personal = me.getAsJsonObject("personal_data");
        for (String k : new String[]{"birthyear", "city", "country", "gender"}) if (u.has(k)) personal.add(k, u.get(k));
        if (u.has("person_type")) me.add("person_type", u.get("person_type"));
        return ok(userOut(me));
    }

    private Reply updateCube(Req r, int id) {
        JsonObject me = me(r);
        JsonObject cube = found(cubeById(id));
        if (intOf(cube, "creator_user_id") != id(me)) throw new HttpError(403, "not_owner");
        JsonObject q = obj(r.body, "qube");
        if (q.has("name")) {
            if (str(q, "name").trim().isEmpty()) throw new HttpError(422, "name_required");
            cube.addProperty("name", str(q, "name").trim());
        }
        if (q.has("description")) cube.addProperty("description", str(q, "description"));
        if (q.has("thumbnail_id")) {
            JsonObject asset = assets.get(intOf(q, "thumbnail_id"));
            if (asset == null) throw new HttpError(422, "unknown_asset");
            cube.add("thumbnail", asset.deepCopy());
        }
        if (q.has("ingredients")) {
            // Of the ingredients that the cube holds, those sent stay, in the order sent.
            JsonArray kept = new JsonArray();
            for (JsonElement sent : q.getAsJsonArray("ingredients")) {
                for (JsonElement ing : cube.getAsJsonArray("ingredients")) {
                    if (id(ing.getAsJsonObject()) == id(sent.getAsJsonObject())) {
                        ing.getAsJsonObject().addProperty("position", kept.size());
                        kept.add(ing);
                    }
                }
            }
            cube.add("ingredients", kept);
        }
        return ok(cubeOut(cube, me));
    }

    private Reply comment(Req r, int cubeId) {
        JsonObject me = me(r);
        JsonObject cube = readable(cubeById(cubeId), r);
        String text = str(obj(r.body, "comment"), "text").trim();
        if (text.isEmpty()) throw new HttpError(422, "text_required");
        JsonObject c = new JsonObject();
        c.addProperty("id", nextId++);
        c.addProperty("text", text);
        c.addProperty("user_id", id(me));
        c.addProperty("author", str(profileCube(me), "name"));
        c.addProperty("date", ZonedDateTime.now(ZONE).format(CUBE_DATE));
        cube.getAsJsonArray("comments").add(c);
        return created(c);
    }

    private Reply markRead(JsonObject me, int id) {
        for (JsonObject conv : conversations) {
            if (!conv.getAsJsonArray("user_ids").contains(me.get("id"))) continue;
            for (JsonElement e : conv.getAsJsonArray("messages")) {
                JsonObject m = e.getAsJsonObject();
                if (id(m) != id) continue;
                if (intOf(m, "sender_id") == id(me)) throw new HttpError(403, "own_message");
                m.addProperty("unread", false);
                return ok(messageOut(m));
            }
        }
        // The app also sends alert ids here (AlertsAdapter), so an alert of this user is marked too.
        for (JsonObject a : alerts) {
            if (id(a) == id && intOf(a, "user_id") == id(me)) {
                a.addProperty("unread", false);
                return ok(alertOut(a));
            }
        }
        throw new HttpError(404, "not_found");
    }

    private Reply createMessage(Req r) {
        JsonObject me = me(r);
        String text = str(r.body, "text").trim();
        if (text.isEmpty()) throw new HttpError(422, "text_required");
        int convId = intOf(r.body, "conversation_id");
        JsonObject other = userById(intOf(r.body, "user_id"));
        JsonObject conv = null;
        for (JsonObject c : conversations) {
            JsonArray ids = c.getAsJsonArray("user_ids");
            if (!ids.contains(me.get("id"))) continue;
            if (convId != 0 ? id(c) == convId : other != null && other != me && ids.contains(other.get("id"))) conv = c;
        }
        if (conv == null) {
            if (convId != 0 || other == null || other == me) throw new HttpError(404, "not_found");
            conv = new JsonObject();
            conv.addProperty("id", nextId++);
            JsonArray ids = new JsonArray();
            ids.add(id(me));
            ids.add(id(other));
            conv.add("user_ids", ids);
            conv.add("messages", new JsonArray());
            conversations.add(conv);
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", nextId++);
        m.addProperty("sender_id", id(me));
        m.addProperty("text", text);
        m.addProperty("date", ZonedDateTime.now(ZONE).format(CUBE_DATE));
        m.addProperty("unread", true);
        conv.getAsJsonArray("messages").add(m);
        for (JsonElement uid : conv.getAsJsonArray("user_ids")) {
            if (uid.getAsInt() != id(me)) addAlert(userById(uid.getAsInt()), me, str(profileCube(me), "name") + " te ha enviado un mensaje", 0);
        }
        return created(messageOut(m));
    }

    private Reply webinar(JsonObject me, int ingredientId) {
        for (JsonObject c : cubes) {
            for (JsonElement e : c.getAsJsonArray("ingredients")) {
                JsonObject ing = e.getAsJsonObject();
                if (id(ing) != ingredientId || !str(ing, "kind").contains("gotowebinar")) continue;
                String url = str(obj(ing, "configs"), "url");
                me.getAsJsonObject("webinars").addProperty(str(ing, "text"), url);
                JsonObject res = new JsonObject();
                res.addProperty("join_url", url);
                return ok(res);
            }
        }
        throw new HttpError(404, "not_found");
    }

    private JsonObject checkEmails(JsonObject me, String emails) {
        JsonArray registered = new JsonArray();
        JsonArray invited = new JsonArray();
        JsonArray canInvite = new JsonArray();
        for (String email : csv(emails)) {
            JsonObject u = userByEmail(email);
            JsonObject item = u == null ? new JsonObject() : personOut(u);
            item.addProperty("email", email);
            if (u != null) registered.add(item);
            else if (me.getAsJsonArray("invited").contains(new JsonPrimitive(email))) invited.add(item);
            else canInvite.add(item);
        }
        JsonObject res = new JsonObject();
        res.add("users", registered);
        res.add("invited", invited);
        res.add("can_invite", canInvite);
        return res;
    }

    /* ---------- Grid, agenda, search ---------- */

    private JsonObject grid(Req r) {
        ZonedDateTime today = LocalDate.now(ZONE).atStartOfDay(ZONE);
        JsonArray body = new JsonArray();
        for (JsonElement e : categories) body.add(row(e.getAsJsonObject(), cubesIn(e.getAsJsonObject(), r), 0, GRID_ROW_SIZE));
        JsonObject g = new JsonObject();
        g.add("body", body);
        cubes.stream().filter(c -> visible(c, r, false) && date(c, "scheduledDate") != null && !date(c, "scheduledDate").isBefore(today))
                .min(Comparator.comparing(c -> date(c, "scheduledDate"))).ifPresent(c -> g.add("highlightCube", tile(c)));
        return g;
    }

    private JsonArray agenda(Req r) {
        String from = r.q("from");
        int year = r.qInt("year", 0);
        ZonedDateTime start = from == null ? null
                : "today".equals(from) ? LocalDate.now(ZONE).atStartOfDay(ZONE) : LocalDate.parse(from).atStartOfDay(ZONE);
        List<JsonObject> list = cubes.stream().filter(c -> visible(c, r, false) && date(c, "scheduledDate") != null)
                .filter(c -> year == 0 || date(c, "scheduledDate").getYear() == year)
                .filter(c -> start == null || !date(c, "scheduledDate").isBefore(start))
                .sorted(Comparator.comparing(c -> date(c, "scheduledDate"))).collect(Collectors.toList());
        JsonArray out = new JsonArray();
        for (JsonObject c : page(list, 1, r.qInt("limit", 100))) out.add(tile(c));
        return out;
    }

    private JsonArray search(Req r) {
        String q = r.q("q") == null ? "" : r.q("q").replace('+', ' ').trim().toLowerCase(ES);
        JsonArray out = new JsonArray();
        if (q.isEmpty()) return out;
        String[] words = q.split("\\s+");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : cubes) {
            if (!visible(c, r, true)) continue;
            StringBuilder text = new StringBuilder(str(c, "name"));
            for (JsonElement t : c.getAsJsonArray("tag_list")) text.append(' ').append(t.getAsString());
            String haystack = text.toString().toLowerCase(ES);
            boolean all = true;
            for (String w : words) all &= haystack.contains(w);
            if (all) found.add(c);
        }
        for (JsonObject c : page(found, r.qInt("page", 1), SEARCH_PAGE_SIZE)) out.add(cubeOut(c, r.me));
        return out;
    }

    /**
     * The visible cubes of a category and its sub-categories: dated ones from today on by date, then
     * the newest undated. Past dated cubes are left to the per-year agenda.
     */
    private List<JsonObject> cubesIn(JsonObject cat, Req r) {
        ZonedDateTime today = LocalDate.now(ZONE).atStartOfDay(ZONE);
        Set<Integer> ids = new LinkedHashSet<>();
        collectIds(cat, ids);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : cubes) {
            if (!visible(c, r, false) || (date(c, "scheduledDate") != null && date(c, "scheduledDate").isBefore(today))) continue;
            for (JsonElement e : c.getAsJsonArray("category_ids")) {
                if (ids.contains(e.getAsInt())) {
                    list.add(c);
                    break;
                }
            }
        }
        list.sort(Comparator.comparing((JsonObject c) -> date(c, "scheduledDate"), Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(c -> -id(c)));
        return list;
    }

    private JsonObject row(JsonObject cat, List<JsonObject> list, int from, int size) {
        JsonObject row = new JsonObject();
        row.add("category", cat.deepCopy());
        JsonArray qubes = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + size); i++) qubes.add(tile(list.get(i)));
        row.add("qubes", qubes);
        return row;
    }

    private boolean visible(JsonObject c, Req r, boolean profiles) {
        if (!profiles && "profile".equals(str(c, "type"))) return false;
        if (c.has("group") && !str(c, "group").equals(r.q("group"))) return false;
        return r.q("lang") == null || !c.has("locale") || str(c, "locale").equals(r.q("lang"));
    }

    private JsonObject readable(JsonObject cube, Req r) {
        if (cube == null || !visible(cube, r, true)) throw new HttpError(404, "not_found");
        if (intOf(cube, "privacy_level") <= 0 && r.me == null) throw new HttpError(401, "login_required");
        return cube;
    }

    /* ---------- Output shapes ---------- */

    private JsonObject cubeOut(JsonObject c, JsonObject me) {
        JsonObject o = c.deepCopy();
        JsonObject creator = userById(intOf(c, "creator_user_id"));
        if (creator != null) {
            JsonObject cr = new JsonObject();
            cr.addProperty("id", intOf(creator, "profile_id"));
            cr.addProperty("user_id", id(creator));
            cr.addProperty("name", str(profileCube(creator), "name"));
            o.add("creator", cr);
            o.addProperty("creator_profile_id", intOf(creator, "profile_id"));
        }
        o.addProperty("saved_by_user", me != null && me.getAsJsonArray("library").contains(c.get("id")));
        o.addProperty("comments_count", c.getAsJsonArray("comments").size());
        o.addProperty("scheduled", c.has("scheduledDate"));
        JsonArray similar = new JsonArray();
        for (JsonObject other : cubes) {
            if (other == c || similar.size() == 3 || "profile".equals(str(other, "type")) || other.has("group")) continue;
            for (JsonElement cat : c.getAsJsonArray("category_ids")) {
                if (other.getAsJsonArray("category_ids").contains(cat)) {
                    similar.add(smallCube(other));
                    break;
                }
            }
        }
        o.add("similar_qubes", similar);
        for (JsonElement l : o.getAsJsonArray("listings")) {
            JsonObject listing = l.getAsJsonObject().getAsJsonObject("listing");
            JsonArray qubes = new JsonArray();
            for (JsonElement qid : listing.getAsJsonArray("qube_ids")) {
                JsonObject attached = new JsonObject();
                attached.add("attached_qube", smallCube(cubeById(qid.getAsInt())));
                qubes.add(attached);
            }
            listing.remove("qube_ids");
            listing.add("qubes", qubes);
        }
        if ("profile".equals(str(c, "type")) && me != null && intOf(c, "creator_user_id") == id(me)) {
            o.add("profile_info", me.get("profile_info").deepCopy());
        }
        return o;
    }

    private JsonObject smallCube(JsonObject c) {
        JsonObject s = new JsonObject();
        for (String k : new String[]{"id", "name", "slug", "type", "privacy_level", "thumbnail"}) if (c.has(k)) s.add(k, c.get(k).deepCopy());
        return s;
    }

    private JsonObject tile(JsonObject c) {
        JsonObject t = new JsonObject();
        t.addProperty("id", id(c));
        t.addProperty("name", str(c, "name"));
        t.addProperty("thumbnail", thumbUrl(c));
        t.addProperty("privacyLevel", intOf(c, "privacy_level"));
        ZonedDateTime d = date(c, "scheduledDate");
        t.addProperty("month", d == null ? "" : d.getMonth().getDisplayName(TextStyle.SHORT, ES));
        t.addProperty("hour", d == null ? "" : String.format("%02d:%02d", d.getHour(), d.getMinute()));
        t.addProperty("dayOfMonth", d == null ? 0 : d.getDayOfMonth());
        t.addProperty("monthNumber", d == null ? 0 : d.getMonthValue());
        t.addProperty("year", d == null ? 0 : d.getYear());
        return t;
    }

    private JsonArray creations(List<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject c : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id(c));
            o.addProperty("name", str(c, "name"));
            o.addProperty("is_public", intOf(c, "privacy_level") > 0);
            o.addProperty("creator_user_id", intOf(c, "creator_user_id"));
            o.addProperty("thumbnail", thumbUrl(c));
            out.add(o);
        }
        return out;
    }

    private JsonObject profileOut(JsonObject u) {
        JsonObject c = profileCube(u);
        JsonObject p = new JsonObject();
        p.addProperty("id", id(c));
        p.addProperty("creator_user_id", id(u));
        p.addProperty("name", str(c, "name"));
        p.addProperty("description", str(c, "description"));
        p.addProperty("thumbnail", thumbUrl(c));
        p.addProperty("person_type", str(u, "person_type"));
        p.add("personalData", u.get("personal_data").deepCopy());
        p.add("category_ids", u.get("category_ids").deepCopy());
        p.add("links", u.get("links").deepCopy());
        return p;
    }

    /** A user as a conversator, follower, followed or contact. */
    private JsonObject personOut(JsonObject u) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id(u));
        p.addProperty("user_id", id(u));
        p.addProperty("name", str(profileCube(u), "name"));
        p.addProperty("thumbnail", thumbUrl(profileCube(u)));
        return p;
    }

    private JsonArray people(List<JsonObject> list, int page, int size) {
        JsonArray out = new JsonArray();
        for (JsonObject u : page(list, page, size)) out.add(personOut(u));
        return out;
    }

    private JsonObject userOut(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "email", "name", "locale", "profile_id", "person_type"}) {
            if (u.has(k)) o.add(k, u.get(k).deepCopy());
        }
        if (u.has("last_name")) o.add("lastName", u.get("last_name").deepCopy());
        if (u.has("private_group")) o.add("privateGroup", u.get("private_group").deepCopy());
        return o;
    }

    private JsonObject session(JsonObject u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, id(u));
        JsonObject o = userOut(u);
        o.addProperty("auth_token", token);
        return o;
    }

    private JsonObject alertOut(JsonObject a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id(a));
        o.addProperty("text", str(a, "text"));
        o.addProperty("date", iso(date(a, "date")));
        o.addProperty("unread", a.get("unread").getAsBoolean());
        JsonObject from = userById(intOf(a, "from_user_id"));
        if (from != null) o.add("conversator", personOut(from));
        JsonObject cube = cubeById(intOf(a, "qube_id"));
        if (cube != null) o.add("attached_qube", smallCube(cube));
        return o;
    }

    private JsonObject conversationOut(JsonObject c, JsonObject me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id(c));
        JsonArray msgs = c.getAsJsonArray("messages");
        JsonObject last = msgs.size() == 0 ? null : msgs.get(msgs.size() - 1).getAsJsonObject();
        if (last != null) {
            o.addProperty("date", iso(date(last, "date")));
            o.addProperty("text", str(last, "text"));
        }
        boolean unread = false;
        for (JsonElement m : msgs) unread |= intOf(m.getAsJsonObject(), "sender_id") != id(me) && m.getAsJsonObject().get("unread").getAsBoolean();
        o.addProperty("unread", unread);
        for (JsonElement uid : c.getAsJsonArray("user_ids")) {
            if (uid.getAsInt() != id(me)) o.add("conversator", personOut(userById(uid.getAsInt())));
        }
        return o;
    }

    private JsonObject messageOut(JsonObject m) {
        JsonObject o = m.deepCopy();
        o.addProperty("date", iso(date(m, "date")));
        return o;
    }

    /* ---------- State helpers ---------- */

    private JsonObject normalizeCube(JsonObject c) {
        for (String k : new String[]{"category_ids", "tag_list", "ingredients", "galleries", "listings", "comments"}) {
            if (!c.has(k)) c.add(k, new JsonArray());
        }
        if (!c.has("type")) c.addProperty("type", "qube");
        if (!c.has("privacy_level")) c.addProperty("privacy_level", 1);
        if (!c.has("description")) c.addProperty("description", "");
        if (c.has("scheduled_in_minutes")) {
            ZonedDateTime when = ZonedDateTime.now(ZONE).plusMinutes(c.remove("scheduled_in_minutes").getAsLong()).withSecond(0).withNano(0);
            c.addProperty("scheduledDate", when.format(CUBE_DATE));
        }
        return c;
    }

    private JsonObject normalizeUser(JsonObject u) {
        for (String k : new String[]{"category_ids", "links", "following", "library", "fcm_tokens", "invited"}) {
            if (!u.has(k)) u.add(k, new JsonArray());
        }
        for (String k : new String[]{"personal_data", "profile_info", "webinars"}) {
            if (!u.has(k)) u.add(k, new JsonObject());
        }
        if (!u.has("confirmed")) u.addProperty("confirmed", true);
        if (!u.has("person_type")) u.addProperty("person_type", "");
        if (!u.has("box_id")) u.addProperty("box_id", nextId++);
        return u;
    }

    private JsonObject createUser(String email, String password, String name, JsonObject info, String group) {
        int uid = nextId++;
        JsonObject profile = new JsonObject();
        profile.addProperty("id", nextId++);
        profile.addProperty("type", "profile");
        profile.addProperty("name", name);
        profile.addProperty("slug", name.toLowerCase(ES).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "") + "-" + uid);
        profile.addProperty("creator_user_id", uid);
        cubes.add(normalizeCube(profile));
        JsonObject u = new JsonObject();
        u.addProperty("id", uid);
        u.addProperty("email", email);
        u.addProperty("password", password);
        u.addProperty("name", name);
        u.addProperty("profile_id", id(profile));
        if (group != null) u.addProperty("group", group);
        u.add("profile_info", info.deepCopy());
        users.add(normalizeUser(u));
        return u;
    }

    private void addAlert(JsonObject to, JsonObject from, String text, int cubeId) {
        JsonObject a = new JsonObject();
        a.addProperty("id", nextId++);
        a.addProperty("user_id", id(to));
        a.addProperty("from_user_id", id(from));
        a.addProperty("qube_id", cubeId);
        a.addProperty("text", text);
        a.addProperty("date", ZonedDateTime.now(ZONE).format(CUBE_DATE));
        a.addProperty("unread", true);
        alerts.add(a);
    }

    private JsonObject me(Req r) {
        if (r.me == null) throw new HttpError(401, "unauthorized");
        return r.me;
    }

    private static <T> T found(T o) {
        if (o == null) throw new HttpError(404, "not_found");
        return o;
    }

    private JsonObject userById(int id) {
        return users.stream().filter(u -> id(u) == id).findFirst().orElse(null);
    }

    private JsonObject userByEmail(String email) {
        return email == null ? null : users.stream().filter(u -> str(u, "email").equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private JsonObject userByProfile(int profileId) {
        return users.stream().filter(u -> intOf(u, "profile_id") == profileId).findFirst().orElse(null);
    }

    private JsonObject cubeById(int id) {
        return cubes.stream().filter(c -> id(c) == id).findFirst().orElse(null);
    }

    private JsonObject cubeBySlug(String slug) {
        return cubes.stream().filter(c -> str(c, "slug").equals(slug)).findFirst().orElse(null);
    }

    private JsonObject profileCube(JsonObject u) {
        return cubeById(intOf(u, "profile_id"));
    }

    private List<JsonObject> followedBy(JsonObject u) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : u.getAsJsonArray("following")) list.add(userById(id.getAsInt()));
        return list;
    }

    private List<JsonObject> libraryOf(JsonObject u) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : u.getAsJsonArray("library")) list.add(cubeById(id.getAsInt()));
        return list;
    }

    private static JsonObject categoryById(JsonArray list, int id) {
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            if (id(c) == id) return c;
            JsonObject child = c.has("children") ? categoryById(c.getAsJsonArray("children"), id) : null;
            if (child != null) return child;
        }
        return null;
    }

    private static void collectIds(JsonObject cat, Set<Integer> into) {
        into.add(id(cat));
        if (cat.has("children")) for (JsonElement e : cat.getAsJsonArray("children")) collectIds(e.getAsJsonObject(), into);
    }

    private static <T> List<T> page(List<T> list, int page, int size) {
        int from = (Math.max(1, page) - 1) * Math.max(1, size);
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + Math.max(1, size)));
    }

    private static void removeFrom(JsonArray array, Predicate<JsonElement> match) {
        for (int i = 0; i < array.size(); i++) {
            if (match.test(array.get(i))) {
                array.remove(i);
                return;
            }
        }
        throw new HttpError(404, "not_found");
    }

    private static boolean removeIfPresent(JsonArray array, String value) {
        return array.remove(new JsonPrimitive(value));
    }

    private static List<String> csv(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        for (String part : s.split(",")) if (!part.trim().isEmpty()) out.add(part.trim().toLowerCase(Locale.ROOT));
        return out;
    }

    private static String thumbUrl(JsonObject cube) {
        if (cube == null || !cube.has("thumbnail") || !cube.get("thumbnail").isJsonObject()) return "";
        JsonObject a = cube.getAsJsonObject("thumbnail");
        return a.has("external_file_url") ? str(a, "external_file_url") : CDN + str(a, "fp_id");
    }

    private static ZonedDateTime lastDate(JsonObject conv) {
        JsonArray msgs = conv.getAsJsonArray("messages");
        return msgs.size() == 0 ? ZonedDateTime.now(ZONE) : date(msgs.get(msgs.size() - 1).getAsJsonObject(), "date");
    }

    private static ZonedDateTime date(JsonObject o, String key) {
        return o.has(key) ? ZonedDateTime.parse(str(o, key), CUBE_DATE).withZoneSameInstant(ZONE) : null;
    }

    private static String iso(ZonedDateTime d) {
        return d.withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT);
    }

    private static int id(JsonObject o) {
        return intOf(o, "id");
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }

    private static int intOf(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }
}
