/*
 * Builds the request targets for each server call without sending anything. GET calls go through
 * buildUrl, which adds alternating name/value pairs to SERVER_IP plus a path and returns the full
 * URL. POST calls start from newParams, an insertion-ordered fastjson object holding the token.
 * They add their fields and return the text from getSignNoUrlDecode, which appends an MD5 sign
 * keyed with the value stored under "loginKey". The POST helpers need their Context for that
 * lookup. Overloads of one call differ only in which optional query parameters they add.
 */
package com.android.bt.scale.common.utils.okhttp;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.bt.scale.common.bean.CustomerInfo;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * 服务器接口地址及请求参数
 * <p>
 * GET 接口返回完整的请求地址（参数在 query 中）；POST 接口返回表单字段 json 的内容，
 * 内容经 getSignNoUrlDecode 签名。
 */
public class ScaleOkHttpUtils {

    /** 新员工及重置后的登录密码所用的字母与数字 */
    private static final String EMPLOYEE_PASSWORD_LETTERS = "abcdefghijklmnopqrstuvwxyz";
    /**
     * newEmployeePassword fills positions 0-3 from the letters and 4-7 from these digits, which
     * gives 26^4 × 10^4 = 4,569,760,000 possible passwords.
     */
    private static final String EMPLOYEE_PASSWORD_DIGITS = "0123456789";

    /**
     * 拼接 GET 请求地址
     *
     * @param path   接口路径（相对 SERVER_IP）
     * @param params 参数名与参数值交替排列
     */
    private static String buildUrl(String path, Object... params) {
        // SERVER_IP ends with a slash, so path is appended directly. HttpUrl.parse returns null
        // for text that is not a valid http or https URL, and newBuilder would then throw
        // NullPointerException.
        HttpUrl.Builder builder = HttpUrl.parse(ScaleOkHttpConstants.SERVER_IP + path).newBuilder();
        // Parameters are read in pairs, so an odd trailing name has no value and is dropped. For
        // example, ("token", "t", "page", 1) yields ?token=t&page=1, with names and values
        // percent-encoded by the builder.
        for (int i = 0; i + 1 < params.length; i += 2) {
            Object value = params[i + 1];
            // Numbers and other non-string values go through String.valueOf, while a null value is
            // added as a bare name with no = part.
            builder.addQueryParameter(String.valueOf(params[i]), value == null ? null : String.valueOf(value));
        }
        return builder.build().toString();
    }

    /** 带 token 的 json 参数对象（字段保持插入顺序） */
    private static JSONObject newParams(String token) {
        // The true argument makes fastjson keep fields in insertion order. Token therefore comes
        // first, and the serialized text that gets signed follows the order of the put calls.
        JSONObject json = new JSONObject(true);
        json.put("token", token);
        return json;
    }

    // ------------------------------------------------------------------ 账户

    /** 店主登录 */
    public static String login(Context context, String phone, String password) {
        // Phone and password go into the query string exactly as passed; no hashing happens here.
        return buildUrl("shopService/login", "phone", phone, "password", password);
    }

    /** 员工登录 */
    public static String employeelogin(String bossPhone, String username, String password) {
        return buildUrl("shopService/employeeLogin", "bossPhone", bossPhone, "username", username, "password", password);
    }

    /** 获取注册短信验证码 */
    public static String getRegisterVerification(String phone) {
        return buildUrl("shopService/sendRegisterCode", "phone", phone);
    }

    /** 注册 */
    public static String register(String phone, String password, String verifyCode) {
        return buildUrl("shopService/register", "phone", phone, "password", password, "verifyCode", verifyCode);
    }

    /** 修改密码第一步：验证旧密码 */
    public static String verifyOldLoginPassword(Context context, String password, String token) {
        return buildUrl("shopService/verifyOldLoginPassword", "token", token, "password", password);
    }

    /** 修改密码第二步：以第一步得到的凭证设置新密码 */
    public static String changeLoginPassword(Context context, String password, String token, String ticket) {
        return buildUrl("shopService/changeLoginPassword", "token", token, "password", password, "ticket", ticket);
    }

    /** 保持 token 有效 */
    public static String doRefreshToken(Context context, String token) {
        return buildUrl("shopService/refreshToken", "token", token);
    }

    /** 当前登录者的店铺资料（员工登录时附带员工资料） */
    public static String getSellerInfo(Context context, String token) {
        return buildUrl("shopService/getSellerInfo", "token", token);
    }

    /**
     * 更新店主资料，值为 null 的字段不修改
     *
     * @param status 店铺状态，0 正常
     */
    public static String updateOwnerUserInfo(Context context, String token, String name, int gender, int status,
                                             String shopName, String shopAddress, String shopTelephoneNo, String avatar) {
        // The int fields are always sent. fastjson's default serialization leaves out keys whose
        // value is null, which is how a null string argument stays out of the body.
        JSONObject json = newParams(token);
        json.put("name", name);
        json.put("gender", gender);
        json.put("status", status);
        json.put("shopName", shopName);
        json.put("shopAddress", shopAddress);
        json.put("shopTelephoneNo", shopTelephoneNo);
        json.put("avatar", avatar);
        return getSignNoUrlDecode(context, json.toJSONString());
    }

    /** 注销店铺 */
    public static String unRegist(Context context, String token) {
        JSONObject json = newParams(token);
        // Sends the same status field as updateOwnerUserInfo, fixed at 1 rather than the 0 that
        // marks a normal shop. Besides token and sign, no other field is sent.
        json.put("status", 1);
        return getSignNoUrlDecode(context, json.toJSONString());
    }

    /** 修改默认收款平台 */
    public static String updateOwnerDefPay(Context context, String token, int platformId) {
        JSONObject json = newParams(token);
        json.put("defaultPlatformId", platformId);
        return getSignNoUrlDecode(context, json.toJSONString());
    }

    /** 上传图片（base64），服务器返回保存的文件名 */
    public static String uploadImage(Context context, String token, String base64) {
        JSONObject json = newParams(token);
        json.put("image", base64);
        return getSignNoUrlDecode(context, json.toJSONString());
    }

    // ------------------------------------------------------------------ 员工

    public static String getAllEmployeeInfo(Context context, String token) {
        return buildUrl("shopService/listEmployees", "token", token);
    }

    /** @param ids 以逗号分隔的员工id */
    public static String deleteEmployee(Context context, String token, String ids) {
        return buildUrl("shopService/deleteEmployee", "token", token, "employeeIds", ids);
    }

    /** 新员工及重置后的登录密码：每次随机生成，四个字母加四个数字 */
    public static String newEmployeePassword() {
        // A fresh SecureRandom is made on each call. The result is always eight chars: four
        // lowercase letters followed by four digits, such as qmzt0482.
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            String chars = i < 4 ? EMPLOYEE_PASSWORD_LETTERS : EMPLOYEE_PASSWORD_DIGITS;
            password.append(chars.charAt(random.nextInt(chars.length())));
        }
        return password.toString();
    }

    /** 新增员工，password 为初始密码（明文，这里取 MD5） */
    public static String addEmployee(Context context, String token, String username, String nickname, int gender,
                                     String password) {
        JSONObject json = newParams(token);
        json.put("username", username);
        json.put("nickname", nickname);
        json.put("gender", gender);
        // This is the only builder here that hashes through ScaleUtil.getMd5Password;
        // updateEmployeeInfo puts password and newPassword in exactly as given.
        json.put("password", ScaleUtil.getMd5Password(password));
        return getSignNoUrlDecode(context, json.toJSONString());
    }

    /**
     * 修改员工资料或密码，值为 null 的字段不修改。
     * 只有新密码、没有旧密码时，是店主重置密码。
     */
    public static String updateEmployeeInfo(Context context, String token, String username, String password,
                                            String newPassword, String nickname, String avatar, int gender, int employeeId) {
        // employeeId and gender are ints and so always present. Any string field passed as null is
        // dropped during serialization, so a null password with a set newPassword sends only the
        // new one.
        JSONObject json = newParams(token);
        json.put("employeeId", employeeId);
        json.put("username", username);
        json.put("password", password);
        json.put("newPassword", newPassword);
        json.put("nickname", nickname);
        json.put("avatar", avatar);
        json.put("gender", gender);
        return getSignNoUrlDecode(context, json.toJSONString());
    }

    // ------------------------------------------------------------------ 客户

    public static String getDaltaliaGuestByPage(Context context, String token, int page, int pageSize) {
        // page and pageSize go into the query as given; the goods, orders and guest-ranking calls
        // below use the same paging pair.
        return buildUrl("shopService/listGuests", "token", token, "page", page, "pageSize", pageSize);
    }

    public static String getDaltaliaGuestById(Context context, String token, int guestId) {
        return buildUrl("shopService/getGuest", "token", token, "guestId", guestId);
    }

    public static String deleteDaltaliaAD(Context context, String token, int guestId) {
        return buildUrl("shopService/deleteGuest", "token", token, "guestId", guestId);
    }

    /**
     * Builds the same body as updateDaltaliaGuest minus the id. info must not be null, since its
     * getters are called directly, and any getter that returns null leaves that key out.
     */
    public static String addDaltaliaGuest(Context context, String token, CustomerInfo info) {
        JSONObject json = newParams(token);
        json.put("name", info.getName());
        json.put("phoneNumber", info.getPhoneNumber());
        json.put("address", info.getAddress());
        json.put("comment", info.getComment());
        return getSignNoUrlDecode(context, json.toJSONString());
    }

    public static String updateDaltaliaGuest(Context context, String token, CustomerInfo info) {
        JSONObject json = newParams(token);
        json.put("id", info.getId());
        json.put("name", info.getName());
        json.put("phoneNumber", info.getPhoneNumber());
        json.put("address", info.getAddress());
        json.put("comment", info.getComment());
        return getSignNoUrlDecode(context, json.toJSONString());
    }

    // ------------------------------------------------------------------ 秤

    public static String getScalesDevInfo(Context context, String token) {
        return buildUrl("scaleService/listScales", "token", token);
    }

    /** 获取秤的通讯密钥（注意 secretId 在 token 之前） */
    public static String getScaleSecretKey(Context context, String secretId, String token) {
        return buildUrl("scaleService/getScaleSecretKey", "token", token, "secretId", secretId);
    }

    public static String unRegisterScale(Context context, String token, String scaleMac, String scaleType) {
        return buildUrl("scaleService/unbindScale", "token", token, "scaleMac", scaleMac, "scaleType", scaleType);
    }

    /** 名称信息：nike_name 显示名，def_name 默认名，info 能力位 */
    private static String scaleNameJson(String nikeName, String defName, int info) {
        // This object is serialized on its own, so the outer body carries scaleName as a JSON
        // string with escaped quotes, not as a nested object. For example, ("A", null, 3) gives
        // {"nike_name":"A","def_name":"A","info":3}, where the null defName falls back to
        // nikeName.
        JSONObject name = new JSONObject(true);
        name.put("nike_name", nikeName);
        name.put("def_name", defName == null ? nikeName : defName);
        name.put("info", info);
        return name.toJSONString();
    }

    /**
     * 绑定秤
     *
     * @param manufacturer 最后同步商品的时间（秒）
     * @param info         能力位（十进制）
     */
    public static String registerScale(Context context, String token, String scaleMac, String name, String manufacturer,
                                       String secretId, String scaleType, String info) {
        JSONObject json = newParams(token);
        json.put("scaleMac", scaleMac);
        // info must be a decimal integer string; Integer.parseInt throws NumberFormatException
        // otherwise, null included. Passing name twice makes the display and default names start
        // out equal.
        json.put("scaleName", scaleNameJson(name, name, Integer.parseInt(info)));
        json.put("manufacturer", manufacturer);
        json.put("secretId", secretId);
        json.put("scaleType", scaleType);
        return getSignNoUrlDecode(context, json.toJSONString());
    }

    /** 修改秤名称 */
    public static String updateScaleInfo(Context context, String token, String scaleMac, String defName, String newName,
                                         int sellerId, int info) {
        JSONObject json = newParams(token);
        json.put("scaleMac", scaleMac);
        json.put("sellerId", sellerId);
        // scaleNameJson takes the new display name first and the default name second, and the
        // capability bits are sent again with the rename.
        json.put("scaleName", scaleNameJson(newName, defName, info));
        return getSignNoUrlDecode(context, json.toJSONString());
    }

    /** 设置秤最后同步商品的时间（秒） */
    public static String updateScaleInfo(Context context, String token, String scaleMac, int sellerId, String manufacturer) {
        JSONObject json = newParams(token);
        json.put("scaleMac", scaleMac);
        json.put("sellerId", sellerId);
        json.put("manufacturer", manufacturer);
        return getSignNoUrlDecode(context, json.toJSONString());
    }

    // ------------------------------------------------------------------ 商品

    public static String getAllGoodInfoOnPage(Context context, String token, int page, int pageSize) {
        return buildUrl("goodsService/listGoods", "token", token, "page", page, "pageSize", pageSize);
    }

    public static String deleteAllGoods(Context context, String token) {
        return buildUrl("goodsService/deleteAllGoods", "token", token);
    }

    /** 删除选中的商品（按服务器商品id，未上传到服务器的商品没有id） */
    public static String deleteManyGoods(Context context, String token, ArrayList<OrmliteGood> goods) {
        // Goods without a code are skipped, and the rest are joined with commas only between
        // entries. For example, codes 12, null and 40 give "12,40". If no good has a code,
        // goodsIds is sent with no value text.
        StringBuilder ids = new StringBuilder();
        for (OrmliteGood good : goods) {
            if (good.getGoodCode() != null) {
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(good.getGoodCode());
            }
        }
        return buildUrl("goodsService/deleteGoods", "token", token, "goodsIds", ids.toString());
    }

    // ------------------------------------------------------------------ 统计与订单（时间单位：秒）

    public static String getSalesStatisticsSum(Context context, String token) {
        // The statistics and order calls below take times in seconds, as the TimeUlit start and
        // end helpers return them; the overloads without times send no startTime or endTime at
        // all.
        return buildUrl("orderService/salesSum", "token", token);
    }

    public static String getSalesStatisticsSum(Context context, String token, long startTime, long endTime) {
        return buildUrl("orderService/salesSum", "token", token, "startTime", startTime, "endTime", endTime);
    }

    /**
     * employeeId is added as one more query parameter after the time range.
     */
    public static String getSalesStatisticsSum(Context context, String token, long startTime, long endTime, int employeeId) {
        return buildUrl("orderService/salesSum", "token", token, "startTime", startTime, "endTime", endTime,
                "employeeId", employeeId);
    }

    public static String getEmployeeSalesStatisticsSum(Context context, String token) {
        return buildUrl("orderService/employeeSalesSum", "token", token);
    }

    public static String getEmployeeSalesStatisticsSum(Context context, String token, long startTime, long endTime) {
        return buildUrl("orderService/employeeSalesSum", "token", token, "startTime", startTime, "endTime", endTime);
    }

    public static String getSalesStatistics(Context context, String token) {
        return buildUrl("orderService/salesByGoods", "token", token);
    }

    public static String getSalesStatistics(Context context, String token, long startTime, long endTime) {
        return buildUrl("orderService/salesByGoods", "token", token, "startTime", startTime, "endTime", endTime);
    }

    public static String getEmployeeSalesStatistics(Context context, String token) {
        return buildUrl("orderService/employeeSalesByGoods", "token", token);
    }

    public static String getEmployeeSalesStatistics(Context context, String token, long startTime, long endTime) {
        return buildUrl("orderService/employeeSalesByGoods", "token", token, "startTime", startTime, "endTime", endTime);
    }

    public static String getOrdersByPage(Context context, String token, int page, int pageSize) {
        return buildUrl("orderService/listOrders", "token", token, "page", page, "pageSize", pageSize);
    }

    /**
     * The signature takes page, startTime, endTime, pageSize in that order, while the query lists
     * page and pageSize first. Positional arguments must follow the signature, not the URL.
     */
    public static String getOrdersByPage(Context context, String token, int page, long startTime, long endTime, int pageSize) {
        return buildUrl("orderService/listOrders", "token", token, "page", page, "pageSize", pageSize,
                "startTime", startTime, "endTime", endTime);
    }

    public static String getOrdersByPage(Context context, String token, int page, long startTime, long endTime, int pageSize,
                                         int employeeId) {
        return buildUrl("orderService/listOrders", "token", token, "page", page, "pageSize", pageSize,
                "startTime", startTime, "endTime", endTime, "employeeId", employeeId);
    }

    public static String getEmployeeOrdersByPage(Context context, String token, int page, int pageSize) {
        return buildUrl("orderService/listEmployeeOrders", "token", token, "page", page, "pageSize", pageSize);
    }

    public static String getEmployeeOrdersByPage(Context context, String token, int page, long startTime, long endTime,
                                                 int pageSize) {
        return buildUrl("orderService/listEmployeeOrders", "token", token, "page", page, "pageSize", pageSize,
                "startTime", startTime, "endTime", endTime);
    }

    /** 各收银员（店主及员工）的销售额 */
    public static String getEmployeeStatisticsSum(Context context, String token) {
        return buildUrl("orderService/salesByEmployee", "token", token);
    }

    public static String getEmployeeStatisticsSum(Context context, String token, long startTime, long endTime) {
        return buildUrl("orderService/salesByEmployee", "token", token, "startTime", startTime, "endTime", endTime);
    }

    /** time 所在月份的每日销售额 */
    public static String getSalesStatisticsSumOnMonth(Context context, String token, long time) {
        return buildUrl("orderService/salesByDay", "token", token, "time", time);
    }

    public static String getEmployeeSalesStatisticsSumOnMonth(Context context, String token, long time) {
        return buildUrl("orderService/employeeSalesByDay", "token", token, "time", time);
    }

    /** time 所在年份的每月销售额 */
    public static String getSalesStatisticsSumOnYear(Context context, String token, long time) {
        return buildUrl("orderService/salesByMonth", "token", token, "time", time);
    }

    public static String getEmployeeSalesStatisticsSumOnYear(Context context, String token, long time) {
        return buildUrl("orderService/employeeSalesByMonth", "token", token, "time", time);
    }

    /**
     * 客户业绩排名
     *
     * @param type 2 已开单，3 挂账
     */
    public static String listSolidiGuestOrderCount(Context context, String token, long startTime, long endTime,
                                                   int page, int pageSize, int type) {
        // The query carries the range first, then paging, then type, each as its decimal text.
        return buildUrl("orderService/guestRanking", "token", token, "startTime", startTime, "endTime", endTime,
                "page", page, "pageSize", pageSize, "type", type);
    }

    /** 某客户的订单 */
    public static String listSolidiGuestOrder(Context context, String token, long startTime, long endTime,
                                              int page, int pageSize, int guestId) {
        return buildUrl("orderService/listGuestOrders", "token", token, "startTime", startTime, "endTime", endTime,
                "page", page, "pageSize", pageSize, "guestId", guestId);
    }

    /** 某客户某类订单（type 3：挂账未结） */
    public static String listSolidiGuestOrder(Context context, String token, long startTime, long endTime,
                                              int page, int pageSize, int guestId, int type) {
        return buildUrl("orderService/listGuestOrders", "token", token, "startTime", startTime, "endTime", endTime,
                "page", page, "pageSize", pageSize, "guestId", guestId, "type", type);
    }

    /** 线上订单退款（money 单位：分） */
    public static String getOnlineRefund(Context context, String token, String orderNo, long money) {
        // money is a whole number of fen, for example 1234 for 12.34; orderNo is percent-encoded
        // into the query as it is.
        return buildUrl("orderService/onlineRefund", "token", token, "orderNo", orderNo, "money", money);
    }

    // ------------------------------------------------------------------ 收款平台

    public static String listAllPlamtformBySellerId(Context context, String token) {
        return buildUrl("channelService/listPlatforms", "token", token);
    }

    public static String getMchntInfo(Context context, String token, int priorPayPlatformId) {
        return buildUrl("channelService/getMchntInfo", "token", token, "priorPayPlatformId", priorPayPlatformId);
    }

    public static String getLeShuaStatus(Context context, String token) {
        return buildUrl("channelService/getLeShuaStatus", "token", token);
    }

    // ------------------------------------------------------------------ 签名

    /**
     * 给 json 参数签名：sign = MD5(json + 登录 key)，以 "sign" 字段追加在 json 末尾。
     * 服务器去掉末尾的 sign 字段即得到签名的 json，用登录时下发的 key 校验。
     */
    public static String getSignNoUrlDecode(Context context, String json) {
        // The key is read on every call, so a body is signed with whatever SPHelper holds at that
        // moment; a null read adds nothing to the signed text.
        String key = (String) SPHelper.get(context, "loginKey", "");
        String body = json.trim();
        // head is the trimmed text before the last closing brace. If the json has no '}',
        // lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        String head = body.substring(0, body.lastIndexOf('}')).trim();
        // The signed text is head plus "}" plus the key, so whitespace just before the final brace
        // is not part of it. Example: {"token":"t"} with key k signs {"token":"t"}k and returns
        // {"token":"t","sign":"<32 hex digits>"}.
        String sign = md5Hex(head + "}" + (key == null ? "" : key));
        // An empty object such as {} has nothing before the sign field, so no comma is added and
        // the result is {"sign":"..."}.
        String separator = head.endsWith("{") ? "" : ",";
        return head + separator + "\"sign\":\"" + sign + "\"}";
    }

    /**
     * Fields come out in the map's own iteration order, and the sign covers exactly that
     * serialized text; null values are left out as in the JSONObject bodies.
     */
    public static String getSignNoUrlDecode(Context context, Map<String, Object> params) {
        return getSignNoUrlDecode(context, JSON.toJSONString(params));
    }

    private static String md5Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Hashing the UTF-8 bytes makes Chinese field values give the same sign whatever the
            // device's default charset is.
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xFF stops negative bytes from sign-extending, so each byte gives exactly
                // two lowercase hex digits and the sign is always 32 chars.
                builder.append(String.format("%02x", b & 0xFF));
            }
            return builder.toString();
        } catch (Exception e) {
            // MessageDigest's checked NoSuchAlgorithmException is rethrown unchecked, so callers
            // of the signing methods need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
