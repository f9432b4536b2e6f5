package net.evnotec.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.evnotec.http.SignUtils;
import net.evnotec.http.security.SecurityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's servers (user, order, service, translate and SMS gateway), in memory,
 * on the JDK's HTTP server. The app reaches it through the system property "evnotec.server".
 * It checks each request's signature (tsign) and decrypts encrypted fields the way the app's
 * protocol makes them, and keeps its state in the public lists and maps below. Seed data is read
 * from stubs/server/data in the working directory. Stand-in parts: the SMS gateway keeps each
 * message in {@link #outbox} and answers 提交成功; the translator answers a marked echo;
 * payments never complete (orders stay unpaid); activation codes are always refused.
 */
public class StubServer {

    private static final String DATA_DIR = "stubs/server/data";

    /** An account. */
    public static class User {
        public int userId;
        public String phone;
        public String passwordMd5;
        public String nickName;
        public String qq;
        public Long endTime;
        public String enimei;
        public String model;
        public int bingCount = 1;
        public int accountBalance;
    }

    /** A text message the SMS gateway was asked to send. */
    public static class Sms {
        public final String mobile;
        public final String tNum;
        public final String content;

        Sms(String mobile, String tNum, String content) {
            this.mobile = mobile;
            this.tNum = tNum;
            this.content = content;
        }
    }

    public static final Map<String, User> users = new ConcurrentHashMap<>();
    public static final List<Sms> outbox = new CopyOnWriteArrayList<>();
    public static final List<JSONObject> orders = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> crashes = new CopyOnWriteArrayList<>();
    /** Settings backups by user id: {time, content}. */
    public static final Map<Integer, JSONObject> settings = new ConcurrentHashMap<>();

    private static final AtomicInteger nextUserId = new AtomicInteger(1000);
    private static JSONArray products;
    private static JSONArray posts;
    private static JSONArray widgets;
    /** The app's latest release: versionCode, versionName and the url of its package. */
    public static JSONObject latestVersion;
    private static HttpServer server;

    /** Starts on the port (0 = any free one) with fresh state; returns the base URL. */
    public static synchronized String start(int port) throws IOException {
        stop();
        users.clear();
        outbox.clear();
        orders.clear();
        crashes.clear();
        settings.clear();
        products = JSON.parseArray(read("products.json"));
        posts = JSON.parseArray(read("bbs.json"));
        widgets = JSON.parseArray(read("widgets.json"));
        latestVersion = JSON.parseObject(read("version.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        OcrHandler.register(server);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Runs the server alone: port from the first argument, default 8765. */
    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8765));
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(DATA_DIR, name)), StandardCharsets.UTF_8);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        }
        String answer;
        int status = 200;
        try {
            if (path.endsWith("/sms/send")) {
                answer = sendSms(ex, p);
            } else if (path.endsWith("/service/bbs/page.do")) {
                answer = postPage(p);
            } else if (!SignUtils.sign(p).equals(p.get("tsign"))) {
                answer = fail("签名错误");
            } else {
                int api = path.lastIndexOf("/api/");
                answer = api < 0 ? null : route(path.substring(api + 4), p, ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = fail("服务器错误");
        }
        if (answer == null) {
            status = 404;
            answer = "";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                answer.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String route(String api, Map<String, String> p, HttpExchange ex) throws Exception {
        switch (api) {
            case "/login/login.do": return login(p);
            case "/register/register.do": return register(p);
            case "/register/phone.do":
                return users.containsKey(p.get("phone")) ? fail("该手机号已注册") : ok(null, "该手机号可以注册");
            case "/user/changePassword.do": return changePassword(p);
            case "/user/changePhone.do": return changePhone(p);
            case "/user/changeNickName.do": return changeUser(p, "nickName");
            case "/user/changeQQ.do": return changeUser(p, "qq");
            case "/register/imei.do": return registerImei(p);
            case "/user/changeImei.do": return changeImei(p);
            case "/user/remaining.do": return remaining(p);
            case "/product/list.do": return productList(p);
            case "/alipay/generate.do": return generateOrder(p, true);
            case "/wechat/generate.do": return generateOrder(p, false);
            case "/trade/list.do": return tradeList(p);
            case "/activity/code.do": return fail("激活码无效");
            case "/bbs/title.do": return bbsTitles();
            case "/bbs/post.do": return bbsPost(p, ex);
            case "/setting/post": return postSetting(p);
            case "/setting/get": return getSetting(p);
            case "/system/timestamp.do": return ok(String.valueOf(System.currentTimeMillis()), null);
            case "/system/version.do": return ok(latestVersion.toJSONString(), null);
            case "/system/crash.do":
                crashes.add(new TreeMap<>(p));
                return ok(null, "已收到");
            case "/wechat/widget.do": return ok(widgets.toJSONString(), null);
            case "/trans/trans.do":
            case "/trans/baiduTrans.do": return translate(p);
            default: return null;
        }
    }

    private static String login(Map<String, String> p) {
        User u = users.get(String.valueOf(p.get("phone")));
        if (u == null) {
            return fail("该手机号未注册");
        }
        if (!u.passwordMd5.equals(SecurityUtils.decrypt(p.get("password")))) {
            return fail("密码错误");
        }
        u.model = p.get("model");
        return userResult(u, "登录成功");
    }

    private static String register(Map<String, String> p) {
        String phone = p.get("phone");
        if (phone == null || users.containsKey(phone)) {
            return fail("该手机号已注册");
        }
        User u = new User();
        u.userId = nextUserId.incrementAndGet();
        u.phone = phone;
        u.passwordMd5 = SecurityUtils.decrypt(p.get("password"));
        users.put(phone, u);
        return userResult(u, "注册成功");
    }

    private static String changePassword(Map<String, String> p) {
        User u = users.get(String.valueOf(p.get("phone")));
        if (u == null) {
            return fail("该手机号未注册");
        }
        u.passwordMd5 = SecurityUtils.decrypt(p.get("password"));
        return ok(null, "密码修改成功");
    }

    private static String changePhone(Map<String, String> p) {
        User u = byId(p);
        String phone = p.get("phone");
        if (u == null) {
            return fail("用户不存在");
        }
        if (phone == null || users.containsKey(phone)) {
            return fail("该手机号已注册");
        }
        users.remove(u.phone);
        u.phone = phone;
        users.put(phone, u);
        return userResult(u, "手机号修改成功");
    }

    private static String changeUser(Map<String, String> p, String field) throws Exception {
        User u = byId(p);
        if (u == null) {
            return fail("用户不存在");
        }
        if (field.equals("qq")) {
            u.qq = p.get("qq");
        } else {
            // The app URL-encodes the nickname before signing it.
            u.nickName = URLDecoder.decode(p.get("nickName"), "UTF-8");
        }
        return userResult(u, "修改成功");
    }

    private static String registerImei(Map<String, String> p) {
        String imei = p.get("imei");
        for (User u : users.values()) {
            // The app checks the plain IMEI; users hold it encrypted, as the app binds it.
            if (imei != null && SecurityUtils.encrypt(imei).equals(u.enimei)) {
                return fail("该设备已绑定其他账号");
            }
        }
        return imei == null ? fail("设备号为空") : ok(null, "设备可以绑定");
    }

    private static String changeImei(Map<String, String> p) {
        User u = byId(p);
        if (u == null) {
            return fail("用户不存在");
        }
        if (u.endTime == null || u.endTime < System.currentTimeMillis()) {
            return fail("仅会员可以更换绑定设备");
        }
        if (u.bingCount <= 0) {
            return fail("绑定次数已用完");
        }
        u.enimei = p.get("imei");
        u.bingCount--;
        return ok(null, "绑定成功");
    }

    private static String remaining(Map<String, String> p) {
        User u = byId(p);
        return u == null ? fail("用户不存在")
                : ok(new BigDecimal(u.accountBalance).movePointLeft(2).setScale(2).toPlainString(), null);
    }

    private static String productList(Map<String, String> p) {
        JSONArray list = new JSONArray();
        for (Object o : products) {
            if (String.valueOf(((JSONObject) o).get("type")).equals(p.get("type"))) {
                list.add(o);
            }
        }
        return ok(list.toJSONString(), null);
    }

    /** Creates an unpaid order; the answer is what the payment app would be handed. */
    private static String generateOrder(Map<String, String> p, boolean alipay) {
        User u = byId(p);
        JSONObject product = null;
        for (Object o : products) {
            if (String.valueOf(((JSONObject) o).get("productId")).equals(p.get("productId"))) {
                product = (JSONObject) o;
            }
        }
        if (u == null || product == null) {
            return fail(u == null ? "用户不存在" : "商品不存在");
        }
        String tradeId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + (orders.size() + 1000);
        JSONObject order = new JSONObject(new LinkedHashMap<String, Object>());
        order.put("tradeId", tradeId);
        order.put("userId", u.userId);
        order.put("productId", product.get("productId"));
        order.put("subject", product.get("subject"));
        order.put("amount", p.containsKey("amount") ? new BigDecimal(p.get("amount")) : product.get("amount"));
        order.put("type", alipay ? 0 : 1);
        order.put("imei", p.get("imei"));
        order.put("paid", false);
        orders.add(order);
        if (alipay) {
            // Unlike the order string of Alipay's app payment, this string carries no sign field
            // and sets out_trade_no and total_amount at the top level rather than inside
            // biz_content. The PayTask stub never reads it.
            return ok("app_id=stand-in&method=alipay.trade.app.pay&out_trade_no=" + tradeId
                    + "&total_amount=" + order.get("amount") + "&subject=" + product.get("subject"), null);
        }
        JSONObject rep = new JSONObject(new LinkedHashMap<String, Object>());
        rep.put("partnerid", "stand-in");
        rep.put("prepayid", "wx" + tradeId);
        rep.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        rep.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        // WeChat's app-pay request also has appid and package fields, and its sign covers every
        // field with the merchant key. This reply has neither field and signs only prepayid,
        // through the app's own SignUtils.
        rep.put("sign", SignUtils.sign(Collections.<String, String>singletonMap("prepayid", "wx" + tradeId)));
        return ok(rep.toJSONString(), null);
    }

    private static String tradeList(Map<String, String> p) {
        JSONArray list = new JSONArray();
        for (JSONObject o : orders) {
            if (String.valueOf(o.get("userId")).equals(p.get("userId"))) {
                list.add(o);
            }
        }
        return ok(list.toJSONString(), null);
    }

    private static String bbsTitles() {
        JSONArray list = new JSONArray();
        for (Object o : posts) {
            // A copy: JSONObject(Map) shares the map, and the removals below would strip the post.
            JSONObject t = new JSONObject(new LinkedHashMap<String, Object>((JSONObject) o));
            t.remove("content");
            t.remove("page");
            list.add(t);
        }
        return ok(list.toJSONString(), null);
    }

    /** A post's text, or for a web post the address of its page on this server. */
    private static String bbsPost(Map<String, String> p, HttpExchange ex) {
        JSONObject post = findPost(p);
        if (post == null) {
            return fail("帖子不存在");
        }
        if (post.containsKey("page")) {
            String host = ex.getRequestHeaders().getFirst("Host");
            return ok("http://" + host + "/app/rest/v1.0/service/bbs/page.do?fid=" + post.get("fid")
                    + "&tid=" + post.get("tid"), post.getString("subject"));
        }
        return ok(post.getString("content"), post.getString("subject"));
    }

    private static String postPage(Map<String, String> p) {
        JSONObject post = findPost(p);
        return post == null ? null : post.getString("page");
    }

    private static JSONObject findPost(Map<String, String> p) {
        for (Object o : posts) {
            JSONObject post = (JSONObject) o;
            if (String.valueOf(post.get("fid")).equals(p.get("fid"))
                    && String.valueOf(post.get("tid")).equals(p.get("tid"))) {
                return post;
            }
        }
        return null;
    }

    private static String postSetting(Map<String, String> p) {
        if (byId(p) == null || p.get("content") == null) {
            return fail("备份失败");
        }
        JSONObject backup = new JSONObject();
        backup.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        backup.put("content", p.get("content"));
        settings.put(Integer.valueOf(p.get("userId")), backup);
        return ok(null, "备份成功");
    }

    private static String getSetting(Map<String, String> p) {
        JSONObject backup = p.get("userId") == null ? null : settings.get(Integer.valueOf(p.get("userId")));
        return backup == null ? fail("未备份") : ok(backup.toJSONString(), null);
    }

    /** Translator stand-in: a marked echo, [zh] for a Latin query (type 1), [en] otherwise. */
    private static String translate(Map<String, String> p) throws Exception {
        String query = p.get("query");
        if (query == null) {
            return fail("翻译内容为空");
        }
        boolean latin = "1".equals(p.get("type"));
        // A query of type 2 comes URL-encoded by the app, before signing.
        return ok((latin ? "[zh] " : "[en] ") + (latin ? query : URLDecoder.decode(query, "UTF-8")), null);
    }

    /** SMS gateway stand-in: keeps the message in the outbox. */
    private static String sendSms(HttpExchange ex, Map<String, String> p) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the APPCODE prefix is checked, and any code after it is accepted, where the real
        // gateway would refuse a code it does not know.
        if (auth == null || !auth.startsWith("APPCODE ") || p.get("mobile") == null) {
            return "{\"status\":\"参数错误\"}";
        }
        outbox.add(new Sms(p.get("mobile"), p.get("tNum"), p.get("content")));
        return "{\"status\":\"提交成功\"}";
    }

    private static User byId(Map<String, String> p) {
        for (User u : users.values()) {
            if (String.valueOf(u.userId).equals(p.get("userId"))) {
                return u;
            }
        }
        return null;
    }

    private static String userResult(User u, String str) {
        JSONObject o = new JSONObject(new LinkedHashMap<String, Object>());
        o.put("userId", u.userId);
        o.put("phone", u.phone);
        o.put("enpassword", SecurityUtils.encrypt(u.passwordMd5));
        o.put("nickName", u.nickName);
        o.put("qq", u.qq);
        o.put("endTime", u.endTime);
        o.put("enimei", u.enimei);
        o.put("model", u.model);
        o.put("bingCount", u.bingCount);
        o.put("accountBalance", u.accountBalance);
        return ok(o.toJSONString(), str);
    }

    private static String ok(String result, String str) {
        return envelope(true, result, str);
    }

    private static String fail(String str) {
        return envelope(false, null, str);
    }

    private static String envelope(boolean code, String result, String str) {
        JSONObject o = new JSONObject(new LinkedHashMap<String, Object>());
        o.put("code", code);
        o.put("result", result);
        o.put("str", str);
        return o.toJSONString();
    }

    static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
