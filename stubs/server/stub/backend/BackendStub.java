/*
 * BackendStub: a stand-in for the app's backend and for the IP-location service, used in development and tests.
 * It binds to loopback (127.0.0.1) only and keeps all state in memory; seed data is read (read-only) from the
 * JSON files in the directory named by the system property "peipei.stub.data" (default stubs/server/data).
 * Nothing is persisted and nothing is ever paid: the billing stand-in only creates unpaid orders.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An in-memory HTTP server for the app's backend and an IP-location service, bound to the loopback
 * address. The constructor loads the seed JSON arrays and the users, moving each user's "code"
 * into a code-to-uid map, registers one lambda per path, and serve runs each request under the
 * object's lock. A request needs a "token" header issued by a login, unless its path is one of the
 * three public ones. Form fields come from the body, or from the query for /v3/ip; /picture/add
 * reads a JSON array body instead. Each reply is sent with HTTP status 200, and results and
 * failures alike go in a {code, msg, data} envelope, except /v3/ip, whose object is returned bare.
 */
public final class BackendStub {

    /** A failed request: code goes into the reply body with msg. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One entry of a visitors / love / blacklist list. */
    record Mark(int uid, long createTime) {
    }

    static final class Dating {
        int id, fromUid, uid;
        String leaveMessage, project;
        long datingTime;
        int timeLength;
        String address;
        double longitude, latitude;
        long createTime;
    }

    static final class Picture {
        int id;
        String url;
        int width, height;
        transient int owner;
    }

    static final class Order {
        String orderSn, subject, platform;
        double price;
        transient int owner, beansCoinNum;
    }

    interface Route {
        Object handle(int caller, Map<String, String> p, String body, HttpExchange ex);
    }

    private static final Set<String> PUBLIC = Set.of("/users/login_wechat", "/activation/add", "/v3/ip");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Route> routes = new HashMap<>();

    // seed data (read-only)
    private final JsonArray beansPrices, memberPlans, apps, flowers, stickerPacks, ipRanges;
    // state
    private final TreeMap<Integer, JsonObject> users = new TreeMap<>(); // without code/token
    private final Map<String, Integer> codes = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, String> latestToken = new HashMap<>();
    private final Map<Integer, Integer> listCursor = new HashMap<>();
    private final Map<Integer, List<Mark>> visitors = new HashMap<>(), loves = new HashMap<>(), blacklists = new HashMap<>();
    private final List<Dating> datings = new ArrayList<>();
    private final Map<Integer, Picture> pictures = new LinkedHashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private int nextUid = 2000, nextDatingId = 1, nextPictureId = 1, nextOrder = 1;

    private BackendStub(int port) throws IOException {
        Path dir = Path.of(System.getProperty("peipei.stub.data", "stubs/server/data"));
        for (JsonElement e : load(dir, "users.json")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            JsonElement code = u.remove("code");
            users.put(u.get("uid").getAsInt(), u);
            if (code != null) codes.put(code.getAsString(), u.get("uid").getAsInt());
        }
        beansPrices = load(dir, "beans_prices.json");
        memberPlans = load(dir, "member_plans.json");
        apps = load(dir, "apps.json");
        flowers = load(dir, "flowers.json");
        stickerPacks = load(dir, "sticker_packs.json");
        ipRanges = load(dir, "ip_ranges.json");
        registerRoutes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(pool);
    }

    private static JsonArray load(Path dir, String name) throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve(name), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    public static BackendStub start(int port) {
        try {
            BackendStub s = new BackendStub(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("backend stub failed to start: " + e.getMessage(), e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) {
        BackendStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println(s.url());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Object reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                Route r = routes.get(path);
                if (r == null) throw new Fail(404, "no such path: " + path);
                Integer caller = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("token")));
                if (caller == null && !PUBLIC.contains(path)) throw new Fail(401, "未登录或token无效");
                String form = path.equals("/v3/ip") ? ex.getRequestURI().getRawQuery()
                        : path.equals("/picture/add") ? null : body;
                Object data = r.handle(caller == null ? 0 : caller, parseForm(form), body, ex);
                reply = path.equals("/v3/ip") ? data : envelope(200, "ok", data);
            }
        } catch (Fail f) {
            reply = envelope(f.code, f.getMessage(), null);
        } catch (RuntimeException e) {
            reply = envelope(500, "server error: " + e, null);
        }
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonObject envelope(int code, String msg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) o.add("data", GSON.toJsonTree(data));
        return o;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new Fail(400, "bad form encoding");
            }
        }
        return m;
    }

    private static String str(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null) throw new Fail(400, "缺少参数 " + name);
        return v;
    }

    private static int num(Map<String, String> p, String name) {
        try {
            return Integer.parseInt(str(p, name).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "参数 " + name + " 不是整数");
        }
    }

    private static long lng(Map<String, String> p, String name) {
        try {
            return Long.parseLong(str(p, name).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "参数 " + name + " 不是整数");
        }
    }

    private static double dbl(Map<String, String> p, String name) {
        try {
            double d = Double.parseDouble(str(p, name).trim());
            if (!Double.isFinite(d)) throw new NumberFormatException();
            return d;
        } catch (NumberFormatException e) {
            throw new Fail(400, "参数 " + name + " 不是数字");
        }
    }

    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int no = num(p, "pageNo"), size = num(p, "pageSize");
        if (no < 1 || size < 1) throw new Fail(400, "pageNo/pageSize 必须 >= 1");
        long from = (long) (no - 1) * size;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + size)));
    }

    private static JsonObject byId(JsonArray arr, int id, String what) {
        for (JsonElement e : arr) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        throw new Fail(404, what + " " + id + " 不存在");
    }

    private JsonObject user(int uid) {
        JsonObject u = users.get(uid);
        if (u == null) throw new Fail(404, "用户 " + uid + " 不存在");
        return u;
    }

    private JsonObject withToken(int uid) {
        JsonObject u = user(uid).deepCopy();
        u.addProperty("token", latestToken.get(uid));
        return u;
    }

    /** Adds uid to the top of the list, removing an earlier entry for it. */
    private static void bump(Map<Integer, List<Mark>> lists, int owner, int uid) {
        List<Mark> l = lists.computeIfAbsent(owner, k -> new ArrayList<>());
        l.removeIf(m -> m.uid() == uid);
        l.add(0, new Mark(uid, System.currentTimeMillis()));
    }

    /** A page of marks as {uid, nickname, avatarUrl, createTime}. */
    private JsonArray marks(Map<Integer, List<Mark>> lists, int owner, Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (Mark m : page(lists.getOrDefault(owner, List.of()), p)) {
            JsonObject u = users.get(m.uid()), o = new JsonObject();
            o.addProperty("uid", m.uid());
            o.add("nickname", u.get("nickname"));
            o.add("avatarUrl", u.get("avatarUrl"));
            o.addProperty("createTime", m.createTime());
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- endpoints

    private void registerRoutes() {
        routes.put("/users/login_wechat", (c, p, b, ex) -> {
            String code = str(p, "code");
            if (code.isBlank()) throw new Fail(400, "code 为空");
            Integer uid = codes.get(code);
            if (uid == null) {
                uid = nextUid++;
                JsonObject u = new JsonObject();
                u.addProperty("uid", uid);
                u.addProperty("nickname", "用户" + uid);
                u.addProperty("sex", 0);
                u.addProperty("birthday", "");
                u.addProperty("avatarUrl", "");
                u.addProperty("signature", "");
                u.addProperty("appModel", 1);
                u.addProperty("channelStatus", 0);
                u.addProperty("UType", 0);
                u.addProperty("isMember", false);
                u.addProperty("beansCoinNum", 0);
                u.addProperty("latestVCode", 1);
                users.put(uid, u);
                codes.put(code, uid);
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, uid);
            latestToken.put(uid, token);
            return withToken(uid);
        });
        routes.put("/users/verify_login", (c, p, b, ex) -> {
            JsonObject u = user(c).deepCopy();
            u.addProperty("token", ex.getRequestHeaders().getFirst("token"));
            return u;
        });
        routes.put("/users/list", (c, p, b, ex) -> {
            List<JsonObject> batch = new ArrayList<>();
            int cursor = listCursor.getOrDefault(c, 0);
            for (Map.Entry<Integer, JsonObject> e : users.tailMap(cursor, false).entrySet()) {
                if (batch.size() == 12) break;
                cursor = e.getKey();
                if (cursor != c) batch.add(e.getValue());
            }
            listCursor.put(c, cursor);
            return batch;
        });

        routes.put("/visitors/add", (c, p, b, ex) -> {
            int uid = num(p, "uid");
            user(uid);
            bump(visitors, uid, c);
            return null;
        });
        routes.put("/visitors/list", (c, p, b, ex) -> marks(visitors, c, p));
        routes.put("/love/add", (c, p, b, ex) -> {
            int uid = num(p, "uid");
            user(uid);
            bump(loves, c, uid);
            return null;
        });
        routes.put("/love/list", (c, p, b, ex) -> marks(loves, c, p));
        routes.put("/blacklist/add", (c, p, b, ex) -> {
            int uid = num(p, "uid");
            user(uid);
            bump(blacklists, c, uid);
            return null;
        });
        routes.put("/blacklist/list", (c, p, b, ex) -> marks(blacklists, c, p));
        routes.put("/blacklist/delete", (c, p, b, ex) -> {
            int uid = num(p, "uid");
            if (!blacklists.getOrDefault(c, new ArrayList<>()).removeIf(m -> m.uid() == uid)) {
                throw new Fail(404, "用户 " + uid + " 不在黑名单中");
            }
            return null;
        });

        routes.put("/dating/add", (c, p, b, ex) -> {
            Dating d = new Dating();
            d.uid = num(p, "uid");
            d.leaveMessage = str(p, "leave_message");
            d.project = str(p, "project");
            d.datingTime = lng(p, "dating_time");
            d.timeLength = num(p, "time_length");
            d.address = str(p, "address");
            d.longitude = dbl(p, "longitude");
            d.latitude = dbl(p, "latitude");
            user(d.uid);
            d.fromUid = c;
            d.id = nextDatingId++;
            d.createTime = System.currentTimeMillis();
            datings.add(0, d);
            return null;
        });
        routes.put("/dating/list", (c, p, b, ex) -> {
            String type = str(p, "type");
            if (!type.equals("send") && !type.equals("receive")) throw new Fail(400, "type 只能是 send 或 receive");
            List<Dating> mine = new ArrayList<>();
            for (Dating d : datings) {
                if (type.equals("send") ? d.fromUid == c : d.uid == c) mine.add(d);
            }
            return page(mine, p);
        });
        routes.put("/dating/find", (c, p, b, ex) -> {
            int id = num(p, "id");
            for (Dating d : datings) {
                if (d.id == id && (d.fromUid == c || d.uid == c)) return d;
            }
            throw new Fail(404, "约会 " + id + " 不存在");
        });

        routes.put("/picture/add", (c, p, b, ex) -> {
            JsonArray arr;
            try {
                arr = JsonParser.parseString(b).getAsJsonArray();
            } catch (RuntimeException e) {
                throw new Fail(400, "body 必须是 JSON 数组");
            }
            List<Picture> added = new ArrayList<>();
            for (JsonElement e : arr) {
                Picture pic;
                try {
                    pic = GSON.fromJson(e, Picture.class);
                } catch (RuntimeException x) {
                    throw new Fail(400, "图片格式错误");
                }
                if (pic == null || pic.url == null || pic.url.isBlank()) throw new Fail(400, "图片缺少 url");
                added.add(pic);
            }
            for (Picture pic : added) {
                pic.id = nextPictureId++;
                pic.owner = c;
                pictures.put(pic.id, pic);
            }
            return added;
        });
        routes.put("/picture/delete", (c, p, b, ex) -> {
            int pid = num(p, "pid");
            Picture pic = pictures.get(pid);
            if (pic == null || pic.owner != c) throw new Fail(404, "图片 " + pid + " 不存在");
            pictures.remove(pid);
            return null;
        });

        routes.put("/beans_coin/price/list", (c, p, b, ex) -> beansPrices);
        routes.put("/beans/order/create", (c, p, b, ex) -> {
            JsonObject pkg = byId(beansPrices, num(p, "bid"), "豆币套餐");
            int beans = pkg.get("beansCoinNum").getAsInt();
            return order(c, p, "B", beans + "豆币", pkg.get("price").getAsDouble(), beans);
        });
        routes.put("/member/order/create", (c, p, b, ex) -> {
            JsonObject plan = byId(memberPlans, num(p, "mid"), "会员套餐");
            return order(c, p, "M", plan.get("name").getAsString(), plan.get("price").getAsDouble(), 0);
        });
        routes.put("/beans/order/alipay/query", (c, p, b, ex) -> payStatus(c, p, "alipay"));
        routes.put("/beans/order/wxpay/query", (c, p, b, ex) -> payStatus(c, p, "wxpay"));

        routes.put("/flower/list", (c, p, b, ex) -> flowers);
        routes.put("/app_list/get_app_list", (c, p, b, ex) -> {
            List<JsonObject> all = new ArrayList<>();
            for (JsonElement e : apps) {
                JsonObject a = e.getAsJsonObject().deepCopy();
                a.remove("downloadUrl");
                all.add(a);
            }
            return page(all, p);
        });
        routes.put("/app_list/app_download", (c, p, b, ex) -> {
            JsonObject app = byId(apps, num(p, "id"), "应用");
            JsonObject o = new JsonObject();
            o.add("id", app.get("id"));
            o.add("downloadUrl", app.get("downloadUrl"));
            return o;
        });
        routes.put("/sticker_packs/add", (c, p, b, ex) -> {
            return byId(stickerPacks, num(p, "pack_id"), "表情包");
        });

        routes.put("/chat/msg", (c, p, b, ex) -> {
            user(num(p, "uid"));
            num(p, "scount");
            num(p, "mtype");
            return null;
        });
        routes.put("/activation/add", (c, p, b, ex) -> null);
        routes.put("/v3/ip", (c, p, b, ex) -> ipLocation(p, ex.getRemoteAddress().getAddress()));
    }

    private Order order(int caller, Map<String, String> p, String prefix, String subject, double price, int beans) {
        String platform = str(p, "platform");
        if (!platform.equals("alipay") && !platform.equals("wxpay")) throw new Fail(400, "platform 只能是 alipay 或 wxpay");
        Order o = new Order();
        o.orderSn = prefix + (nextOrder++);
        o.subject = subject;
        o.price = price;
        o.platform = platform;
        o.owner = caller;
        o.beansCoinNum = beans;
        orders.put(o.orderSn, o);
        return o;
    }

    private JsonObject payStatus(int caller, Map<String, String> p, String channel) {
        String sn = str(p, "orderSn");
        Order o = orders.get(sn);
        if (o == null || o.owner != caller || !o.platform.equals(channel)) throw new Fail(404, "订单 " + sn + " 不存在");
        JsonObject r = new JsonObject();
        r.addProperty("orderSn", sn);
        r.addProperty("payStatus", 0);
        r.addProperty("beansCoinNum", o.beansCoinNum);
        return r;
    }

    private JsonObject ipLocation(Map<String, String> p, InetAddress remote) {
        JsonObject r = new JsonObject();
        // Any key that is not blank is accepted here. The real IP-location service checks the key
        // against its registered keys and answers INVALID_USER_KEY for an unknown key too.
        String key = p.get("key");
        if (key == null || key.isBlank()) {
            r.addProperty("status", "0");
            r.addProperty("info", "INVALID_USER_KEY");
            return r;
        }
        // The location comes only from the caller's own socket address, and only for IPv4. An "ip"
        // query parameter, which the real service accepts for looking up another address, is
        // ignored.
        if (remote instanceof Inet4Address) {
            long ip = ipv4(remote.getHostAddress());
            for (JsonElement e : ipRanges) {
                JsonObject range = e.getAsJsonObject();
                if (ip >= ipv4(range.get("start").getAsString()) && ip <= ipv4(range.get("end").getAsString())) {
                    r.addProperty("status", "1");
                    r.addProperty("info", "OK");
                    r.addProperty("infocode", "10000");
                    for (String f : new String[] {"province", "city", "adcode", "rectangle"}) r.add(f, range.get(f));
                    return r;
                }
            }
        }
        r.addProperty("status", "0");
        r.addProperty("info", "IP_NOT_FOUND");
        return r;
    }

    private static long ipv4(String dotted) {
        long v = 0;
        for (String part : dotted.split("\\.")) v = v * 256 + Integer.parseInt(part);
        return v;
    }
}
