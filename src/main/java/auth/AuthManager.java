package auth;

import com.alibaba.fastjson2.JSONObject;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import java.util.function.Consumer;

/**
 * Holds the auth helper and the login config, and hands each login result to the result sink.
 */
public class AuthManager {
    public static JSONObject config;
    public static PhoneNumberAuthHelper authHelper;
    /** Receives every result that sendResult builds; none is kept while it is null. */
    public static Consumer<JSONObject> resultSink;

    public static void sendResult(String code, String msg, String token) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        result.put("token", token);
        if (resultSink != null) {
            resultSink.accept(result);
        }
    }
}
