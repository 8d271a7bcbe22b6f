/*
 * Tests the login token's life on the stub shop server. After login the app refreshes its session
 * in the background, and a refresh just before the lifetime ends keeps the token alive. A request
 * after the lifetime has ended is refused and drops the session.
 */
package com.android.bt.scale.servies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.bt.rc.main.MainActivity;
import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;

import org.junit.Test;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.ShopServer;

public class RefreshTokenTest extends AppTest {

    /**
     * Sends a plain GET outside the app and returns the body; the ScaleOkHttpUtils calls below
     * serve only to build the URLs.
     */
    private static String get(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void theTokenIsRefreshedInTheBackgroundAfterLogin() {
        MainActivity main = loginAsOwner();
        // The server keys each session by the token the app keeps under "loginToken".
        ShopServer.Session session = ShopServer.sessions.get((String) SPHelper.get(main, "loginToken", null));
        waitUntil("a token refresh", () -> session.refreshes > 0);
        assertTrue(ShopServer.sessions.containsValue(session));
    }

    @Test
    public void aTokenLeftUnrefreshedExpires() throws Exception {
        MainActivity main = loginAsOwner();
        String token = (String) SPHelper.get(main, "loginToken", null);
        ShopServer.Session session = ShopServer.sessions.get(token);
        waitUntil("a token refresh", () -> session.refreshes > 0);
        // Ages the session to 60 seconds short of its lifetime, so the refresh that follows must
        // still succeed (codeId 1) and reset lastRefresh to now.
        session.lastRefresh -= ShopServer.TOKEN_LIFETIME - 60;
        assertTrue(get(ScaleOkHttpUtils.doRefreshToken(main, token)).contains("\"codeId\":1"));
        assertTrue(System.currentTimeMillis() / 1000 - session.lastRefresh < 60);

        // Now one second past the lifetime: the next request is refused with 登录已失效 and the session
        // is removed.
        session.lastRefresh -= ShopServer.TOKEN_LIFETIME + 1;
        String reply = get(ScaleOkHttpUtils.getSellerInfo(main, token));
        assertTrue(reply, reply.contains("登录已失效"));
        assertFalse(ShopServer.sessions.containsKey(token));
        assertEquals(0, ShopServer.sessions.size());
    }
}
