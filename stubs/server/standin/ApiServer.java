/*
 * Serves a JSON time-clock API from in-memory maps over the JDK HTTP server. handle counts each
 * request in flight for busy(); answer then decodes the path segments and query, and calls route
 * while holding the server's lock, so the synchronized test helpers see consistent records. route
 * dispatches on the method plus the joined path. The token, password-reset and company-creation
 * routes are matched before authorization. Every other route needs a bearer token that maps to a
 * user id; an empty id marks a client-credentials token, which only POST companies accepts. Apart
 * from users/me, those routes also need the caller's role to hold manage_company_and_users.
 * Handlers report errors by throwing Fail, and answer turns it into the status and JSON body; any
 * other RuntimeException, such as malformed JSON, becomes a 400. Ids come from one counter
 * starting after 100. The version stamps in meta come from a second counter seeded with the start
 * time in seconds, so each change yields a larger stamp.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small working stand-in of the time-clock server on 127.0.0.1, state in memory. Paths:
 * POST oauth/token (form: grant_type password with email, password, scope; or client_credentials
 * with client_id, client_secret), POST passwords, POST companies (temporary token),
 * GET companies/my?include=, POST companies/my/badges, GET ok, GET users, GET users/me?include=,
 * GET users/{id}?include=, POST users, PUT users/{id}, PUT users/{id}/status, POST beacons,
 * PUT beacons/{id}, DELETE beacons/{id}, GET api_keys. Errors are SendModels.ApiError bodies
 * {code, message, details}; a 403 adds the company and the user.
 *
 * For tests:
 *   static ApiServer start(int port), stop(), reset()   reset forgets every record and token
 *   Seed seedCompany(name, adminEmail, password)       company, its two roles, a salt, its admin
 *   String addUser(companyId, name, email, password, roleId)  null roleId: the default role
 *   String addGroup(companyId, name)
 *   Co company(id), Co companyNamed(name), U user(id)   the live records (badgeSalt, status, ...)
 *   revokeTokens()   issued tokens get 401 "The access token was revoked"
 *   rotateApiKeys()  new amazon keys; amazonAccessKey/SecretKey/Bucket may be set or nulled too
 *   passwordResets   the emails a reset was sent to
 *   busy()           a request is being answered
 *   companyDisabled, userLimit (users per company), updateAvailable: what only the operator sets
 */
public class ApiServer {
    public static final String CLIENT_ID = "timeclock-kiosk";
    public static final String CLIENT_SECRET = "kiosk-secret";
    static final String[] PERMISSIONS = {"manage_company_and_users", "billing", "followed_users", "reminders",
            "safeties", "user_board", "manage_groups_and_memberships", "manage_others_archives",
            "manage_others_futures", "manage_others_status", "manage_own_archives", "manage_own_futures",
            "manage_own_status", "view_others_archives", "view_others_futures", "view_others_reports",
            "view_user_board_updated_at"};
    static final Set<String> EMPLOYEE = new HashSet<>(Arrays.asList("user_board", "manage_own_archives",
            "manage_own_futures", "manage_own_status", "view_user_board_updated_at"));

    public volatile boolean companyDisabled;
    public volatile int userLimit;
    public volatile boolean updateAvailable;
    public volatile String amazonAccessKey, amazonSecretKey, amazonBucket;
    public final List<String> passwordResets = Collections.synchronizedList(new ArrayList<String>());

    public static class Seed {
        public String companyId, adminId, adminRoleId, defaultRoleId;
    }

    public static class Co {
        public String id, name, badgeSalt, adminRoleId, defaultRoleId;
        public long settingsVersion, groupsVersion, beaconsVersion, rolesVersion;
        public final List<JsonObject> roles = new ArrayList<>();
        public final Map<String, JsonObject> groups = new LinkedHashMap<>();
        public final Map<String, JsonObject> beacons = new LinkedHashMap<>();
    }

    public static class U {
        public String id, companyId, name, email, password, roleId, imageUrl, details, lang;
        public String status = "out", comment;
        public final List<JsonObject> phones = new ArrayList<>();      // {id, number}
        public final List<JsonObject> memberships = new ArrayList<>(); // {id, group_id}
    }

    static class Fail extends RuntimeException {
        final int code;
        final JsonObject body;

        Fail(int code, String message, String detail) {
            super(message);
            this.code = code;
            JsonArray details = new JsonArray();
            details.add(detail);
            body = jo("code", code, "message", message, "details", details);
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Co> companies = new LinkedHashMap<>();
    private final Map<String, U> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // token -> user id, "" when temporary
    private final Set<String> revoked = new HashSet<>();
    private long clock = System.currentTimeMillis() / 1000;
    private int lastId = 100;
    private HttpServer http;
    private final AtomicInteger inFlight = new AtomicInteger();

    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer();
        server.reset();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(8097);
        System.out.println("Time-clock server stand-in on http://127.0.0.1:8097/");
    }

    public boolean busy() {
        return inFlight.get() > 0;
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void reset() {
        companies.clear();
        users.clear();
        tokens.clear();
        revoked.clear();
        passwordResets.clear();
        companyDisabled = false;
        updateAvailable = false;
        userLimit = 25;
        rotateApiKeys();
    }

    public synchronized Seed seedCompany(String name, String adminEmail, String password) {
        Co co = newCompany(name);
        co.badgeSalt = randomText(32);
        Seed seed = new Seed();
        seed.companyId = co.id;
        seed.adminRoleId = co.adminRoleId;
        seed.defaultRoleId = co.defaultRoleId;
        seed.adminId = addUser(co.id, "Admin", adminEmail, password, co.adminRoleId);
        return seed;
    }

    public synchronized String addUser(String companyId, String name, String email, String password, String roleId) {
        U u = new U();
        u.id = nextId();
        u.companyId = companyId;
        u.name = name;
        u.email = email;
        u.password = password;
        u.roleId = roleId != null ? roleId : companies.get(companyId).defaultRoleId;
        users.put(u.id, u);
        return u.id;
    }

    public synchronized String addGroup(String companyId, String name) {
        Co co = companies.get(companyId);
        String id = nextId();
        co.groups.put(id, jo("id", id, "name", name));
        co.groupsVersion = tick();
        return id;
    }

    public synchronized Co company(String id) {
        return companies.get(id);
    }

    public synchronized Co companyNamed(String name) {
        return companies.values().stream().filter(co -> co.name.equals(name)).findFirst().orElse(null);
    }

    public synchronized U user(String id) {
        return users.get(id);
    }

    public synchronized void revokeTokens() {
        revoked.addAll(tokens.keySet());
        tokens.clear();
    }

    public synchronized void rotateApiKeys() {
        amazonAccessKey = "AKIA" + randomText(16).toUpperCase();
        amazonSecretKey = randomText(40);
        amazonBucket = "timeclock-logs";
    }

    private void handle(HttpExchange exchange) throws IOException {
        inFlight.incrementAndGet();
        try {
            answer(exchange);
        } finally {
            inFlight.decrementAndGet();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> path = new ArrayList<>();
            for (String part : exchange.getRequestURI().getRawPath().split("/")) {
                if (!part.isEmpty()) path.add(URLDecoder.decode(part.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                answer = gson.toJson(route(exchange.getRequestMethod(), path, query,
                        exchange.getRequestHeaders().getFirst("Authorization"), body));
            }
        } catch (Fail f) {
            code = f.code;
            answer = gson.toJson(f.body);
        } catch (RuntimeException e) {
            code = 400;
            answer = gson.toJson(new Fail(400, "400", "bad_request").body);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(String method, List<String> p, Map<String, String> query, String auth, String body) {
        String route = method + " " + String.join("/", p);
        if (route.equals("POST oauth/token")) return grant(form(body));
        if (route.equals("POST passwords")) return passwordReset(json(body));
        if (route.equals("POST companies")) return createCompany(auth, json(body));

        U me = authorize(auth);
        Co co = companies.get(me.companyId);
        if (companyDisabled) throw forbidden(co, me, "company_disabled");
        Set<String> include = includes(query.get("include"));
        // Only the user's own profile stays open to a role without the admin permission, so
        // it can see when the permission comes back.
        if (route.equals("GET users/me")) return wrap("users", userJson(me, include));
        if (!role(co, me.roleId).get("manage_company_and_users").getAsBoolean()) {
            throw forbidden(co, me, "manage_company_and_users");
        }

        String id = p.size() > 1 ? p.get(1) : null;
        if (route.equals("GET companies/my")) return companyAnswer(co, include);
        if (route.equals("POST companies/my/badges")) {
            co.badgeSalt = randomText(32);
            co.settingsVersion = tick();
            return companyAnswer(co, include);
        }
        if (route.equals("GET ok")) return wrap("ok", null);
        if (route.equals("GET api_keys")) {
            return wrap("keys", jo("amazon_access_key", amazonAccessKey, "amazon_secret_key", amazonSecretKey,
                    "amazon_bucket", amazonBucket));
        }
        if (route.equals("GET users")) {
            JsonArray list = new JsonArray();
            users.values().stream().filter(u -> u.companyId.equals(co.id)).forEach(u -> list.add(userJson(u, include)));
            return wrap("users", list);
        }
        if (route.equals("POST users")) return createUser(co, obj(json(body), "user"));
        if (route.equals("POST beacons")) return createBeacon(co, obj(json(body), "beacon"));
        if (p.size() == 2 && p.get(0).equals("users")) {
            U u = userOf(co, id);
            if (method.equals("GET")) return wrap("users", userJson(u, include));
            if (method.equals("PUT")) return updateUser(co, u, obj(json(body), "user"));
        }
        if (p.size() == 3 && p.get(0).equals("users") && p.get(2).equals("status") && method.equals("PUT")) {
            return toggleStatus(co, userOf(co, id), obj(json(body), "status"));
        }
        if (p.size() == 2 && p.get(0).equals("beacons")) {
            JsonObject beacon = co.beacons.get(id);
            if (beacon == null) throw notFound();
            if (method.equals("PUT")) return updateBeacon(co, beacon, obj(json(body), "beacon"));
            if (method.equals("DELETE")) {
                co.beacons.remove(id);
                co.beaconsVersion = tick();
                return wrap("beacons", beacon);
            }
        }
        throw notFound();
    }

    private JsonObject grant(Map<String, String> form) {
        String type = form.get("grant_type");
        String access = randomText(40);
        JsonObject token = jo("access_token", access, "token_type", "Bearer", "scope", form.get("scope"));
        if ("password".equals(type)) {
            U u = userByEmail(form.get("email"));
            if (u == null || !u.password.equals(form.get("password"))) {
                throw new Fail(401, "The access token was revoked", "invalid_grant");
            }
            tokens.put(access, u.id);
            token.addProperty("refresh_token", randomText(40));
            token.add("user", userJson(u, includes("role")));
        } else if ("client_credentials".equals(type)) {
            if (!CLIENT_ID.equals(form.get("client_id")) || !CLIENT_SECRET.equals(form.get("client_secret"))) {
                throw new Fail(401, "Client authentication failed", "invalid_client");
            }
            tokens.put(access, "");
        } else {
            throw new Fail(400, "unsupported_grant_type", "unsupported_grant_type");
        }
        return token;
    }

    private JsonObject passwordReset(JsonObject body) {
        U u = userByEmail(str(body, "email"));
        if (u == null) throw notFound();
        passwordResets.add(u.email);
        return wrap("email", u.email);
    }

    private JsonObject createCompany(String auth, JsonObject body) {
        if (!"".equals(tokens.get(bearer(auth)))) throw invalidToken(auth);
        JsonObject company = obj(body, "company");
        JsonObject user = obj(body, "user");
        required(str(company, "name"), "name");
        required(str(user, "user_name"), "user_name");
        checkEmail(str(user, "email"), null);
        String password = str(user, "password");
        if (password == null || password.length() < 6) throw new Fail(422, "password", "too_short");
        Co co = newCompany(str(company, "name"));
        U admin = users.get(addUser(co.id, str(user, "user_name"), str(user, "email"), password, co.adminRoleId));
        admin.lang = str(user, "lang");
        return companyAnswer(co, includes(null));
    }

    private JsonObject createUser(Co co, JsonObject in) {
        if (users.values().stream().filter(u -> u.companyId.equals(co.id)).count() >= userLimit) {
            throw new Fail(422, "base", "greater_than");
        }
        required(str(in, "name"), "name");
        checkEmail(str(in, "email"), null);
        String roleId = str(in, "role_id") != null ? str(in, "role_id") : co.defaultRoleId;
        role(co, roleId);
        checkGroups(co, in);
        U u = users.get(addUser(co.id, str(in, "name"), str(in, "email"), randomText(12), roleId));
        u.details = str(in, "details");
        u.imageUrl = str(in, "image_url");
        applyLists(u, in);
        return wrap("users", userJson(u, includes("memberships,memberships.group,phones,role")));
    }

    private JsonObject updateUser(Co co, U u, JsonObject in) {
        if (in.has("name")) required(str(in, "name"), "name");
        if (in.has("email")) checkEmail(str(in, "email"), u);
        if (str(in, "role_id") != null) role(co, str(in, "role_id"));
        checkGroups(co, in);
        if (in.has("name")) u.name = str(in, "name");
        if (in.has("email")) u.email = str(in, "email");
        if (str(in, "role_id") != null) u.roleId = str(in, "role_id");
        if (in.has("details")) u.details = str(in, "details");
        if (in.has("image_url")) u.imageUrl = str(in, "image_url");
        if (in.has("lang")) u.lang = str(in, "lang");
        applyLists(u, in);
        return wrap("users", userJson(u, includes("memberships,memberships.group,phones,role")));
    }

    /** Every membership to add must name a group of the company. */
    private void checkGroups(Co co, JsonObject in) {
        for (JsonElement e : arr(in, "memberships_attributes")) {
            JsonObject m = e.getAsJsonObject();
            if (!bool(m, "_destroy") && !co.groups.containsKey(String.valueOf(str(m, "group_id")))) {
                throw new Fail(422, "group_id", "invalid");
            }
        }
    }

    /** _destroy removes by id; no id adds; a phone with an id takes its new number. */
    private void applyLists(U u, JsonObject in) {
        for (JsonElement e : arr(in, "memberships_attributes")) {
            JsonObject m = e.getAsJsonObject();
            String groupId = str(m, "group_id");
            if (bool(m, "_destroy")) {
                u.memberships.removeIf(old -> old.get("id").getAsString().equals(str(m, "id"))
                        || str(m, "id") == null && old.get("group_id").getAsString().equals(groupId));
            } else if (str(m, "id") == null && findBy(u.memberships, "group_id", groupId) == null) {
                u.memberships.add(jo("id", nextId(), "group_id", groupId));
            }
        }
        for (JsonElement e : arr(in, "phones_attributes")) {
            JsonObject ph = e.getAsJsonObject();
            JsonObject old = findBy(u.phones, "id", str(ph, "id"));
            if (bool(ph, "_destroy")) {
                u.phones.remove(old);
            } else if (old != null) {
                old.addProperty("number", str(ph, "number"));
            } else if (str(ph, "number") != null && !str(ph, "number").isEmpty()) {
                u.phones.add(jo("id", nextId(), "number", str(ph, "number")));
            }
        }
    }

    /** "toggle" flips in and out and takes the comment given for the new status. */
    private JsonObject toggleStatus(Co co, U u, JsonObject in) {
        String asked = String.valueOf(str(in, "status")).toLowerCase();
        if (asked.equals("toggle")) {
            u.status = u.status.equals("in") ? "out" : "in";
            JsonObject comments = in.get("comment") != null && in.get("comment").isJsonObject() ? obj(in, "comment") : null;
            u.comment = comments == null ? null : str(comments, u.status);
        } else if (asked.equals("in") || asked.equals("out")) {
            u.status = asked;
            u.comment = str(in, "comment");
        } else {
            throw new Fail(422, "status", "inclusion");
        }
        return jo("statuses", jo("status", u.status, "comment", u.comment, "soft", bool(in, "soft"),
                "user", userJson(u, includes(null))), "meta", meta(co));
    }

    private JsonObject createBeacon(Co co, JsonObject in) {
        String name = str(in, "name");
        required(name, "name");
        required(str(in, "uuid"), "uuid");
        JsonObject beacon = jo("id", nextId(), "name", name, "uuid", str(in, "uuid"), "status_on_entry", "in",
                "status_on_exit", "out", "comment_on_entry", "Arrived at " + name, "comment_on_exit", "Left " + name,
                "dwell_time_on_entry", 60, "dwell_time_on_exit", 300);
        co.beacons.put(str(beacon, "id"), beacon);
        co.beaconsVersion = tick();
        return wrap("beacons", beacon);
    }

    private JsonObject updateBeacon(Co co, JsonObject beacon, JsonObject in) {
        JsonObject changed = beacon.deepCopy();
        for (String key : new String[]{"name", "uuid", "status_on_entry", "status_on_exit", "comment_on_entry",
                "comment_on_exit", "dwell_time_on_entry", "dwell_time_on_exit"}) {
            if (in.has(key) && !in.get(key).isJsonNull()) changed.add(key, in.get(key));
        }
        required(str(changed, "name"), "name");
        required(str(changed, "uuid"), "uuid");
        for (String key : new String[]{"status_on_entry", "status_on_exit"}) {
            if (!Arrays.asList("in", "out", "off").contains(str(changed, key))) throw new Fail(422, key, "inclusion");
        }
        if (str(changed, "status_on_entry").equals("off") && str(changed, "status_on_exit").equals("off")) {
            throw new Fail(422, "base", "both_off");
        }
        co.beacons.put(str(beacon, "id"), changed);
        co.beaconsVersion = tick();
        return wrap("beacons", changed);
    }

    private JsonObject companyAnswer(Co co, Set<String> include) {
        JsonObject company = companyJson(co);
        if (include.contains("groups")) company.add("groups", gson.toJsonTree(co.groups.values()));
        if (include.contains("roles")) company.add("roles", gson.toJsonTree(co.roles));
        if (include.contains("beacons")) company.add("beacons", gson.toJsonTree(co.beacons.values()));
        return jo("companies", company, "meta", meta(co));
    }

    private JsonObject companyJson(Co co) {
        return jo("id", co.id, "name", co.name, "default_role_id", co.defaultRoleId, "badge_salt", co.badgeSalt,
                "disabled", companyDisabled);
    }

    private JsonObject meta(Co co) {
        return jo("last_updated_at", jo("settings", co.settingsVersion, "groups", co.groupsVersion,
                "beacons", co.beaconsVersion, "roles", co.rolesVersion), "update_available", updateAvailable);
    }

    private JsonObject userJson(U u, Set<String> include) {
        JsonObject user = jo("id", u.id, "name", u.name, "email", u.email, "lang", u.lang, "role_id", u.roleId,
                "image_url", u.imageUrl, "details", u.details);
        if (include.contains("memberships")) {
            JsonArray list = new JsonArray();
            for (JsonObject m : u.memberships) {
                JsonObject membership = m.deepCopy();
                JsonObject group = companies.get(u.companyId).groups.get(str(m, "group_id"));
                if (include.contains("memberships.group") && group != null) membership.add("group", group);
                list.add(membership);
            }
            user.add("memberships", list);
        }
        if (include.contains("phones")) user.add("phones", gson.toJsonTree(u.phones));
        if (include.contains("role") || include.contains("roles")) {
            user.add("roles", role(companies.get(u.companyId), u.roleId));
        }
        return user;
    }

    private Co newCompany(String name) {
        Co co = new Co();
        co.id = nextId();
        co.name = name;
        co.adminRoleId = addRole(co, "Admin", true);
        co.defaultRoleId = addRole(co, "Employee", false);
        co.settingsVersion = co.groupsVersion = co.beaconsVersion = co.rolesVersion = tick();
        companies.put(co.id, co);
        return co;
    }

    private String addRole(Co co, String name, boolean admin) {
        JsonObject role = jo("id", nextId(), "name", name);
        for (String permission : PERMISSIONS) role.addProperty(permission, admin || EMPLOYEE.contains(permission));
        co.roles.add(role);
        return role.get("id").getAsString();
    }

    private JsonObject role(Co co, String roleId) {
        JsonObject role = findBy(co.roles, "id", roleId);
        if (role == null) throw new Fail(422, "role_id", "invalid");
        return role;
    }

    private U authorize(String auth) {
        String userId = tokens.get(bearer(auth));
        if (userId == null || userId.isEmpty()) throw invalidToken(auth);
        return users.get(userId);
    }

    private Fail invalidToken(String auth) {
        if (revoked.contains(bearer(auth))) return new Fail(401, "The access token was revoked", "invalid_token");
        return new Fail(401, "The access token is invalid", "invalid_token");
    }

    private Fail forbidden(Co co, U me, String reason) {
        Fail fail = new Fail(403, "403", reason);
        fail.body.add("company", companyJson(co));
        fail.body.add("user", userJson(me, includes("role")));
        return fail;
    }

    private static Fail notFound() {
        return new Fail(404, "404", "not_found");
    }

    private U userOf(Co co, String id) {
        U u = users.get(id);
        if (u == null || !u.companyId.equals(co.id)) throw notFound();
        return u;
    }

    private U userByEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private void checkEmail(String email, U self) {
        required(email, "email");
        if (!email.contains("@")) throw new Fail(422, "email", "invalid");
        U holder = userByEmail(email);
        if (holder != null && holder != self) throw new Fail(422, "email", "taken");
    }

    private static void required(String value, String field) {
        if (value == null || value.trim().isEmpty()) throw new Fail(422, field, "blank");
    }

    private String nextId() {
        return String.valueOf(++lastId);
    }

    private long tick() {
        return ++clock;
    }

    private String randomText(int length) {
        StringBuilder text = new StringBuilder();
        while (text.length() < length) text.append(Integer.toHexString(random.nextInt(16)));
        return text.toString();
    }

    private static String bearer(String auth) {
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    private static Set<String> includes(String value) {
        Set<String> set = new HashSet<>();
        if (value != null) {
            for (String part : value.split(",")) set.add(part.trim().toLowerCase());
        }
        return set;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private JsonObject json(String body) {
        JsonObject object = gson.fromJson(body, JsonObject.class);
        return object != null ? object : new JsonObject();
    }

    private static JsonObject wrap(String key, Object value) {
        return jo(key, value != null ? value : true);
    }

    /** An object from key, value pairs; values are text, numbers, booleans, JSON or null. */
    static JsonObject jo(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            String key = (String) pairs[i];
            if (v instanceof JsonElement) object.add(key, (JsonElement) v);
            else if (v instanceof Number) object.addProperty(key, (Number) v);
            else if (v instanceof Boolean) object.addProperty(key, (Boolean) v);
            else object.addProperty(key, (String) v);
        }
        return object;
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static JsonObject findBy(List<JsonObject> list, String key, String value) {
        return list.stream().filter(item -> value != null && value.equals(str(item, key))).findFirst().orElse(null);
    }
}
