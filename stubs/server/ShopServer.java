/*
 * STAND-IN for the shop back end (the real server can't be had). Not part of the app.
 *
 * Run:  java stubs/server/ShopServer.java <cert dir holding server.p12 (password changeit)> [<data dir>, default stubs/server]
 * (normally through stubs/shop-server.sh). One process listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https) and routes
 * by path whatever the host (another loopback address may be given in SHOP_ADDR). State lives in memory, seeded at start from <data dir>/shop-data.json; images come from
 * <data dir>/img/. Every answer is computed from that state and the request.
 *
 * API answers are JSON objects {"object": …}; errors are {"object":false,"error":{"message":"…"}} (without "object" for
 * verifyCode/receive and order/add, whose callers test has("object")). Calls that need a user take access_token
 * (commodity/search treats a missing or unknown one as a visitor). Links the server makes point at http://shop.example.
 * Besides the /1.6/… API (see /work/shared/shop-server.md):
 *   GET  /outbox?phoneNumber=N   the phone's side of the SMS: the latest message sent to N as
 *                                {"phoneNumber","channel","code","message","sentAt"} (404 when none); also printed to stdout.
 *   POST /1.6/file/upload?name=F  body = the file's bytes (the AVFile stand-in); answers {"objectId","name","url"},
 *                                the url being http://shop.example/files/<id>/<F>, which serves the bytes back.
 *   GET  /img/<file>              placeholder PNGs;  GET /news/<id>  a news page (the news' contentURL).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {
    static final String BASE = "http://shop.example";
    static final String ADDR = System.getenv().getOrDefault("SHOP_ADDR", "127.0.0.1");
    static final char[] PASS = "changeit".toCharArray();
    static final Set<String> NO_OBJECT_ON_ERROR = Set.of("/1.6/user/login/verifyCode/receive", "/1.6/order/add");
    static final SecureRandom RND = new SecureRandom();

    static Path dataDir;
    static final Map<String, Map<String, Object>> commodities = new LinkedHashMap<>();
    static final List<Map<String, Object>> news = new ArrayList<>();
    static final Map<String, Map<String, Object>> couponDefs = new LinkedHashMap<>();
    static final Set<String> redeemed = new HashSet<>();
    static final Map<String, User> users = new HashMap<>();      // by phone number
    static final Map<String, User> tokens = new HashMap<>();
    static final Map<String, String> codes = new HashMap<>();    // phone -> pending verify code
    static final Map<String, Map<String, Object>> outbox = new HashMap<>();
    static final Map<String, Object[]> files = new HashMap<>();  // id -> {name, bytes}
    static int seq = 1000;

    static class User {
        String objectId, phone, nickname, headViewURL = BASE + "/img/avatar.png", birthday; // birthday yyyy-MM-dd
        int gender;
        final List<Map<String, Object>> addresses = new ArrayList<>(), coupons = new ArrayList<>(), orders = new ArrayList<>();
        final Set<String> favourites = new LinkedHashSet<>();
    }

    /** A refused call: answered as the error shape. */
    static class Fail extends Exception {
        Fail(String message) { super(message); }
    }

    record Reply(int status, String type, byte[] body) {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java ShopServer.java <cert dir with server.p12> [<data dir>]");
            System.exit(2);
        }
        dataDir = Path.of(args.length > 1 ? args[1] : "stubs/server");
        load(dataDir.resolve("shop-data.json"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[0], "server.p12"))) {
            ks.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDR, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(ADDR, 80), 0);
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", ShopServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(4));
            s.start();
        }
        System.out.println("shop stand-in ready on " + ADDR + ":80 and :443 (" + commodities.size() + " commodities)");
    }

    // ---------------------------------------------------------------- seed data

    @SuppressWarnings("unchecked")
    static void load(Path file) throws Exception {
        Map<String, Object> d = (Map<String, Object>) parse(Files.readString(file));
        for (Object o : (List<Object>) d.get("commodities")) {
            Map<String, Object> c = (Map<String, Object>) o;
            List<Object> photos = new ArrayList<>();
            for (Object p : (List<Object>) c.get("detailPhotos")) {
                Map<String, Object> ph = (Map<String, Object>) p;
                photos.add(obj("name", ph.get("name"), "url", BASE + ph.get("url"), "width", ph.get("width"), "height", ph.get("height")));
            }
            commodities.put((String) c.get("objectId"), obj("objectId", c.get("objectId"), "name", c.get("name"),
                    "subname", c.get("subname"), "price", n(c.get("price")), "introductions", toJson(c.get("introductions")),
                    "detailPhotos", photos));
        }
        for (Object o : (List<Object>) d.get("news")) news.add((Map<String, Object>) o);
        for (Object o : (List<Object>) d.get("coupons")) {
            Map<String, Object> c = (Map<String, Object>) o;
            couponDefs.put((String) c.get("conversionCode"), obj("name", c.get("name"), "faceValue", n(c.get("faceValue")),
                    "expirationAt", obj("iso", c.get("expirationAt"))));
        }
        for (Object o : (List<Object>) d.get("customers")) {
            Map<String, Object> c = (Map<String, Object>) o;
            User u = newUser((String) c.get("phoneNumber"));
            u.nickname = (String) c.get("nickname");
            u.gender = n(c.get("gender"));
            u.birthday = (String) c.get("birthday");
            for (Object a : (List<Object>) c.get("addresses")) u.addresses.add(setAddress(obj("objectId", id("a")), strings(a)));
            for (Object code : (List<Object>) c.get("coupons")) redeem(u, (String) code);
            for (Object f : (List<Object>) c.get("favourites")) u.favourites.add((String) f);
            for (Object p : (List<Object>) c.get("orders")) {
                Map<String, String> f = strings(p);
                f.put("addressId", (String) u.addresses.get(Integer.parseInt(f.get("address"))).get("objectId"));
                makeOrder(u, f, n(f.get("state")), n(f.get("payMethod")), f.get("createdAt"));
            }
        }
    }

    static User newUser(String phone) {
        User u = new User();
        u.objectId = id("u");
        u.phone = phone;
        u.nickname = "用户" + phone.substring(phone.length() - 4);
        users.put(phone, u);
        return u;
    }

    /** Gives the user a coupon by its code (seeded and not yet redeemed by anyone). */
    static Map<String, Object> redeem(User u, String code) throws Fail {
        Map<String, Object> def = couponDefs.get(code);
        if (def == null) throw new Fail("兑换码无效");
        if (!redeemed.add(code)) throw new Fail("该兑换码已被兑换");
        u.coupons.add(obj("objectId", id("k"), "conversionCode", code, "coupon", def));
        return def;
    }

    static Map<String, Object> setAddress(Map<String, Object> a, Map<String, String> f) {
        for (String k : List.of("bkname", "phoneNumber", "district", "street")) a.put(k, str(f.get(k)));
        return a;
    }

    /** Builds an order from form fields (a request or a seeded order), files it first in the user's list. */
    static Map<String, Object> makeOrder(User u, Map<String, String> f, int state, int payMethod, String createdAt) throws Fail {
        Map<String, Object> c = commodities.get(f.get("commodityId"));
        if (c == null) throw new Fail("商品不存在");
        Map<String, Object> a = find(u.addresses, f.get("addressId"), "收货地址不存在");
        Map<String, Object> coupon = isEmpty(f.get("couponId")) ? null : find(u.coupons, f.get("couponId"), "代金券不可用");
        int amount = num(f.get("amount"), 1), price = n(c.get("price"));
        int face = coupon == null ? 0 : n(((Map<?, ?>) coupon.get("coupon")).get("faceValue"));
        Map<String, Object> o = obj("objectId", id("o"), "orderNO", createdAt.replaceAll("\\D", "").substring(0, 14) + (++seq),
                "amount", amount, "commodityName", c.get("name"),
                "commodity", obj("objectId", c.get("objectId"), "price", price, "introduction", c.get("introductions"),
                        "detailPhotos", c.get("detailPhotos")),
                "state", state, "totalPrice", num(f.get("totalPrice"), Math.max(1, price * amount - face)), "payMethod", payMethod,
                "receiverName", a.get("bkname"), "receiverPhone", a.get("phoneNumber"),
                "deliveryAddress", a.get("district") + " " + a.get("street"),
                "deliveryFromDate", obj("iso", iso(f.get("deliveryFromDate"))), "deliveryToDate", obj("iso", iso(f.get("deliveryToDate"))),
                "createdAt", createdAt, "cardMessage", str(f.get("cardMessage")), "remark", str(f.get("remark")),
                "isAnonymity", Boolean.parseBoolean(f.get("isAnonymity")), "cardName", str(f.get("cardName")),
                "type", num(f.get("type"), 0), "extras", str(f.get("extras")));
        if (coupon != null) {
            o.put("coupon", obj("faceValue", face));
            u.coupons.remove(coupon);
        }
        u.orders.add(0, o);
        return o;
    }

    // ---------------------------------------------------------------- HTTP

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8), p);
            Reply r;
            synchronized (ShopServer.class) {
                try {
                    r = route(path, p, body);
                } catch (Fail e) {
                    Map<String, Object> m = NO_OBJECT_ON_ERROR.contains(path) ? obj() : obj("object", false);
                    m.put("error", obj("message", e.getMessage()));
                    r = json(m);
                }
            }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status());
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    @SuppressWarnings("unchecked")
    static Reply route(String path, Map<String, String> p, byte[] body) throws Exception {
        switch (path) {
            case "/1.6/news/get": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> n : news)
                    list.add(obj("objectId", n.get("objectId"), "isDeleted", n.get("isDeleted"), "title", n.get("title"),
                            "contentURL", BASE + "/news/" + n.get("objectId"), "photo", obj("url", BASE + n.get("photo"))));
                return ok(list);
            }
            case "/1.6/commodity/search": {
                User u = tokens.get(p.get("access_token"));
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> c : commodities.values()) list.add(commodityFor(c, u));
                return ok(list);
            }
            case "/1.6/commodity/detail/get":
                return detailPage(commodities.get(p.get("commodityId")));
            case "/1.6/user/login/verifyCode/send": {
                String phone = str(p.get("phoneNumber")), channel = str(p.get("channel"));
                if (!phone.matches("\\d{11}")) throw new Fail("请输入11位手机号码");
                String code = String.format("%06d", RND.nextInt(1_000_000));
                codes.put(phone, code);
                String message = "ccpV".equals(channel) ? "【花店语音】您的验证码是 " + String.join(" ", code.split("")) + "。"
                        : "【花店】您的验证码是" + code + ",请勿告诉他人。";
                outbox.put(phone, obj("phoneNumber", phone, "channel", channel, "code", code, "message", message, "sentAt", now()));
                System.out.println("[sms " + channel + "] to " + phone + ": " + message);
                return ok("true");
            }
            case "/1.6/user/login/verifyCode/receive": {
                String phone = str(p.get("phoneNumber"));
                if (codes.get(phone) == null || !codes.get(phone).equals(p.get("phoneCode"))) throw new Fail("验证码错误");
                codes.remove(phone);
                User u = users.containsKey(phone) ? users.get(phone) : newUser(phone);
                String token = hex(16);
                tokens.put(token, u);
                Map<String, Object> m = obj("access_token", token, "headViewURL", u.headViewURL, "phoneNumber", u.phone,
                        "nickname", u.nickname, "username", u.phone, "objectId", u.objectId, "gender", u.gender);
                if (u.birthday != null) m.put("birthday", obj("iso", u.birthday + "T00:00:00.000Z"));
                return ok(m);
            }
            case "/1.6/user/logout":
                user(p);
                tokens.remove(p.get("access_token"));
                return ok(true);
            case "/1.6/user/information/update": {
                User u = user(p);
                if (p.get("nickname") != null) u.nickname = p.get("nickname");
                if (!isEmpty(p.get("headViewURL"))) u.headViewURL = p.get("headViewURL");
                u.gender = num(p.get("gender"), u.gender);
                if (str(p.get("birthday")).matches("\\d{4}-\\d{2}-\\d{2}")) u.birthday = p.get("birthday");
                return ok(true);
            }
            case "/1.6/user/address/search":
                return ok(user(p).addresses);
            case "/1.6/user/address/count":
                return ok(user(p).addresses.size());
            case "/1.6/user/address/add": {
                Map<String, Object> a = setAddress(obj("objectId", id("a")), p);
                user(p).addresses.add(a);
                return ok(a);
            }
            case "/1.6/user/address/update":
                return ok(setAddress(find(user(p).addresses, p.get("addressId"), "收货地址不存在"), p));
            case "/1.6/user/address/del": {
                User u = user(p);
                u.addresses.remove(find(u.addresses, p.get("addressId"), "收货地址不存在"));
                return ok(true);
            }
            case "/1.6/commodity/favicon/search": {
                User u = user(p);
                List<Object> list = new ArrayList<>();
                for (String id : u.favourites) list.add(obj("commodity", commodityFor(commodities.get(id), u)));
                return ok(list);
            }
            case "/1.6/commodity/favicon/count":
                return ok(user(p).favourites.size());
            case "/1.6/commodity/favicon/add":
            case "/1.6/commodity/favicon/del": {
                User u = user(p);
                Object ids = parse(str(p.get("commodityIds")));
                if (!(ids instanceof List) || !commodities.keySet().containsAll((List<Object>) ids)) throw new Fail("商品不存在");
                for (Object id : (List<Object>) ids) {
                    if (path.endsWith("add")) u.favourites.add((String) id);
                    else u.favourites.remove(id);
                }
                return ok(true);
            }
            case "/1.6/coupon/search":
                return ok(user(p).coupons);
            case "/1.6/coupon/count":
                return ok(user(p).coupons.size());
            case "/1.6/coupon/add":
                return ok(redeem(user(p), str(p.get("conversionCode")).trim().toUpperCase()));
            case "/1.6/order/add":
                return ok(makeOrder(user(p), p, 1, 0, now()));
            case "/1.6/order/search":
                return ok(user(p).orders);
            case "/1.6/order/count": {
                Map<String, Object> m = new TreeMap<>();
                for (Map<String, Object> o : user(p).orders) m.merge(String.valueOf(o.get("state")), 1, (x, y) -> n(x) + n(y));
                return ok(m);
            }
            case "/1.6/order/close":
                return moveOrder(p, -1, 1);
            case "/1.6/order/refund":
                return moveOrder(p, 11, 2, 3);
            case "/1.6/order/refund/cancel":
                return moveOrder(p, 2, 11);
            case "/1.6/order/delete":
                return moveOrder(p, 0, -1, 10, 13);
            case "/1.6/pay/charge/get": {
                User u = user(p);
                Object ids = parse(str(p.get("orderIds")));
                if (!(ids instanceof List) || ((List<Object>) ids).isEmpty()) throw new Fail("订单不存在");
                Map<String, Object> o = find(u.orders, String.valueOf(((List<Object>) ids).get(0)), "订单不存在");
                if (n(o.get("state")) != 1) throw new Fail("该订单不是待付款状态");
                if (isEmpty(p.get("channel"))) throw new Fail("请选择支付方式");
                return ok(obj("id", "ch_" + hex(12), "object", "charge", "created", System.currentTimeMillis() / 1000,
                        "livemode", false, "paid", false, "channel", p.get("channel"), "order_no", o.get("orderNO"),
                        "amount", o.get("totalPrice"), "currency", "cny", "subject", o.get("commodityName"),
                        "body", o.get("commodityName") + " x" + o.get("amount")));
            }
            case "/1.6/file/upload": {
                String id = id("f"), name = isEmpty(p.get("name")) ? "file" : p.get("name");
                files.put(id, new Object[]{name, body});
                return json(obj("objectId", id, "name", name,
                        "url", BASE + "/files/" + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")));
            }
            case "/outbox": {
                Map<String, Object> m = outbox.get(p.get("phoneNumber"));
                return m == null ? new Reply(404, "text/plain; charset=utf-8", "no message".getBytes(StandardCharsets.UTF_8)) : json(m);
            }
        }
        String[] seg = path.split("/");
        if (path.matches("/img/[\\w.-]+") && Files.isRegularFile(dataDir.resolve("img").resolve(seg[2])))
            return new Reply(200, "image/png", Files.readAllBytes(dataDir.resolve("img").resolve(seg[2])));
        if (path.startsWith("/files/") && seg.length > 2 && files.containsKey(seg[2])) {
            Object[] f = files.get(seg[2]);
            String type = URLConnection.guessContentTypeFromName((String) f[0]);
            return new Reply(200, type == null ? "application/octet-stream" : type, (byte[]) f[1]);
        }
        if (path.startsWith("/news/") && seg.length > 2)
            for (Map<String, Object> n : news)
                if (n.get("objectId").equals(seg[2]))
                    return page(200, (String) n.get("title"), "<p>" + esc(n.get("text")) + "</p><img src=\"" + BASE + n.get("photo") + "\" width=\"100%\">");
        return page(404, "404", "<p>没有这个页面: " + esc(path) + "</p>");
    }

    static Reply moveOrder(Map<String, String> p, int to, int... from) throws Fail {
        User u = user(p);
        Map<String, Object> o = find(u.orders, p.get("orderId"), "订单不存在");
        int state = n(o.get("state"));
        if (Arrays.stream(from).noneMatch(s -> s == state)) throw new Fail("订单当前状态不能进行此操作");
        if (to == 0) u.orders.remove(o);
        else o.put("state", to);
        return ok(true);
    }

    static Map<String, Object> commodityFor(Map<String, Object> c, User u) {
        Map<String, Object> m = new LinkedHashMap<>(c);
        m.put("isFavicon", u != null && u.favourites.contains((String) c.get("objectId")));
        return m;
    }

    static Reply detailPage(Map<String, Object> c) throws Exception {
        if (c == null) return page(404, "404", "<p>商品不存在</p>");
        StringBuilder b = new StringBuilder("<p>" + esc(c.get("subname")) + "</p><p>" + yuan(n(c.get("price"))) + "</p>");
        List<?> intro = (List<?>) parse((String) c.get("introductions"));
        for (int i = 0; i + 1 < intro.size(); i += 2) b.append("<h3>").append(esc(intro.get(i))).append("</h3><p>").append(esc(intro.get(i + 1))).append("</p>");
        for (Object ph : (List<?>) c.get("detailPhotos")) b.append("<img src=\"").append(((Map<?, ?>) ph).get("url")).append("\" width=\"100%\">");
        return page(200, (String) c.get("name"), b.toString());
    }

    static Reply page(int status, String title, String html) {
        String s = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>"
                + esc(title) + "</h2>" + html + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Reply ok(Object object) {
        return json(obj("object", object));
    }

    static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static User user(Map<String, String> p) throws Fail {
        User u = tokens.get(p.get("access_token"));
        if (u == null) throw new Fail("登录已失效,请重新登录");
        return u;
    }

    static Map<String, Object> find(List<Map<String, Object>> list, String objectId, String notFound) throws Fail {
        for (Map<String, Object> m : list) if (m.get("objectId").equals(objectId)) return m;
        throw new Fail(notFound);
    }

    static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- small helpers

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, String> strings(Object o) {
        Map<String, String> m = new HashMap<>();
        ((Map<?, ?>) o).forEach((k, v) -> m.put((String) k, String.valueOf(v)));
        return m;
    }

    static int n(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o));
    }

    static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static String str(String s) {
        return s == null ? "" : s;
    }

    static String id(String prefix) {
        return prefix + (++seq);
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** "yyyy-MM-dd HH:mm" as the app sends it -> the ISO text the app reads back. */
    static String iso(String s) {
        return isEmpty(s) ? now() : s.trim().replace(' ', 'T') + ":00.000Z";
    }

    static String yuan(int fen) {
        return String.format("￥%d.%02d", fen / 100, fen % 100);
    }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- tiny JSON writer and reader

    static String toJson(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                b.append(sep);
                write(b, o);
                sep = ",";
            }
            b.append(']');
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else {
            b.append(v); // numbers, booleans, null
        }
    }

    static Object parse(String s) {
        try {
            int[] at = {0};
            Object v = value(s, at);
            return skip(s, at) == s.length() ? v : null;
        } catch (RuntimeException e) {
            return null; // not JSON
        }
    }

    static int skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        return at[0];
    }

    static Object value(String s, int[] at) {
        char c = s.charAt(skip(s, at));
        if (c == '{' || c == '[') {
            boolean isMap = c == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            at[0]++;
            if (s.charAt(skip(s, at)) == (isMap ? '}' : ']')) {
                at[0]++;
            } else {
                do {
                    if (isMap) {
                        String k = (String) value(s, at);
                        if (s.charAt(skip(s, at)) != ':') throw new IllegalArgumentException("':' expected");
                        at[0]++;
                        m.put(k, value(s, at));
                    } else {
                        l.add(value(s, at));
                    }
                    c = s.charAt(skip(s, at));
                    at[0]++;
                } while (c == ',');
                if (c != (isMap ? '}' : ']')) throw new IllegalArgumentException("bad JSON at " + at[0]);
            }
            return isMap ? m : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (int i = at[0] + 1; ; i++) {
                char d = s.charAt(i);
                if (d == '"') {
                    at[0] = i + 1;
                    return b.toString();
                }
                if (d == '\\') {
                    d = s.charAt(++i);
                    if (d == 'u') {
                        b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        b.append(d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d);
                    }
                } else {
                    b.append(d);
                }
            }
        }
        for (String w : List.of("true", "false", "null"))
            if (s.startsWith(w, at[0])) {
                at[0] += w.length();
                return w.equals("null") ? null : Boolean.valueOf(w);
            }
        int start = at[0];
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
        String num = s.substring(start, at[0]);
        if (num.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
        return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : Double.valueOf(num);
    }
}
