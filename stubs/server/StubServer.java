// Stand-in for the trail-camera vendor's web API, used by tests and the demo launcher (not a defect: no real backend here).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Minimal in-memory HTTP server speaking the app's form/JSON protocol.
 * Launch: {@code java stubs/server/StubServer.java --port 8080 [--auth user:pw] [--host 127.0.0.1]}
 * In tests: {@code StubServer s = StubServer.start(0, null); ... s.stop();}
 */
public final class StubServer {

    /** A picture (or video) record. {@link #picture(int)} hands out copies. */
    public static final class Pic {
        public int id, device, width, height, type;
        public String title;
        public boolean isNew, favourite, priv;
        public List<String> tags = new ArrayList<>();

        Pic copy() {
            Pic p = new Pic();
            p.id = id; p.device = device; p.width = width; p.height = height; p.type = type;
            p.title = title; p.isNew = isNew; p.favourite = favourite; p.priv = priv;
            p.tags = new ArrayList<>(tags);
            return p;
        }
    }

    private static final class User { String name, password, cookie, apiKey; boolean org; }
    private static final class Device { int id, model, schedule; String name, owner, email; List<String> viewers; }

    private static final DateTimeFormatter TITLE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int PAGE = 12;
    private static final SecureRandom RND = new SecureRandom();

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, String> models = new TreeMap<>();
    private final Map<Integer, String> schedules = new TreeMap<>();
    private final Map<Integer, Device> devices = new TreeMap<>();
    private final TreeMap<Integer, Pic> pics = new TreeMap<>();
    private final List<String> requestLog = new ArrayList<>();
    private final Map<String, Map<String, String>> lastForms = new HashMap<>();
    private final String expectedAuth; // "Basic xxx" or null
    private HttpServer server;
    private ExecutorService executor;
    private int nextId = 1;

    private StubServer(Path seed, String auth) throws IOException {
        expectedAuth = auth == null ? null
                : "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
        loadSeed(seed);
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts a fresh instance on 127.0.0.1 (port 0 = any free port); auth is "user:pw" or null. */
    public static StubServer start(int port, String auth) throws IOException {
        String prop = System.getProperty("stub.seed");
        return start("127.0.0.1", port, auth, Paths.get(prop != null ? prop : "stubs/server/seed.txt"));
    }

    private static StubServer start(String host, int port, String auth, Path seed) throws IOException {
        StubServer s = new StubServer(seed, auth);
        s.server = HttpServer.create(new InetSocketAddress(host, port), 0);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        String auth = null, host = "127.0.0.1";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--auth": auth = args[i + 1]; break;
                case "--host": host = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Path seed;
        String src = System.getProperty("jdk.launcher.sourcefile");
        if (System.getProperty("stub.seed") != null) seed = Paths.get(System.getProperty("stub.seed"));
        else if (src != null && Files.exists(Paths.get(src).toAbsolutePath().resolveSibling("seed.txt")))
            seed = Paths.get(src).toAbsolutePath().resolveSibling("seed.txt");
        else seed = Paths.get("stubs/server/seed.txt");
        StubServer s = start(host, port, auth, seed);
        System.out.println("StubServer listening on http://" + host + ":" + s.port() + "/"
                + (auth != null ? " (basic auth required)" : ""));
    }

    // ------------------------------------------------------------------ accessors for tests

    /** Ids of the pictures on the user's devices, ascending. */
    public synchronized List<Integer> pictureIds(String user) {
        return pics.values().stream().filter(p -> sees(p, user)).map(p -> p.id).collect(Collectors.toList());
    }

    /** A copy of the picture, or null. */
    public synchronized Pic picture(int id) {
        Pic p = pics.get(id);
        return p == null ? null : p.copy();
    }

    /** The user's current api key (every seeded user starts with a random one). */
    public synchronized String apiKey(String user) {
        User u = users.get(user);
        return u == null ? null : u.apiKey;
    }

    /** Same as a camera upload: new picture on the device, title = now, new, 1280x720. Returns its id. */
    public synchronized int addPicture(int deviceId, int type) {
        if (!devices.containsKey(deviceId)) throw new IllegalArgumentException("no device " + deviceId);
        Pic p = new Pic();
        p.id = nextId++; p.device = deviceId; p.type = type; p.width = 1280; p.height = 720;
        p.title = LocalDateTime.now().format(TITLE); p.isNew = true;
        pics.put(p.id, p);
        return p.id;
    }

    /** "METHOD /path" of every request so far, in order. */
    public synchronized List<String> requests() { return new ArrayList<>(requestLog); }

    /** Form (and query) params of the last request to that path ("app/login/", "/app/login" ... all match). */
    public synchronized Map<String, String> lastForm(String path) {
        Map<String, String> m = lastForms.get(normPath(path));
        return m == null ? null : new LinkedHashMap<>(m);
    }

    // ------------------------------------------------------------------ seed

    private void loadSeed(Path seed) throws IOException {
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user": {
                    User u = new User();
                    u.name = f[1]; u.password = f[2]; u.org = Boolean.parseBoolean(f[3]); u.apiKey = random(20);
                    users.put(u.name, u);
                    break;
                }
                case "model": models.put(Integer.parseInt(f[1]), f[2]); break;
                case "schedule": schedules.put(Integer.parseInt(f[1]), f[2]); break;
                case "device": {
                    Device d = new Device();
                    d.id = Integer.parseInt(f[1]); d.name = f[2]; d.owner = f[3];
                    d.model = Integer.parseInt(f[4]); d.schedule = Integer.parseInt(f[5]); d.email = f[6];
                    d.viewers = f.length > 7 ? Arrays.asList(f[7].split(",")) : List.of();
                    devices.put(d.id, d);
                    break;
                }
                case "picture": {
                    Pic p = new Pic();
                    p.id = Integer.parseInt(f[1]); p.device = Integer.parseInt(f[2]); p.title = f[3];
                    p.width = Integer.parseInt(f[4]); p.height = Integer.parseInt(f[5]); p.type = Integer.parseInt(f[6]);
                    p.isNew = Boolean.parseBoolean(f[7]); p.favourite = Boolean.parseBoolean(f[8]);
                    p.priv = Boolean.parseBoolean(f[9]);
                    p.tags = splitList(f.length > 10 ? f[10] : "");
                    pics.put(p.id, p);
                    nextId = Math.max(nextId, p.id + 1);
                    break;
                }
                default: throw new IOException("bad seed line: " + line);
            }
        }
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private static final class Req {
        String method, path, baseUrl;
        Map<String, String> form;
        HttpExchange ex;
        String p(String k) { return form.get(k); }
        String header(String k) { return ex.getRequestHeaders().getFirst(k); }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Reply r;
            try {
                r = dispatch(ex);
            } catch (Exception e) {
                r = json(500, obj("status", "error", "error", "stub failure: " + e));
            }
            if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stub\"");
            boolean empty = r.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(r.code, empty ? -1 : r.body.length);
            if (!empty) try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
        }
    }

    private Reply dispatch(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.ex = ex;
        q.method = ex.getRequestMethod();
        q.path = normPath(ex.getRequestURI().getPath());
        String host = ex.getRequestHeaders().getFirst("Host");
        q.baseUrl = host != null && !host.isBlank() ? "http://" + host.trim() + "/" : baseUrl();
        q.form = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), q.form);
        try (InputStream in = ex.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), q.form);
        }
        synchronized (this) {
            requestLog.add(q.method + " " + ex.getRequestURI().getPath());
            lastForms.put(q.path, q.form);
        }
        if (expectedAuth != null) {
            String got = ex.getRequestHeaders().getFirst("Authorization");
            if (got == null || !got.trim().equals(expectedAuth)) return new Reply(401, null, new byte[0]);
        }
        switch (q.path) {
            case "app/login": return login(q);
            case "app/get_api_key": return getApiKey(q);
            case "app/model_image": return png(150, 150, parseInt(q.form.getOrDefault("model", "0")) * 7919);
            case "camera/upload": return upload(q);
            case "app/get_image": case "app/get_video": return media(q);
            default: break;
        }
        if (!q.path.startsWith("app/")) return json(404, obj("status", "error", "error", "unknown endpoint"));
        synchronized (this) {
            User u = users.get(q.p("username"));
            String key = q.p("api_key");
            boolean known = Set.of("app/sync_data", "app/get_activities", "app/set_all_seen", "app/delete_pictures",
                    "app/save_picture_info", "app/delete_picture", "app/set_as_seen", "app/get_picture_info").contains(q.path);
            if (!known) return json(404, obj("status", "error", "error", "unknown endpoint"));
            if (u == null || key == null || !key.equals(u.apiKey))
                return json(200, obj("status", "error", "error", "Authentication failed, code 67"));
            switch (q.path) {
                case "app/sync_data": return syncData(q, u);
                case "app/get_activities": return activities(q, u);
                case "app/set_all_seen": {
                    Set<Integer> devs = intSet(q.p("device_id_in"));
                    pics.values().stream().filter(p -> sees(p, u.name) && (devs.isEmpty() || devs.contains(p.device)))
                            .forEach(p -> p.isNew = false);
                    return ok();
                }
                case "app/delete_pictures":
                    for (String s : splitList(q.p("activity_ids"))) deleteIfOwned(parseInt(s), u);
                    return ok();
                case "app/delete_picture":
                    deleteIfOwned(parseInt(q.p("activity_id")), u);
                    return ok();
                default: break;
            }
            Pic p = visible(parseInt(q.p("activity_id")), u);
            if (p == null) return json(200, obj("status", "error", "error", "picture not found"));
            switch (q.path) {
                case "app/set_as_seen": p.isNew = false; return ok();
                case "app/save_picture_info":
                    if (q.p("is_favourite") != null) p.favourite = truthy(q.p("is_favourite"));
                    if (q.p("is_private") != null) p.priv = truthy(q.p("is_private"));
                    if (q.p("tags") != null) p.tags = splitList(q.p("tags"));
                    return ok();
                default: { // get_picture_info
                    Set<String> all = new TreeSet<>();
                    pics.values().stream().filter(x -> sees(x, u.name)).forEach(x -> all.addAll(x.tags));
                    return json(200, obj("status", "ok", "is_private", String.valueOf(p.priv),
                            "is_favourite", String.valueOf(p.favourite), "is_owner", String.valueOf(ownedBy(p, u.name)),
                            "tags", p.tags, "user_tags", new ArrayList<>(all)));
                }
            }
        }
    }

    // ------------------------------------------------------------------ endpoints

    private synchronized Reply login(Req q) {
        User u = users.get(q.p("username"));
        if (u == null || !u.password.equals(q.p("password")))
            return json(200, obj("status", "error", "error", "wrong username or password"));
        u.cookie = random(16);
        return json(200, obj("status", "ok", "cookie", u.cookie));
    }

    private synchronized Reply getApiKey(Req q) {
        User u = users.get(q.p("username"));
        if (u == null || u.cookie == null || !u.cookie.equals(q.p("cookie")))
            return json(200, obj("status", "error", "error", "invalid cookie"));
        u.apiKey = random(20);
        return json(200, obj("status", "ok", "api_key", u.apiKey, "is_org_user", u.org));
    }

    private Reply syncData(Req q, User u) {
        List<Object> schedList = new ArrayList<>();
        schedules.forEach((id, name) -> schedList.add(obj("id", id, "name", name)));
        List<Object> devList = new ArrayList<>();
        Integer anyPic = null;
        for (Device d : devices.values()) {
            if (!d.owner.equals(u.name) && !d.viewers.contains(u.name)) continue;
            List<Pic> dp = pics.values().stream().filter(p -> p.device == d.id).collect(Collectors.toList());
            Pic latest = dp.isEmpty() ? null : dp.get(dp.size() - 1);
            if (latest != null) anyPic = latest.id;
            String sent = q.p("devices[" + d.id + "]");
            int after = sent == null ? 0 : (int) dp.stream().filter(p -> p.id > parseInt(sent)).count();
            devList.add(obj("id", d.id, "name", d.name, "email", d.email, "latest", latest == null ? 0 : latest.id,
                    "show_notification", true, "new_pictures_after_last_call", after,
                    "new_count", dp.stream().filter(p -> p.isNew).count(),
                    "to_email", false, "to_mobile", true,
                    "latest_image_received", latest == null ? "" : latest.title,
                    "model_wpid", d.model, "model_name", models.getOrDefault(d.model, ""),
                    "model_url", q.baseUrl + "app/model_image/?model=" + d.model,
                    "schedule", d.schedule, "is_own", d.owner.equals(u.name)));
        }
        return json(200, obj("status", "ok", "action", "sync",
                "profile_pic", anyPic == null ? "" : q.baseUrl + "app/get_image/?picture=" + anyPic + "&size=square",
                "schedules", schedList, "devices", devList));
    }

    private Reply activities(Req q, User u) {
        Set<Integer> devs = intSet(q.p("device_id_in"));
        boolean favOnly = truthy(q.p("favourite"));
        String[] dates = blank(q.p("date_search")) ? null : q.p("date_search").split(",");
        Integer only = blank(q.p("activity_id")) ? null : parseInt(q.p("activity_id"));
        List<Pic> match = pics.values().stream().filter(p -> sees(p, u.name))
                .filter(p -> only == null || p.id == only)
                .filter(p -> devs.isEmpty() || devs.contains(p.device))
                .filter(p -> !favOnly || p.favourite)
                .filter(p -> dates == null || (p.title.substring(0, 10).compareTo(dates[0].trim()) >= 0
                        && p.title.substring(0, 10).compareTo(dates[dates.length - 1].trim()) <= 0))
                .collect(Collectors.toList());
        Integer gt = blank(q.p("gt")) ? null : parseInt(q.p("gt"));
        Integer lt = blank(q.p("lt")) ? null : parseInt(q.p("lt"));
        boolean asc = "asc".equalsIgnoreCase(q.p("dir"));
        List<Object> page = match.stream()
                .filter(p -> (gt == null && lt == null) || (gt != null && p.id > gt) || (lt != null && p.id < lt))
                .sorted(asc ? Comparator.comparingInt((Pic p) -> p.id) : Comparator.comparingInt((Pic p) -> -p.id))
                .limit(PAGE)
                .map(p -> obj("id", p.id, "title", p.title, "guid", q.baseUrl + "app/get_image/?picture=" + p.id,
                        "path", "", "device_id", p.device, "type", p.type, "is_new", p.isNew,
                        "is_favourite", p.favourite, "width", p.width, "height", p.height))
                .collect(Collectors.toList());
        return json(200, obj("status", "ok", "new_count", match.stream().filter(p -> p.isNew).count(),
                "total_count", match.size(), "activities", page));
    }

    private Reply upload(Req q) {
        int dev = parseInt(q.p("device"));
        synchronized (this) {
            if (!devices.containsKey(dev)) return json(200, obj("status", "error", "error", "unknown device"));
        }
        return json(200, obj("status", "ok", "id", addPicture(dev, parseInt(q.form.getOrDefault("type", "0")))));
    }

    private Reply media(Req q) throws IOException {
        String user = firstNonNull(q.header("username"), q.p("username"));
        String key = firstNonNull(q.header("api_key"), q.p("api_key"));
        String idStr = firstNonNull(q.p("picture"), q.header("picture_id"));
        Pic p;
        synchronized (this) {
            User u = users.get(user);
            if (u == null || key == null || !key.equals(u.apiKey))
                return json(403, obj("status", "error", "error", "Authentication failed, code 67"));
            p = visible(parseInt(idStr), u);
            if (p != null) p = p.copy();
        }
        if (p == null) return json(404, obj("status", "error", "error", "picture not found"));
        if (q.path.equals("app/get_video")) return new Reply(200, "video/mp4", fakeMp4(p.id));
        String size = q.form.getOrDefault("size", "");
        if (size.equals("square")) return png(150, 150, p.id);
        if (size.equals("thumb")) return png(400, Math.max(1, p.height * 400 / Math.max(1, p.width)), p.id);
        return png(p.width, p.height, p.id);
    }

    // ------------------------------------------------------------------ helpers

    private boolean ownedBy(Pic p, String user) {
        Device d = devices.get(p.device);
        return d != null && d.owner.equals(user);
    }

    /** The owner and the users the device is shared with see its pictures. */
    private boolean sees(Pic p, String user) {
        Device d = devices.get(p.device);
        return d != null && (d.owner.equals(user) || d.viewers.contains(user));
    }

    private Pic visible(int id, User u) {
        Pic p = pics.get(id);
        return p != null && sees(p, u.name) ? p : null;
    }

    private void deleteIfOwned(int id, User u) {
        Pic p = pics.get(id);
        if (p != null && ownedBy(p, u.name)) pics.remove(id);
    }

    private static Reply ok() { return json(200, obj("status", "ok")); }

    private static Reply png(int w, int h, int seed) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(((seed * 47) % 360) / 360f, 0.55f, 0.85f);
        int[] row = new int[w];
        Arrays.fill(row, rgb);
        for (int y = 0; y < h; y++) img.setRGB(0, y, w, 1, row, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    /** A few hundred bytes: an 'ftyp' box followed by a 'free' box; not playable, just recognisable. */
    private static byte[] fakeMp4(int id) {
        byte[] b = new byte[320];
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
                0, 0, 1, 40, 'f', 'r', 'e', 'e'};
        System.arraycopy(head, 0, b, 0, head.length);
        for (int i = head.length; i < b.length; i++) b[i] = (byte) (id + i);
        return b;
    }

    private static String normPath(String path) {
        String s = path == null ? "" : path;
        while (s.startsWith("/")) s = s.substring(1);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** "[a, b]" (List.toString) or "a,b" into trimmed, non-empty items. */
    private static List<String> splitList(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        s = s.trim();
        if (s.startsWith("[")) s = s.substring(1);
        if (s.endsWith("]")) s = s.substring(0, s.length() - 1);
        for (String t : s.split(",")) if (!t.trim().isEmpty()) out.add(t.trim());
        return out;
    }

    private static Set<Integer> intSet(String s) {
        return splitList(s).stream().map(StubServer::parseInt).collect(Collectors.toSet());
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return -1; }
    }

    private static boolean truthy(String s) { return "true".equalsIgnoreCase(s) || "1".equals(s); }

    private static boolean blank(String s) { return s == null || s.isBlank(); }

    private static String firstNonNull(String a, String b) { return a != null ? a : b; }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ------------------------------------------------------------------ tiny JSON writer

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Reply json(int code, Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return new Reply(code, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) sb.append("null");
        else if (v instanceof Number || v instanceof Boolean) sb.append(v);
        else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep); sep = ",";
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object o : (Collection<?>) v) { sb.append(sep); sep = ","; write(sb, o); }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c)); else sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
