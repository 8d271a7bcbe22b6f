/*
 * Stand-in shop server for the app's tests and for running the app on this machine.
 * It serves, on 127.0.0.1:8086, every endpoint the app calls (see ScaleOkHttpUtils and the
 * SERVER_IP + "..." literals), keeping all data in memory. Replies are
 * {"codeId", "message", "dataObject"} with codeId 1 = success; POST payloads arrive in the form
 * field "json", signed by ScaleOkHttpUtils.getSignNoUrlDecode. Replies that the app decrypts with
 * RsaUtils are encrypted with the private key in stubs/server/server_private_key.txt.
 *
 * In-process: ShopServer.start() / ShopServer.stop() / ShopServer.reset(); the public static
 * stores can be read and seeded by tests. Alone: java stubserver.ShopServer
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class ShopServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8086;
    public static final String BASE_URL = "http://" + HOST + ":" + PORT + "/";

    // ------------------------------------------------------------------ data

    public static class Shop {
        public int sellerId;
        public String phone;
        public String password;          // as sent by the app (ScaleUtil.getMd5Password)
        public String name;
        public int gender;
        public int status;               // 0 open, 1 closed (unRegist)
        public String shopName;
        public String shopAddress;
        public String shopTelephoneNo;
        public String avatar;
        public int defaultPlatformId;
        public int failedLogins;         // wrong passwords in a row; at MAX_FAILED_LOGINS a reset is needed
    }

    public static class Employee {
        public int employeeId;
        public int sellerId;
        public String username;
        public String password;
        public String nickname;
        public String avatar;
        public int gender;
        public int failedLogins;
    }

    public static class Session {
        public String token;
        public String key;
        public int sellerId;
        public int employeeId;           // 0 = shop owner
        public long lastRefresh;         // seconds; the session ends TOKEN_LIFETIME after it
        public int refreshes;            // refreshToken calls
    }

    public static class Guest {
        public int id;
        public int sellerId;
        public String name;
        public String phoneNumber;
        public String address;
        public String comment;
    }

    public static class Scale {
        public int id;
        public int sellerId;
        public String scaleMac;
        public String scaleName;         // plain or {"nike_name","def_name","info"}
        public String secretId;
        public String scaleType;
        public String manufacturer;      // last goods-sync time, seconds
    }

    public static class Good {
        public int goodsId;
        public int sellerId;
        public int orderNo;              // PLU
        public String goodsName;
        public int pricingType;
        public long costPrice;           // price, fen
        public long cost;                // cost price, fen
        public int isShortcut = 1;
        public int shortcutIndex;
        public String goodsUrl;
        public String barCode;
        public String shelfLife;
        public String comments;
        public long updateTime;          // seconds
    }

    public static class Order {
        public int sellerId;
        public int employeeId;
        public String orderNo;
        public String orderName;
        public long orderFee;            // fen
        public long orderDiscountPrice;  // fen, collected
        public long preferentialPrice;
        public int discount;
        public int fromPlatform;         // 0 cash, 1 WeChat, 2 Alipay
        public int guestId;
        public int orderStatus;          // 2 paid, 3 credit, 0 refund
        public int orderType;            // 1 sale, 3 refund
        public String secretId;
        public long updateTime;          // seconds
        public long payTime;             // seconds, when a credit order was settled
        public long profit;              // fen
        public JSONArray orderDetails = new JSONArray();
    }

    public static class Feedback {
        public int sellerId;
        public int employeeId;
        public String responseType;
        public String responseAddress;
        public String content;
        public long time;
    }

    public static class Merchant {
        public int sellerId;
        public int priorPayPlatformId;   // 4 LeShua, 5 Changsha Bank
        public String merchantId;
        public String merchantShortName;
        public String paymentDeviceId;
        public double longitude;
        public double latitude;
        public String bankCardNo;
        public String bankName;
        public String idCardNo;
        public String holder;
        public String remark;
        public String reserve;
        public String unionpayCode;      // LeShua: bank branch code and name from the app's bank table
        public String branchName;
        public int havePaper;            // LeShua: 1 with a business licence
        public String idCardFrontImg, idCardBackImg, bankCardImg, licenseImg;   // LeShua: uploaded photos
        public int check;                // 0 reviewing, 1/3 approved, 2 rejected
        public int isEditable;           // LeShua (0, 1): passed here, LeShua's own audit pending; remark = its no-pass reason
    }

    public static class AppVersion {
        public String versionName;
        public String downloadServer;
        public String apkFile;
    }

    public static final Map<Integer, Shop> shops = new LinkedHashMap<>();
    public static final Map<Integer, Employee> employees = new LinkedHashMap<>();
    public static final Map<String, Session> sessions = new LinkedHashMap<>();
    public static final Map<Integer, Guest> guests = new LinkedHashMap<>();
    public static final Map<Integer, Scale> scales = new LinkedHashMap<>();
    public static final Map<Integer, Good> goods = new LinkedHashMap<>();
    public static final List<Order> orders = new ArrayList<>();
    public static final List<Feedback> feedbacks = new ArrayList<>();
    public static final List<Merchant> merchants = new ArrayList<>();
    /** phone -> SMS code sent for registering */
    public static final Map<String, String> smsCodes = new HashMap<>();
    /** token -> ticket issued by verifyOldLoginPassword */
    public static final Map<String, String> passwordTickets = new HashMap<>();
    /** scale secretId -> secret key of that scale */
    public static final Map<String, String> scaleSecretKeys = new HashMap<>();
    /** path under the server root (e.g. "images/10001/a.jpg") -> content */
    public static final Map<String, byte[]> files = new HashMap<>();
    public static final AppVersion appVersion = new AppVersion();

    private static int nextSellerId;
    private static int nextEmployeeId;
    private static int nextGuestId;
    private static int nextScaleId;
    private static int nextGoodsId;
    private static int nextFileId;

    /** A token not refreshed for this long (seconds) is no longer valid; the app refreshes every 10 minutes. */
    public static final long TOKEN_LIFETIME = 30 * 60;
    /** Wrong passwords in a row after which login answers codeId 10 until the password is reset. */
    public static final int MAX_FAILED_LOGINS = 5;

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer server;
    private static ExecutorService executor;
    private static PrivateKey privateKey;

    static {
        reset();
    }

    // ------------------------------------------------------------------ life cycle

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("[ShopServer] listening on " + BASE_URL);
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        server.createContext("/", ShopServer::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** Empties every store. */
    public static void reset() {
        synchronized (LOCK) {
            shops.clear();
            employees.clear();
            sessions.clear();
            guests.clear();
            scales.clear();
            goods.clear();
            orders.clear();
            feedbacks.clear();
            merchants.clear();
            smsCodes.clear();
            passwordTickets.clear();
            scaleSecretKeys.clear();
            files.clear();
            nextSellerId = 10001;
            nextEmployeeId = 1;
            nextGuestId = 1;
            nextScaleId = 1;
            nextGoodsId = 1;
            nextFileId = 1;
            appVersion.versionName = "1.0";
            appVersion.downloadServer = BASE_URL + "apk/";
            appVersion.apkFile = "com_wireless_scale.apk";
            // the product manuals that the help screen (InformationActivity) opens under IMAGE_PATH
            for (String manual : new String[]{"RC-A01P", "RC-T01P", "wuxian"}) {
                files.put("images/rochi_pdf/" + manual + ".pdf", manualPdf(manual));
            }
        }
    }

    /** The pictures of the app's default-goods library (def_N.ext asks for icon_head_defN.png). */
    private static final Pattern DEF_GOOD_PICTURE = Pattern.compile("images/def_goods/icon_head_def(\\d+)\\.png");

    /** Picture N of the default-goods library: a plain placeholder, one solid disc in a colour of its own. */
    static byte[] defGoodPicture(int n) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.getHSBColor(n * 0.618034f % 1, 0.6f, 0.85f));
        g.fillOval(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A one-page PDF whose page shows the title. */
    static byte[] manualPdf(String title) {
        String text = "BT /F1 24 Tf 72 760 Td (" + title + " manual) Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\n")
                .append("startxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // ------------------------------------------------------------------ HTTP

    private static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static class ApiException extends Exception {
        final int codeId;
        final Object data;

        ApiException(String message) {
            this(0, message, null);
        }

        ApiException(int codeId, String message, Object data) {
            super(message);
            this.codeId = codeId;
            this.data = data;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            reply = route(path, params);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private static Reply route(String path, Map<String, String> params) {
        if (path.startsWith("images/") || path.startsWith("apk/")) {
            byte[] content;
            synchronized (LOCK) {
                content = files.get(path);
            }
            Matcher defGood = DEF_GOOD_PICTURE.matcher(path);
            if (content == null && defGood.matches()) {
                content = defGoodPicture(Integer.parseInt(defGood.group(1)));
            }
            if (content == null) {
                return new Reply(404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
            return new Reply(200, contentType(path), content);
        }
        if (path.equals("appService/checkVersion")) {
            JSONObject result = new JSONObject(true);
            synchronized (LOCK) {
                result.put("versionName", appVersion.versionName);
                result.put("downloadServer", appVersion.downloadServer);
                result.put("apkFile", appVersion.apkFile);
            }
            JSONObject root = new JSONObject();
            root.put("RESULT", result);
            return json(root);
        }
        JSONObject out = new JSONObject(true);
        try {
            Object data;
            synchronized (LOCK) {
                data = api(path, params);
            }
            out.put("codeId", 1);
            out.put("message", "成功");
            if (data instanceof PageResult) {
                out.put("page", ((PageResult) data).page);
                data = ((PageResult) data).dataObject;
            }
            if (data != null) {
                out.put("dataObject", data);
            }
        } catch (NotFound e) {
            out.put("codeId", 0);
            out.put("message", "接口不存在：" + path);
            return new Reply(404, "application/json; charset=UTF-8", out.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (ApiException e) {
            out.put("codeId", e.codeId);
            out.put("message", e.getMessage());
            if (e.data != null) {
                out.put("dataObject", e.data);
            }
        }
        return json(out);
    }

    private static class NotFound extends RuntimeException {
    }

    /** Paged reply: goods sync also reads the page number at the top level. */
    private static class PageResult {
        final int page;
        final JSONObject dataObject;

        PageResult(int page, JSONObject dataObject) {
            this.page = page;
            this.dataObject = dataObject;
        }
    }

    private static Object api(String path, Map<String, String> p) throws ApiException {
        switch (path) {
            // ---------------------------------------------------------- account
            case "shopService/sendRegisterCode":
                return sendRegisterCode(p.get("phone"));
            case "shopService/register":
                return register(p.get("phone"), p.get("password"), p.get("verifyCode"));
            case "shopService/login":
                return login(p.get("phone"), p.get("password"));
            case "shopService/employeeLogin":
                return employeeLogin(p.get("bossPhone"), p.get("username"), p.get("password"));
            case "shopService/verifyOldLoginPassword":
                return verifyOldLoginPassword(owner(p), p.get("password"));
            case "shopService/changeLoginPassword":
                return changeLoginPassword(owner(p), p.get("password"), p.get("ticket"));
            case "shopService/findPassword":
                return findPassword(p.get("json"));
            case "shopService/refreshToken":
                Session refreshed = session(p);
                refreshed.lastRefresh = now();
                refreshed.refreshes++;
                return null;
            case "shopService/getSellerInfo":
                return sellerInfo(session(p));
            case "shopService/updateSeller":
                return updateSeller(signed(p));
            case "shopService/submitFeedback":
                return submitFeedback(signed(p));
            case "tool/uploadImage":
                return uploadImage(signed(p));
            // ---------------------------------------------------------- employees
            case "shopService/listEmployees":
                return listEmployees(session(p));
            case "shopService/deleteEmployee":
                return deleteEmployees(owner(p), p.get("employeeIds"));
            case "shopService/addEmployee":
                return addEmployee(signed(p));
            case "shopService/updateEmployee":
                return updateEmployee(signed(p));
            case "shopService/changeEmployeePassword":
                return changeEmployeePassword(signed(p));
            // ---------------------------------------------------------- customers
            case "shopService/listGuests":
                return listGuests(session(p), intParam(p, "page", 1), intParam(p, "pageSize", 20));
            case "shopService/getGuest":
                return guestJson(guest(session(p), intParam(p, "guestId", 0)));
            case "shopService/deleteGuest":
                guests.remove(guest(session(p), intParam(p, "guestId", 0)).id);
                return null;
            case "shopService/addDaltaliaGuest":
                return saveGuest(signed(p), false);
            case "shopService/updateDaltaliaGuest":
                return saveGuest(signed(p), true);
            // ---------------------------------------------------------- scales
            case "scaleService/listScales":
                return listScales(session(p));
            case "scaleService/getScaleSecretKey":
                return scaleSecretKey(session(p), p.get("secretId"));
            case "scaleService/unbindScale":
                scales.remove(scale(session(p).sellerId, p.get("scaleMac")).id);
                return null;
            case "scaleService/bindAScale":
                return bindScale(signed(p));
            case "scaleService/updateScale":
                return updateScale(signed(p));
            // ---------------------------------------------------------- goods
            case "goodsService/listGoods":
                return listGoods(session(p), intParam(p, "page", 1), intParam(p, "pageSize", 30));
            case "goodsService/deleteAllGoods":
                return deleteGoods(session(p), null);
            case "goodsService/deleteGoods":
                return deleteGoods(session(p), p.get("goodsIds"));
            case "goodsService/saveGoods":
                return saveGood(signed(p));
            // ---------------------------------------------------------- orders
            case "orderService/uploadOrders":
            case "orderService/uploadManualAccount":
                return uploadOrders(signed(p));
            case "orderService/updateProfit":
                return updateProfit(signed(p));
            case "orderService/payCreditOrders":
                return payCreditOrders(signed(p));
            case "orderService/onlineRefund":
                return onlineRefund(session(p), p.get("orderNo"), longParam(p, "money", 0));
            case "orderService/salesSum":
                return salesSum(select(session(p), p, false));
            case "orderService/employeeSalesSum":
                return salesSum(select(session(p), p, true));
            case "orderService/salesByGoods":
                return salesByGoods(select(session(p), p, false));
            case "orderService/employeeSalesByGoods":
                return salesByGoods(select(session(p), p, true));
            case "orderService/listOrders":
                return listOrders(select(session(p), p, false), p);
            case "orderService/listEmployeeOrders":
                return listOrders(select(session(p), p, true), p);
            case "orderService/salesByEmployee":
                return salesByEmployee(session(p), select(session(p), p, false));
            case "orderService/salesByDay":
                return salesByPeriod(session(p), p, false, false);
            case "orderService/employeeSalesByDay":
                return salesByPeriod(session(p), p, true, false);
            case "orderService/salesByMonth":
                return salesByPeriod(session(p), p, false, true);
            case "orderService/employeeSalesByMonth":
                return salesByPeriod(session(p), p, true, true);
            case "orderService/guestRanking":
                return guestRanking(session(p), p);
            case "orderService/listGuestOrders":
                return listGuestOrders(session(p), p);
            // ---------------------------------------------------------- collection merchants
            case "channelService/listPlatforms":
                return listPlatforms(session(p));
            case "channelService/getMchntInfo":
                return merchantInfo(session(p), intParam(p, "priorPayPlatformId", 0));
            case "channelService/getLeShuaStatus":
                return leShuaStatus(session(p));
            case "channelService/registerMchnt":
                return saveMerchant(signed(p), false);
            case "channelService/updateMchntInfo":
                return saveMerchant(signed(p), true);
            default:
                throw new NotFound();
        }
    }

    // ------------------------------------------------------------------ auth and signing

    /** Payload and session of a signed POST. */
    private static class Signed {
        final JSONObject json;
        final Session session;

        Signed(JSONObject json, Session session) {
            this.json = json;
            this.session = session;
        }
    }

    private static final Pattern SIGN_TAIL = Pattern.compile("^(.*?),?\"sign\":\"([0-9a-f]{32})\"}\\s*$", Pattern.DOTALL);

    /**
     * Checks the signature added by ScaleOkHttpUtils.getSignNoUrlDecode:
     * sign = MD5(json without the sign field + login key of the token's session).
     */
    private static Signed signed(Map<String, String> p) throws ApiException {
        String[] parts = splitSign(p.get("json"));
        JSONObject json = parseJson(parts[0]);
        Session session = sessionOf(json.getString("token"));
        if (!md5Hex(parts[0] + session.key).equals(parts[1])) {
            throw new ApiException("签名错误");
        }
        return new Signed(json, session);
    }

    /**
     * Payload of a signed POST made before login: the app signs with the login key it still holds,
     * or with none ("") after a logout.
     */
    private static JSONObject signedWithoutLogin(String raw) throws ApiException {
        String[] parts = splitSign(raw);
        boolean valid = md5Hex(parts[0]).equals(parts[1]);
        for (Session session : sessions.values()) {
            valid |= md5Hex(parts[0] + session.key).equals(parts[1]);
        }
        if (!valid) {
            throw new ApiException("签名错误");
        }
        return parseJson(parts[0]);
    }

    /** {json without the sign field, sign} */
    private static String[] splitSign(String raw) throws ApiException {
        if (raw == null) {
            throw new ApiException("缺少参数json");
        }
        Matcher m = SIGN_TAIL.matcher(raw.trim());
        if (!m.matches()) {
            throw new ApiException("缺少签名");
        }
        return new String[]{m.group(1) + "}", m.group(2)};
    }

    private static JSONObject parseJson(String body) throws ApiException {
        try {
            return JSON.parseObject(body);
        } catch (Exception e) {
            throw new ApiException("参数格式错误");
        }
    }

    private static Session sessionOf(String token) throws ApiException {
        Session session = token == null ? null : sessions.get(token);
        if (session != null && now() - session.lastRefresh > TOKEN_LIFETIME) {
            sessions.remove(token);
            session = null;
        }
        if (session == null) {
            throw new ApiException("登录已失效，请重新登录");
        }
        return session;
    }

    private static Session session(Map<String, String> p) throws ApiException {
        return sessionOf(p.get("token"));
    }

    private static Session owner(Map<String, String> p) throws ApiException {
        return requireOwner(session(p));
    }

    private static Session requireOwner(Session session) throws ApiException {
        if (session.employeeId != 0) {
            throw new ApiException("员工无权限进行此操作");
        }
        return session;
    }

    private static Session newSession(int sellerId, int employeeId) {
        Session session = new Session();
        session.token = randomHex(32);
        session.key = randomHex(96);
        session.sellerId = sellerId;
        session.employeeId = employeeId;
        session.lastRefresh = now();
        sessions.put(session.token, session);
        return session;
    }

    private static String loginReply(Session session) throws ApiException {
        JSONObject json = new JSONObject(true);
        json.put("token", session.token);
        json.put("key", session.key);
        json.put("sellerId", session.sellerId);
        return encrypt(json.toJSONString());
    }

    // ------------------------------------------------------------------ account

    private static Shop shopByPhone(String phone) {
        for (Shop shop : shops.values()) {
            if (shop.status == 0 && shop.phone.equals(phone)) {
                return shop;
            }
        }
        return null;
    }

    /**
     * The SMS code for registering and for resetting a forgotten password (the app asks for both
     * alike): kept for that phone and printed on the console in place of the SMS.
     */
    private static Object sendRegisterCode(String phone) throws ApiException {
        if (phone == null || !phone.matches("1[3-9]\\d{9}")) {
            throw new ApiException("手机号格式错误");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("[ShopServer] 短信验证码 phone=" + phone + " code=" + code);
        return null;
    }

    /** Sets a new owner password with the SMS code sent to the shop's phone; ends a lock-out. */
    private static Object findPassword(String raw) throws ApiException {
        JSONObject json = signedWithoutLogin(raw);
        String phone = json.getString("phone");
        String password = json.getString("password");
        Shop shop = phone == null ? null : shopByPhone(phone);
        if (shop == null) {
            throw new ApiException("该手机号未注册");
        }
        String code = json.getString("verifyCode");
        if (code == null || !code.equals(smsCodes.get(phone))) {
            throw new ApiException("验证码错误");
        }
        if (password == null || password.isEmpty()) {
            throw new ApiException("新密码不能为空");
        }
        smsCodes.remove(phone);
        shop.password = password;
        shop.failedLogins = 0;
        return null;
    }

    private static Object register(String phone, String password, String verifyCode) throws ApiException {
        if (phone == null || password == null || verifyCode == null) {
            throw new ApiException("参数不完整");
        }
        if (shopByPhone(phone) != null) {
            throw new ApiException("该手机号已注册");
        }
        if (!verifyCode.equals(smsCodes.get(phone))) {
            throw new ApiException("验证码错误");
        }
        smsCodes.remove(phone);
        Shop shop = new Shop();
        shop.sellerId = nextSellerId++;
        shop.phone = phone;
        shop.password = password;
        shops.put(shop.sellerId, shop);
        JSONObject data = new JSONObject();
        data.put("sellerId", shop.sellerId);
        return data;
    }

    private static Object login(String phone, String password) throws ApiException {
        Shop shop = phone == null ? null : shopByPhone(phone);
        if (shop == null) {
            throw new ApiException("该手机号未注册");
        }
        if (shop.failedLogins >= MAX_FAILED_LOGINS) {
            throw locked();
        }
        if (!shop.password.equals(password)) {
            shop.failedLogins++;
            throw new ApiException("手机号与密码不匹配");
        }
        shop.failedLogins = 0;
        return loginReply(newSession(shop.sellerId, 0));
    }

    private static Object employeeLogin(String bossPhone, String username, String password) throws ApiException {
        Shop shop = bossPhone == null ? null : shopByPhone(bossPhone);
        if (shop == null) {
            throw new ApiException("店铺不存在");
        }
        for (Employee employee : employees.values()) {
            if (employee.sellerId == shop.sellerId && employee.username.equals(username)) {
                if (employee.failedLogins >= MAX_FAILED_LOGINS) {
                    throw locked();
                }
                if (!employee.password.equals(password)) {
                    employee.failedLogins++;
                    break;
                }
                employee.failedLogins = 0;
                return loginReply(newSession(shop.sellerId, employee.employeeId));
            }
        }
        throw new ApiException("账号与密码不匹配");
    }

    /** After MAX_FAILED_LOGINS wrong passwords in a row: codeId 10, the app asks for a password reset. */
    private static ApiException locked() {
        return new ApiException(10, "密码错误次数过多，请重置密码", null);
    }

    private static Object verifyOldLoginPassword(Session session, String password) throws ApiException {
        if (!shops.get(session.sellerId).password.equals(password)) {
            throw new ApiException("原密码错误");
        }
        String ticket = randomHex(32);
        passwordTickets.put(session.token, ticket);
        return encrypt(ticket);
    }

    private static Object changeLoginPassword(Session session, String password, String ticket) throws ApiException {
        if (ticket == null || !ticket.equals(passwordTickets.remove(session.token))) {
            throw new ApiException("验证已失效，请重新输入原密码");
        }
        if (password == null || password.isEmpty()) {
            throw new ApiException("新密码不能为空");
        }
        shops.get(session.sellerId).password = password;
        return null;
    }

    private static Object sellerInfo(Session session) {
        Shop shop = shops.get(session.sellerId);
        JSONObject data = new JSONObject(true);
        data.put("sellerId", shop.sellerId);
        data.put("phone", shop.phone);
        data.put("name", shop.name);
        data.put("gender", shop.gender);
        data.put("shopName", shop.shopName);
        data.put("shopAddress", shop.shopAddress);
        data.put("shopTelephoneNo", shop.shopTelephoneNo);
        data.put("avatar", shop.avatar);
        data.put("defaultPlatformId", shop.defaultPlatformId);
        Employee employee = employees.get(session.employeeId);
        if (employee != null) {
            data.put("employee", employeeJson(employee));
        }
        return data;
    }

    private static Object updateSeller(Signed s) throws ApiException {
        requireOwner(s.session);
        Shop shop = shops.get(s.session.sellerId);
        JSONObject j = s.json;
        if (j.containsKey("name")) shop.name = j.getString("name");
        if (j.containsKey("gender")) shop.gender = j.getIntValue("gender");
        if (j.containsKey("shopName")) shop.shopName = j.getString("shopName");
        if (j.containsKey("shopAddress")) shop.shopAddress = j.getString("shopAddress");
        if (j.containsKey("shopTelephoneNo")) shop.shopTelephoneNo = j.getString("shopTelephoneNo");
        if (j.containsKey("avatar")) shop.avatar = j.getString("avatar");
        if (j.containsKey("defaultPlatformId")) shop.defaultPlatformId = j.getIntValue("defaultPlatformId");
        if (j.getIntValue("status") == 1) {
            for (Scale scale : scales.values()) {
                if (scale.sellerId == shop.sellerId) {
                    throw new ApiException("店铺还绑定有设备，请先解绑全部设备");
                }
            }
        }
        if (j.containsKey("status")) {
            shop.status = j.getIntValue("status");
            if (shop.status == 1) {
                // a closed shop can no longer log in: end its sessions
                sessions.values().removeIf(x -> x.sellerId == shop.sellerId);
            }
        }
        return null;
    }

    private static Object submitFeedback(Signed s) throws ApiException {
        String content = s.json.getString("content");
        if (content == null || content.isEmpty()) {
            throw new ApiException("内容不能为空");
        }
        Feedback feedback = new Feedback();
        feedback.sellerId = s.session.sellerId;
        feedback.employeeId = s.session.employeeId;
        feedback.responseType = s.json.getString("responseType");
        feedback.responseAddress = s.json.getString("responseAddress");
        feedback.content = content;
        feedback.time = now();
        feedbacks.add(feedback);
        return null;
    }

    /** Stores the image under images/<sellerId>/ and returns its file name. */
    private static Object uploadImage(Signed s) throws ApiException {
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(s.json.getString("image"));
        } catch (Exception e) {
            throw new ApiException("图片数据错误");
        }
        if (image.length == 0) {
            throw new ApiException("图片数据错误");
        }
        String name = "img_" + now() + "_" + (nextFileId++) + ".jpg";
        files.put("images/" + s.session.sellerId + "/" + name, image);
        return name;
    }

    // ------------------------------------------------------------------ employees

    private static JSONObject employeeJson(Employee e) {
        JSONObject json = new JSONObject(true);
        json.put("employeeId", e.employeeId);
        json.put("sellerId", e.sellerId);
        json.put("username", e.username);
        json.put("nickname", e.nickname);
        json.put("avatar", e.avatar);
        json.put("gender", e.gender);
        return json;
    }

    private static Object listEmployees(Session session) throws ApiException {
        JSONArray array = new JSONArray();
        for (Employee e : employees.values()) {
            if (e.sellerId == session.sellerId) {
                array.add(employeeJson(e));
            }
        }
        return encrypt(array.toJSONString());
    }

    private static Employee employee(Session session, int employeeId) throws ApiException {
        Employee e = employees.get(employeeId);
        if (e == null || e.sellerId != session.sellerId) {
            throw new ApiException("员工不存在");
        }
        return e;
    }

    private static Object deleteEmployees(Session session, String ids) throws ApiException {
        if (ids == null || ids.isEmpty()) {
            throw new ApiException("请选择员工");
        }
        List<Employee> list = new ArrayList<>();
        for (String id : ids.split(",")) {
            list.add(employee(session, parseInt(id.trim())));
        }
        for (Employee e : list) {
            employees.remove(e.employeeId);
            sessions.values().removeIf(x -> x.employeeId == e.employeeId);
        }
        return null;
    }

    private static void checkUsername(int sellerId, String username, int selfId) throws ApiException {
        if (username == null || username.isEmpty()) {
            throw new ApiException("账号不能为空");
        }
        for (Employee e : employees.values()) {
            if (e.sellerId == sellerId && e.employeeId != selfId && e.username.equals(username)) {
                throw new ApiException("该账号已存在");
            }
        }
    }

    private static Object addEmployee(Signed s) throws ApiException {
        requireOwner(s.session);
        String username = s.json.getString("username");
        checkUsername(s.session.sellerId, username, 0);
        String password = s.json.getString("password");
        if (password == null || password.isEmpty()) {
            throw new ApiException("密码不能为空");
        }
        Employee e = new Employee();
        e.employeeId = nextEmployeeId++;
        e.sellerId = s.session.sellerId;
        e.username = username;
        e.password = password;
        e.nickname = s.json.getString("nickname");
        e.gender = s.json.getIntValue("gender");
        employees.put(e.employeeId, e);
        JSONObject data = new JSONObject();
        data.put("employeeId", e.employeeId);
        return data;
    }

    /** The owner edits any employee; an employee edits only himself. */
    private static Object updateEmployee(Signed s) throws ApiException {
        Employee e = employee(s.session, s.json.getIntValue("employeeId"));
        if (s.session.employeeId != 0 && s.session.employeeId != e.employeeId) {
            throw new ApiException("员工无权限进行此操作");
        }
        if (s.json.containsKey("username")) {
            checkUsername(e.sellerId, s.json.getString("username"), e.employeeId);
            e.username = s.json.getString("username");
        }
        if (s.json.containsKey("nickname")) e.nickname = s.json.getString("nickname");
        if (s.json.containsKey("avatar")) e.avatar = s.json.getString("avatar");
        if (s.json.containsKey("gender")) e.gender = s.json.getIntValue("gender");
        return null;
    }

    /** With old and new password: the employee changes it; with the new one alone: the owner resets it. */
    private static Object changeEmployeePassword(Signed s) throws ApiException {
        Employee e = employee(s.session, s.json.getIntValue("employeeId"));
        String oldPassword = s.json.getString("password");
        String newPassword = s.json.getString("newPassword");
        if (oldPassword != null && newPassword != null) {
            if (s.session.employeeId != e.employeeId) {
                throw new ApiException("只能修改自己的密码");
            }
            if (!e.password.equals(oldPassword)) {
                throw new ApiException("原密码错误");
            }
            e.password = newPassword;
            return null;
        }
        if (newPassword == null) {
            throw new ApiException("参数不完整");
        }
        requireOwner(s.session);
        e.password = newPassword;
        e.failedLogins = 0;
        return null;
    }

    // ------------------------------------------------------------------ customers

    private static JSONObject guestJson(Guest g) {
        JSONObject json = new JSONObject(true);
        json.put("id", g.id);
        json.put("name", g.name);
        json.put("phoneNumber", g.phoneNumber);
        json.put("address", g.address);
        json.put("comment", g.comment);
        return json;
    }

    private static Guest guest(Session session, int id) throws ApiException {
        Guest g = guests.get(id);
        if (g == null || g.sellerId != session.sellerId) {
            throw new ApiException("客户不存在");
        }
        return g;
    }

    private static Object listGuests(Session session, int page, int pageSize) {
        List<JSONObject> list = new ArrayList<>();
        for (Guest g : guests.values()) {
            if (g.sellerId == session.sellerId) {
                list.add(guestJson(g));
            }
        }
        return page(list, page, pageSize).dataObject;
    }

    private static Object saveGuest(Signed s, boolean update) throws ApiException {
        String name = s.json.getString("name");
        if (name == null || name.isEmpty()) {
            throw new ApiException("客户名称不能为空");
        }
        Guest g;
        if (update) {
            g = guest(s.session, s.json.getIntValue("id"));
        } else {
            g = new Guest();
            g.id = nextGuestId++;
            g.sellerId = s.session.sellerId;
            guests.put(g.id, g);
        }
        g.name = name;
        g.phoneNumber = s.json.containsKey("phoneNumber") ? s.json.getString("phoneNumber") : "";
        g.address = s.json.containsKey("address") ? s.json.getString("address") : "";
        if (s.json.containsKey("comment")) g.comment = s.json.getString("comment");
        JSONObject data = new JSONObject();
        data.put("id", g.id);
        return data;
    }

    // ------------------------------------------------------------------ scales

    private static Scale scale(int sellerId, String mac) throws ApiException {
        for (Scale scale : scales.values()) {
            if (scale.sellerId == sellerId && scale.scaleMac.equals(mac)) {
                return scale;
            }
        }
        throw new ApiException("该秤未绑定");
    }

    private static Object listScales(Session session) {
        JSONArray array = new JSONArray();
        for (Scale scale : scales.values()) {
            if (scale.sellerId == session.sellerId) {
                JSONObject json = new JSONObject(true);
                json.put("id", scale.id);
                json.put("scaleMac", scale.scaleMac);
                json.put("scaleName", scale.scaleName);
                json.put("secretId", scale.secretId);
                json.put("scaleType", scale.scaleType);
                json.put("manufacturer", scale.manufacturer);
                array.add(json);
            }
        }
        return array;
    }

    /** Each scale has one secret key, made when the scale is first asked for. */
    private static Object scaleSecretKey(Session session, String secretId) throws ApiException {
        if (secretId == null || secretId.isEmpty()) {
            throw new ApiException("秤编号不能为空");
        }
        String key = scaleSecretKeys.get(secretId);
        if (key == null) {
            key = randomHex(96);
            scaleSecretKeys.put(secretId, key);
        }
        JSONObject data = new JSONObject();
        data.put("secretKey", key);
        return data;
    }

    private static Object bindScale(Signed s) throws ApiException {
        String mac = s.json.getString("scaleMac");
        if (mac == null || mac.isEmpty()) {
            throw new ApiException("秤地址不能为空");
        }
        for (Scale scale : scales.values()) {
            if (scale.scaleMac.equals(mac)) {
                throw new ApiException("该秤已被绑定");
            }
        }
        Scale scale = new Scale();
        scale.id = nextScaleId++;
        scale.sellerId = s.session.sellerId;
        scale.scaleMac = mac;
        scale.scaleName = s.json.getString("scaleName");
        scale.secretId = s.json.getString("secretId");
        scale.scaleType = s.json.getString("scaleType");
        scale.manufacturer = s.json.containsKey("manufacturer") ? s.json.getString("manufacturer") : "0";
        scales.put(scale.id, scale);
        JSONObject data = new JSONObject();
        data.put("id", scale.id);
        return data;
    }

    private static Object updateScale(Signed s) throws ApiException {
        Scale scale = scale(s.session.sellerId, s.json.getString("scaleMac"));
        if (s.json.containsKey("scaleName")) scale.scaleName = s.json.getString("scaleName");
        if (s.json.containsKey("manufacturer")) scale.manufacturer = s.json.getString("manufacturer");
        return null;
    }

    // ------------------------------------------------------------------ goods

    private static JSONObject goodJson(Good g) {
        JSONObject json = new JSONObject(true);
        json.put("goodsId", g.goodsId);
        json.put("orderNo", g.orderNo);
        json.put("goodsName", g.goodsName);
        json.put("pricingType", g.pricingType);
        json.put("costPrice", g.costPrice);
        json.put("cost", g.cost);
        json.put("isShortcut", g.isShortcut);
        json.put("shortcutIndex", g.shortcutIndex);
        json.put("goodsUrl", g.goodsUrl);
        json.put("barCode", g.barCode);
        json.put("shelfLife", g.shelfLife);
        json.put("comments", g.comments);
        json.put("updateTime", String.valueOf(g.updateTime));
        return json;
    }

    private static Object listGoods(Session session, int page, int pageSize) {
        List<Good> list = new ArrayList<>();
        for (Good g : goods.values()) {
            if (g.sellerId == session.sellerId) {
                list.add(g);
            }
        }
        list.sort(Comparator.comparingInt(g -> g.orderNo));
        List<JSONObject> rows = new ArrayList<>();
        for (Good g : list) {
            rows.add(goodJson(g));
        }
        return page(rows, page, pageSize);
    }

    private static Object deleteGoods(Session session, String ids) {
        if (ids == null) {
            goods.values().removeIf(g -> g.sellerId == session.sellerId);
            return null;
        }
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                Good g = goods.get(parseInt(id.trim()));
                if (g != null && g.sellerId == session.sellerId) {
                    goods.remove(g.goodsId);
                }
            }
        }
        return null;
    }

    /** Adds or updates one good (keyed by goodsId, else by PLU orderNo). */
    private static Object saveGood(Signed s) throws ApiException {
        JSONObject j = s.json;
        Good g = null;
        if (j.containsKey("goodsId")) {
            g = goods.get(j.getIntValue("goodsId"));
            if (g != null && g.sellerId != s.session.sellerId) {
                throw new ApiException("商品不存在");
            }
        }
        if (g == null) {
            for (Good x : goods.values()) {
                if (x.sellerId == s.session.sellerId && x.orderNo == j.getIntValue("orderNo")) {
                    g = x;
                }
            }
        }
        if (g == null) {
            g = new Good();
            g.goodsId = nextGoodsId++;
            g.sellerId = s.session.sellerId;
            goods.put(g.goodsId, g);
        }
        g.orderNo = j.getIntValue("orderNo");
        if (j.containsKey("goodsName")) g.goodsName = j.getString("goodsName");
        if (j.containsKey("pricingType")) g.pricingType = j.getIntValue("pricingType");
        if (j.containsKey("costPrice")) g.costPrice = j.getLongValue("costPrice");
        if (j.containsKey("cost")) g.cost = j.getLongValue("cost");
        if (j.containsKey("isShortCut")) g.isShortcut = j.getIntValue("isShortCut");
        if (j.containsKey("isShortcut")) g.isShortcut = j.getIntValue("isShortcut");
        if (j.containsKey("shortcutIndex")) g.shortcutIndex = j.getIntValue("shortcutIndex");
        if (j.containsKey("goodsUrl")) g.goodsUrl = j.getString("goodsUrl");
        if (j.containsKey("barCode")) g.barCode = j.getString("barCode");
        if (j.containsKey("shelfLife")) g.shelfLife = j.getString("shelfLife");
        if (j.containsKey("comments")) g.comments = j.getString("comments");
        g.updateTime = j.containsKey("updateTime") ? j.getLongValue("updateTime") : now();
        JSONObject data = new JSONObject();
        data.put("goodsId", g.goodsId);
        return data;
    }

    // ------------------------------------------------------------------ orders

    private static Order order(Session session, String orderNo) throws ApiException {
        for (Order o : orders) {
            if (o.sellerId == session.sellerId && o.orderNo.equals(orderNo)) {
                return o;
            }
        }
        throw new ApiException("订单不存在：" + orderNo);
    }

    /** Gross profit: collected money less the cost of the goods sold (cost per kg or per item). */
    private static long computeProfit(Order o) {
        double costs = 0;
        for (int i = 0; i < o.orderDetails.size(); i++) {
            JSONObject d = o.orderDetails.getJSONObject(i);
            long cost = 0;
            for (Good g : goods.values()) {
                if (g.sellerId == o.sellerId && g.orderNo == d.getIntValue("goodsId")) {
                    cost = g.cost;
                }
            }
            double quantity = d.getIntValue("unit") == 5 ? d.getIntValue("count") : d.getIntValue("weight") / 1000.0;
            costs += cost * quantity;
        }
        return o.orderDiscountPrice - Math.round(costs);
    }

    private static Object uploadOrders(Signed s) throws ApiException {
        JSONArray list = s.json.getJSONArray("orderList");
        if (list == null) {
            throw new ApiException("订单列表为空");
        }
        for (int i = 0; i < list.size(); i++) {
            JSONObject j = list.getJSONObject(i);
            String orderNo = j.getString("orderNo");
            if ("delete".equals(j.getString("operateType"))) {
                orders.remove(order(s.session, orderNo));
                continue;
            }
            Order o = new Order();
            o.sellerId = s.session.sellerId;
            o.employeeId = s.session.employeeId;
            o.orderNo = orderNo;
            o.orderName = j.getString("orderName");
            o.orderFee = j.getLongValue("orderFee");
            o.orderDiscountPrice = j.getLongValue("orderDiscountPrice");
            o.preferentialPrice = j.getLongValue("preferentialPrice");
            o.discount = j.getIntValue("discount");
            o.fromPlatform = j.getIntValue("fromPlatform");
            o.guestId = j.getIntValue("guestId");
            o.orderStatus = j.getIntValue("orderStatus");
            o.orderType = j.getIntValue("orderType");
            o.secretId = j.getString("secretId");
            o.updateTime = parseOrderTime(j.getString("updateTime"));
            if (j.getJSONArray("orderDetails") != null) {
                o.orderDetails = j.getJSONArray("orderDetails");
            }
            o.profit = computeProfit(o);
            orders.removeIf(x -> x.sellerId == o.sellerId && x.orderNo.equals(o.orderNo));
            orders.add(o);
        }
        return null;
    }

    private static Object updateProfit(Signed s) throws ApiException {
        Order o = order(s.session, s.json.getString("orderNo"));
        o.orderDetails = s.json.getJSONArray("orderDetails");
        o.orderDiscountPrice = s.json.getLongValue("orderDiscountPrice");
        o.orderFee = s.json.getLongValue("orderFee");
        o.profit = computeProfit(o);
        return null;
    }

    private static Object payCreditOrders(Signed s) throws ApiException {
        JSONArray list = s.json.getJSONArray("orderList");
        List<Order> credit = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Order o = order(s.session, list.getJSONObject(i).getString("orderNo"));
            if (o.orderStatus != 3) {
                throw new ApiException("订单已结账：" + o.orderNo);
            }
            credit.add(o);
        }
        for (int i = 0; i < credit.size(); i++) {
            credit.get(i).orderStatus = 2;
            credit.get(i).payTime = list.getJSONObject(i).getLongValue("createTime") / 1000;
        }
        return null;
    }

    private static Object onlineRefund(Session session, String orderNo, long money) throws ApiException {
        Order o = order(session, orderNo);
        if (o.fromPlatform == 0) {
            throw new ApiException("现金订单不能线上退款");
        }
        if (o.orderStatus == 0) {
            throw new ApiException("该订单已退款");
        }
        if (money <= 0 || money > o.orderDiscountPrice) {
            throw new ApiException("退款金额错误");
        }
        o.orderStatus = 0;
        o.orderDiscountPrice -= money;
        o.profit = computeProfit(o);
        return null;
    }

    /**
     * Orders of the token's shop in [startTime, endTime] (seconds; all time without them).
     * own: only the token holder's orders (employee variants; the owner's own orders have
     * employeeId 0). Otherwise an employeeId parameter picks one cashier.
     */
    private static List<Order> select(Session session, Map<String, String> p, boolean own) {
        long start = longParam(p, "startTime", Long.MIN_VALUE);
        long end = longParam(p, "endTime", Long.MAX_VALUE);
        int employeeId = own ? session.employeeId : intParam(p, "employeeId", -1);
        List<Order> list = new ArrayList<>();
        for (Order o : orders) {
            if (o.sellerId == session.sellerId && o.updateTime >= start && o.updateTime <= end
                    && (employeeId < 0 || o.employeeId == employeeId)) {
                list.add(o);
            }
        }
        list.sort((a, b) -> Long.compare(b.updateTime, a.updateTime));
        return list;
    }

    private static JSONObject orderJson(Order o) {
        JSONObject json = new JSONObject(true);
        json.put("orderNo", o.orderNo);
        json.put("orderName", o.orderName);
        json.put("orderFee", o.orderFee);
        json.put("orderDiscountPrice", o.orderDiscountPrice);
        json.put("preferentialPrice", o.preferentialPrice);
        json.put("discount", o.discount);
        json.put("profit", o.profit);
        json.put("fromPlatform", o.fromPlatform);
        json.put("guestId", o.guestId);
        json.put("employeeId", o.employeeId);
        json.put("orderStatus", o.orderStatus);
        json.put("orderType", o.orderType);
        json.put("updateTime", o.updateTime);
        json.put("orderDetails", o.orderDetails);
        return json;
    }

    /** offline/offlineCount/profit: settled orders; unPay/unPayCount/unPayProfit: credit; online: settled, paid online. */
    private static Object salesSum(List<Order> list) {
        long offline = 0, unPay = 0, profit = 0, unPayProfit = 0, online = 0;
        int offlineCount = 0, unPayCount = 0;
        for (Order o : list) {
            if (o.orderStatus == 3) {
                unPay += o.orderDiscountPrice;
                unPayCount++;
                unPayProfit += o.profit;
            } else {
                offline += o.orderDiscountPrice;
                offlineCount++;
                profit += o.profit;
                if (o.fromPlatform != 0) {
                    online += o.orderDiscountPrice;
                }
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("offline", offline);
        data.put("offlineCount", offlineCount);
        data.put("unPay", unPay);
        data.put("unPayCount", unPayCount);
        data.put("profit", profit);
        data.put("unPayProfit", unPayProfit);
        data.put("online", online);
        return data;
    }

    /** Per goods name: money, number of orders (sales), pieces (count) and grams (weight); returns count negative. */
    private static Object salesByGoods(List<Order> list) {
        Map<String, JSONObject> byName = new LinkedHashMap<>();
        for (Order o : list) {
            int sign = o.orderFee <= 0 ? -1 : 1;
            List<String> counted = new ArrayList<>();
            for (int i = 0; i < o.orderDetails.size(); i++) {
                JSONObject d = o.orderDetails.getJSONObject(i);
                String name = d.getString("goodsName");
                JSONObject row = byName.get(name);
                if (row == null) {
                    row = new JSONObject(true);
                    row.put("goodsName", name);
                    row.put("money", 0L);
                    row.put("sales", 0);
                    row.put("count", 0);
                    row.put("weight", 0);
                    byName.put(name, row);
                }
                row.put("money", row.getLongValue("money") + sign * Math.abs(d.getLongValue("money")));
                if (!counted.contains(name)) {
                    counted.add(name);
                    row.put("sales", row.getIntValue("sales") + 1);
                }
                if (d.getIntValue("unit") == 5) {
                    row.put("count", row.getIntValue("count") + sign * Math.abs(d.getIntValue("count")));
                } else {
                    row.put("weight", row.getIntValue("weight") + sign * Math.abs(d.getIntValue("weight")));
                }
            }
        }
        List<JSONObject> rows = new ArrayList<>(byName.values());
        rows.sort((a, b) -> Long.compare(b.getLongValue("money"), a.getLongValue("money")));
        JSONObject data = new JSONObject();
        data.put("goodsCount", rows);
        return data;
    }

    private static Object listOrders(List<Order> list, Map<String, String> p) {
        List<JSONObject> rows = new ArrayList<>();
        for (Order o : list) {
            rows.add(orderJson(o));
        }
        return page(rows, intParam(p, "page", 1), intParam(p, "pageSize", 20)).dataObject;
    }

    /** One row per cashier: the owner (employeeId 0) and each employee with orders. */
    private static Object salesByEmployee(Session session, List<Order> list) {
        Map<Integer, Long> sums = new LinkedHashMap<>();
        for (Order o : list) {
            sums.merge(o.employeeId, o.orderDiscountPrice, Long::sum);
        }
        JSONArray array = new JSONArray();
        for (Map.Entry<Integer, Long> entry : sums.entrySet()) {
            JSONObject row = new JSONObject(true);
            row.put("employeeId", entry.getKey());
            String nickname;
            if (entry.getKey() == 0) {
                Shop shop = shops.get(session.sellerId);
                nickname = shop.name != null ? shop.name : "店主";
            } else {
                Employee e = employees.get(entry.getKey());
                nickname = e != null ? e.nickname : "已删除员工";
            }
            row.put("nickname", nickname);
            row.put("orderDiscountPrice", entry.getValue());
            array.add(row);
        }
        return array;
    }

    /** Sums per day of time's month ("day": yyyy-MM-dd) or per month of its year ("month": 1-12), per pay platform. */
    private static Object salesByPeriod(Session session, Map<String, String> p, boolean own, boolean byMonth) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(longParam(p, "time", now()) * 1000L);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        for (Order o : select(session, new HashMap<>(), own)) {
            cal.setTimeInMillis(o.updateTime * 1000L);
            if (cal.get(Calendar.YEAR) != year || (!byMonth && cal.get(Calendar.MONTH) != month)) {
                continue;
            }
            String key = byMonth ? String.valueOf(cal.get(Calendar.MONTH) + 1) : dayFormat.format(cal.getTime());
            JSONObject row = rows.get(key + "/" + o.fromPlatform);
            if (row == null) {
                row = new JSONObject(true);
                row.put(byMonth ? "month" : "day", key);
                row.put("fromPlatform", o.fromPlatform);
                row.put("orderDiscountPrice", 0L);
                rows.put(key + "/" + o.fromPlatform, row);
            }
            row.put("orderDiscountPrice", row.getLongValue("orderDiscountPrice") + o.orderDiscountPrice);
        }
        return new JSONArray(new ArrayList<>(rows.values()));
    }

    /** Customer ranking rows [times, name, guestId, money]; type 2: settled orders, type 3: unpaid credit orders. */
    private static Object guestRanking(Session session, Map<String, String> p) {
        int type = intParam(p, "type", 2);
        Map<Integer, long[]> sums = new LinkedHashMap<>();
        for (Order o : select(session, p, false)) {
            if (o.guestId == 0 || (type == 3) != (o.orderStatus == 3)) {
                continue;
            }
            long[] sum = sums.computeIfAbsent(o.guestId, k -> new long[2]);
            sum[0]++;
            sum[1] += o.orderDiscountPrice;
        }
        List<JSONArray> rows = new ArrayList<>();
        for (Map.Entry<Integer, long[]> entry : sums.entrySet()) {
            Guest g = guests.get(entry.getKey());
            JSONArray row = new JSONArray();
            row.add(entry.getValue()[0]);
            row.add(g != null ? g.name : "");
            row.add(entry.getKey());
            row.add(entry.getValue()[1]);
            rows.add(row);
        }
        rows.sort((a, b) -> Long.compare(b.getLongValue(3), a.getLongValue(3)));
        return page(rows, intParam(p, "page", 1), intParam(p, "pageSize", 20)).dataObject;
    }

    /** One customer's orders; type 3: only the unpaid credit orders. */
    private static Object listGuestOrders(Session session, Map<String, String> p) {
        int guestId = intParam(p, "guestId", 0);
        int type = intParam(p, "type", 0);
        List<JSONObject> rows = new ArrayList<>();
        for (Order o : select(session, p, false)) {
            if (o.guestId == guestId && (type != 3 || o.orderStatus == 3)) {
                rows.add(orderJson(o));
            }
        }
        return page(rows, intParam(p, "page", 1), intParam(p, "pageSize", 20)).dataObject;
    }

    // ------------------------------------------------------------------ collection merchants

    private static Merchant merchant(int sellerId, int platformId) {
        for (Merchant m : merchants) {
            if (m.sellerId == sellerId && m.priorPayPlatformId == platformId) {
                return m;
            }
        }
        return null;
    }

    /** The seller's channels; a seller with none is answered with a failure, which the wallet reads as "not bound". */
    private static Object listPlatforms(Session session) throws ApiException {
        JSONArray array = new JSONArray();
        for (Merchant m : merchants) {
            if (m.sellerId == session.sellerId) {
                JSONObject json = new JSONObject(true);
                json.put("priorPayPlatformId", m.priorPayPlatformId);
                json.put("check", m.check);
                json.put("isEditable", m.isEditable);
                array.add(json);
            }
        }
        if (array.isEmpty()) {
            throw new ApiException("未绑定收款商户");
        }
        return array;
    }

    private static Object merchantInfo(Session session, int platformId) throws ApiException {
        Merchant m = merchant(session.sellerId, platformId);
        if (m == null) {
            throw new ApiException("未绑定该平台商户");
        }
        JSONObject info = new JSONObject(true);
        info.put("merchantId", m.merchantId);
        info.put("merchantShortName", m.merchantShortName);
        info.put("bankCardNo", m.bankCardNo);
        info.put("bankName", m.bankName);
        info.put("idCardNo", m.idCardNo);
        info.put("holder", m.holder);
        info.put("remark", m.remark);
        info.put("reserve", m.reserve);
        info.put("check", m.check);
        info.put("isEditable", m.isEditable);
        info.put("priorPayPlatformId", m.priorPayPlatformId);
        JSONObject brief = new JSONObject(true);
        brief.put("holder", m.holder);
        brief.put("check", m.check);
        brief.put("isEditable", m.isEditable);
        brief.put("remark", m.remark);
        JSONObject data = new JSONObject(true);
        data.put("merchantInfo", info);
        data.put("merchantBrief", brief);
        return data;
    }

    /** LeShua (platform 4) review: codeId -1 with auditStatus 1 when rejected. */
    private static Object leShuaStatus(Session session) throws ApiException {
        Merchant m = merchant(session.sellerId, 4);
        if (m == null) {
            throw new ApiException("未申请乐刷商户");
        }
        JSONObject data = new JSONObject(true);
        if (m.check == 2 || (m.isEditable == 0 && m.check == 1 && m.remark != null)) {
            data.put("auditStatus", 1);
            data.put("nopassReason", m.remark);
            throw new ApiException(-1, "审核未通过", data);
        }
        data.put("auditStatus", 0);
        return data;
    }

    /**
     * Changsha Bank: binds (or changes) a merchant number the seller already holds at the bank, usable at once and
     * the shop's default channel when it has none. LeShua (4): the card, holder and uploaded photos of the binding
     * pages, put under review (isEditable 0, check 0).
     */
    private static Object saveMerchant(Signed s, boolean update) throws ApiException {
        requireOwner(s.session);
        JSONObject j = s.json;
        int platformId = j.getIntValue("priorPayPlatformId");
        String merchantId = j.getString("merchantId");
        if (platformId != 4 && (merchantId == null || merchantId.isEmpty())) {
            throw new ApiException("商户编号不能为空");
        }
        // LeShua: every entry of the binding pages, the photos among them uploaded before
        String required = "merchantShortName,holder,idCardNo,bankCardNo,bankName,reserve,idCardFrontImg,idCardBackImg,"
                + "bankCardImg" + (j.getIntValue("havePaper") == 1 ? ",licenseImg" : "");
        for (String key : platformId == 4 ? required.split(",") : new String[0]) {
            String value = j.getString(key);
            if (value == null || value.isEmpty()
                    || (key.endsWith("Img") && !files.containsKey("images/" + s.session.sellerId + "/" + value))) {
                throw new ApiException("资料不完整：" + key);
            }
        }
        Merchant m = merchant(s.session.sellerId, platformId);
        if (update && m == null) {
            throw new ApiException("未绑定该平台商户");
        }
        if (!update && m != null) {
            throw new ApiException("已绑定该平台商户");
        }
        if (m == null) {
            m = new Merchant();
            m.sellerId = s.session.sellerId;
            m.priorPayPlatformId = platformId;
            merchants.add(m);
        }
        m.paymentDeviceId = j.getString("paymentDeviceId");
        if (platformId == 4) {
            m.merchantShortName = j.getString("merchantShortName");
            m.holder = j.getString("holder");
            m.idCardNo = j.getString("idCardNo");
            m.bankCardNo = j.getString("bankCardNo");
            m.bankName = j.getString("bankName");
            m.reserve = j.getString("reserve");
            m.unionpayCode = j.getString("unionpayCode");
            m.branchName = j.getString("branchName");
            m.havePaper = j.getIntValue("havePaper");
            m.idCardFrontImg = j.getString("idCardFrontImg");
            m.idCardBackImg = j.getString("idCardBackImg");
            m.bankCardImg = j.getString("bankCardImg");
            m.licenseImg = j.getString("licenseImg");
            m.remark = null;
            m.check = 0;
            m.isEditable = 0;
            return null;
        }
        m.merchantId = merchantId;
        m.longitude = j.getDoubleValue("longitude");
        m.latitude = j.getDoubleValue("latitude");
        m.check = 1;
        m.isEditable = 1;
        Shop shop = shops.get(s.session.sellerId);
        if (shop.defaultPlatformId <= 0) {
            shop.defaultPlatformId = platformId;
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    private static PageResult page(List<?> rows, int page, int pageSize) {
        if (pageSize <= 0) {
            pageSize = 20;
        }
        int pageTotal = Math.max(1, (rows.size() + pageSize - 1) / pageSize);
        int from = Math.min(rows.size(), Math.max(0, (page - 1) * pageSize));
        int to = Math.min(rows.size(), from + pageSize);
        JSONObject data = new JSONObject(true);
        data.put("pageTotal", pageTotal);
        data.put("data", new JSONArray(new ArrayList<>(rows.subList(from, to))));
        return new PageResult(page, data);
    }

    /** Orders carry "yyyyMMddHHmmss" (local time); plain numbers are taken as seconds. */
    private static long parseOrderTime(String text) throws ApiException {
        if (text == null) {
            return now();
        }
        if (text.length() == 14) {
            try {
                return new SimpleDateFormat("yyyyMMddHHmmss").parse(text).getTime() / 1000;
            } catch (ParseException e) {
                throw new ApiException("订单时间错误：" + text);
            }
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new ApiException("订单时间错误：" + text);
        }
    }

    private static String encrypt(String text) throws ApiException {
        try {
            PrivateKey key = privateKey();
            int blockSize = (((RSAPrivateCrtKey) key).getModulus().bitLength() + 7) / 8 - 11;
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int offset = 0; offset < data.length; offset += blockSize) {
                out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
            }
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new ApiException("服务器加密失败：" + e.getMessage());
        }
    }

    /** The private key: stubs/server/server_private_key.txt (base64 PKCS#8), looked up from the working directory upwards. */
    private static synchronized PrivateKey privateKey() throws Exception {
        if (privateKey == null) {
            File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
            File file = null;
            while (dir != null) {
                File candidate = new File(dir, "stubs/server/server_private_key.txt");
                if (candidate.isFile()) {
                    file = candidate;
                    break;
                }
                dir = dir.getParentFile();
            }
            if (file == null) {
                throw new IOException("stubs/server/server_private_key.txt not found");
            }
            byte[] der = Base64.getMimeDecoder().decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        }
        return privateKey;
    }

    private static Reply json(JSONObject json) {
        return new Reply(200, "application/json; charset=UTF-8", json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static String contentType(String path) {
        String lower = path.toLowerCase();
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            map.put(name, value);
        }
        return map;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = is.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int intParam(Map<String, String> p, String name, int def) {
        String v = p.get(name);
        return v == null || v.isEmpty() ? def : parseInt(v);
    }

    private static long longParam(Map<String, String> p, String name, long def) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            return def;
        }
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String randomHex(int length) {
        StringBuilder builder = new StringBuilder();
        while (builder.length() < length) {
            builder.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return builder.toString();
    }

    static String md5Hex(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format("%02x", b & 0xFF));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
