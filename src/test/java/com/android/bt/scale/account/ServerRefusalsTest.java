/*
 * Calls the shop endpoints directly with OkHttp, so only the server's own checks decide. A real
 * owner login comes first and leaves the token and key in SPHelper that ScaleOkHttpUtils signs
 * payloads with. call posts the payload as form field "json", or sends a GET when it is null, and
 * parses the reply; assertRefused expects codeId 0 and the given message. The single test runs its
 * steps in order on shared state: a bound scale, a tampered sign, a dead token, an employee's key,
 * then SMS codes and a password reset.
 */
package com.android.bt.scale.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.utils.RsaUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.ShopServer;

/** What the server refuses on its own, past the checks that the app's screens make first. */
public class ServerRefusalsTest extends AppTest {

    /**
     * With a null payload the request stays a GET, for the URLs that ScaleOkHttpUtils builds with
     * their query already in them.
     */
    private static JSONObject call(String url, String json) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        if (json != null) {
            request.post(new FormBody.Builder().add("json", json).build());
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    private static void assertRefused(String message, JSONObject reply) throws Exception {
        // The whole reply is the failure message; codeId 0 is a refusal, and 1 is the success the
        // test checks elsewhere.
        assertEquals(reply.toString(), 0, reply.getInt("codeId"));
        assertEquals(message, reply.getString("message"));
    }

    @Test
    public void refusals() throws Exception {
        MainActivity main = loginAsOwner();
        ShopServer.Shop shop = ShopServer.shops.values().iterator().next();
        String token = (String) SPHelper.get(main, "loginToken", null);
        String updateSeller = ScaleOkHttpConstants.SERVER_IP + "shopService/updateSeller";

        // Unregistering while a scale is bound.
        ShopServer.Scale scale = new ShopServer.Scale();
        scale.id = 1;
        scale.sellerId = shop.sellerId;
        scale.scaleMac = "C4:7F:51:00:00:01";
        // Binding a scale to the owner's shop makes the unregister request below refused.
        ShopServer.scales.put(scale.id, scale);
        assertRefused("店铺还绑定有设备，请先解绑全部设备", call(updateSeller, ScaleOkHttpUtils.unRegist(main, token)));
        // The refused unregister left the shop's status at 0.
        assertEquals(0, shop.status);

        // A payload whose sign is not made with the session's key, and one without a session.
        String signed = ScaleOkHttpUtils.updateOwnerDefPay(main, token, 4);
        // The value is changed after signing, so the sign no longer matches its payload.
        assertRefused("签名错误", call(updateSeller, signed.replace("\"defaultPlatformId\":4", "\"defaultPlatformId\":5")));
        assertRefused("登录已失效，请重新登录", call(updateSeller, ScaleOkHttpUtils.updateOwnerDefPay(main, "nosuchtoken", 4)));
        // The untouched payload is accepted, which shows that the refusal above came from the
        // change alone.
        assertEquals(1, call(updateSeller, signed).getInt("codeId"));
        assertEquals(4, shop.defaultPlatformId);

        // An employee cannot change the shop.
        LoginTest.addEmployee(shop.sellerId, "worker01", "pass1234", "李四");
        JSONObject login = call(ScaleOkHttpUtils.employeelogin(OWNER_PHONE, "worker01",
                ScaleUtil.getMd5Password("pass1234")), null);
        JSONObject employee = new JSONObject(RsaUtils.decryptByPublicKeyForSpilt(login.getString("dataObject"),
                ScaleOkHttpConstants.SERVER_PUBLIC_KEY));
        // The stored key is swapped for the employee's, so the unregister payload is signed with a
        // valid employee session and only the role can refuse it.
        SPHelper.put(main, "loginKey", employee.getString("key"));
        assertRefused("员工无权限进行此操作", call(updateSeller, ScaleOkHttpUtils.unRegist(main, employee.getString("token"))));

        // SMS codes go to well-formed phones only; a reset needs a registered phone, the code and a sign.
        assertRefused("手机号格式错误", call(ScaleOkHttpUtils.getRegisterVerification("1380013800"), null));
        // This accepted request leaves the owner's code in ShopServer.smsCodes, which the reset
        // reads next.
        assertEquals(1, call(ScaleOkHttpUtils.getRegisterVerification(OWNER_PHONE), null).getInt("codeId"));
        Map<String, Object> reset = new HashMap<>();
        reset.put("phone", OWNER_PHONE);
        reset.put("password", ScaleUtil.getMd5Password("reset678"));
        reset.put("verifyCode", ShopServer.smsCodes.get(OWNER_PHONE));
        String findPassword = ScaleOkHttpConstants.SERVER_IP + "shopService/findPassword";
        // The regex matches only the 32 hex characters right before the closing quote and brace,
        // so just the trailing sign becomes 32 zeros.
        String unsigned = ScaleOkHttpUtils.getSignNoUrlDecode(main, reset).replaceAll("[0-9a-f]{32}\"}$", "0".repeat(32) + "\"}");
        assertRefused("签名错误", call(findPassword, unsigned));
        // The accepted reset is signed after SPHelper is cleared, that is, with no login key
        // stored.
        SPHelper.clear(main);
        assertEquals(1, call(findPassword, ScaleOkHttpUtils.getSignNoUrlDecode(main, reset)).getInt("codeId"));
        // The same code a second time is refused, so a code serves one reset only.
        assertRefused("验证码错误", call(findPassword, ScaleOkHttpUtils.getSignNoUrlDecode(main, reset)));
        assertEquals(ScaleUtil.getMd5Password("reset678"), shop.password);
    }
}
