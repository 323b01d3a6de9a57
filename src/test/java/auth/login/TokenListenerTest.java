package auth.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import auth.AuthManager;

import com.alibaba.fastjson2.JSONObject;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class TokenListenerTest {
    private final List<JSONObject> results = new ArrayList<>();
    private TokenListener listener;

    @Before
    public void setUp() {
        AuthManager.config = new JSONObject();
        AuthManager.authHelper = new PhoneNumberAuthHelper();
        AuthManager.resultSink = results::add;
        listener = new TokenListener(new LoginHelper(), LoginHelper.DEFAULT_MODE);
        AuthManager.authHelper.setAuthListener(listener);
    }

    @Test
    public void successForwardsTheTokenAndCode600000ClearsTheListener() {
        listener.onTokenSuccess("{\"code\":\"600000\",\"token\":\"tok-1\"}");
        assertEquals(1, results.size());
        assertEquals("600000", results.get(0).getString("code"));
        assertEquals("tok-1", results.get(0).getString("token"));
        assertNull(AuthManager.authHelper.authListener);
    }

    @Test
    public void failureForwardsCodeAndMessageButNot700001() {
        listener.onTokenFailed("{\"code\":\"700001\",\"msg\":\"switch\"}");
        listener.onTokenFailed("{\"code\":\"600011\",\"msg\":\"no token\"}");
        assertEquals(1, results.size());
        assertEquals("600011", results.get(0).getString("code"));
        assertEquals("no token", results.get(0).getString("msg"));
        assertNull(AuthManager.authHelper.authListener);
    }

    @Test
    public void code600024AcceleratesTheLoginPageWhosePreLoginResultIsHandedOn() {
        AuthManager.config.put("isDelay", true);
        listener.onTokenSuccess("{\"code\":\"600024\"}");
        AuthManager.authHelper.preLoginListener.onTokenFailed("CMCC", "pre-login timed out");
        assertEquals(2, results.size());
        assertEquals("600024", results.get(0).getString("code"));
        assertEquals("pre-login timed out", results.get(1).getString("msg"));
    }
}
