/*
 * Receives token results from the gateway auth SDK and passes each one to AuthManager.sendResult,
 * with mode choosing between two handling paths. In mode 0, success may also speed up the login
 * page when the isDelay config flag is set, and failure first hides the loading animation and
 * skips reporting code 700001. Other modes report code, message and token as received. Failures
 * always clear the SDK auth listener; successes clear it only for code 600000. Exceptions raised
 * inside the try blocks are caught and only have their stack trace filled in.
 */
package auth.login;


import auth.AuthManager;

import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import java.util.Collections;
import java.util.List;

/**
 * 登录授权回调事件，内部执行的工作请参考{@link TokenResultListener}
 */
public final class TokenListener implements TokenResultListener {
    public final LoginHelper callback;

    /**
     * The mode picks the path: 0 takes the first case in both callbacks, and any other value takes
     * the default case.
     */
    public TokenListener(LoginHelper callback, int i) {
        this.mode = i;
        this.callback = callback;
    }
    public final int mode;
    @Override
    public final void onTokenSuccess(String data) {
        switch (this.mode) {
            case 0:
            {
                try {
                    TokenRet token = TokenRet.fromJson(data);
                    token.getCode();
                    // Acceleration needs both the code match and the isDelay flag in
                    // AuthManager.config, and the reporter wraps the same LoginHelper this
                    // listener was built with.
                    if ("600024".equals(token.getCode()) && AuthManager.config.getBooleanValue("isDelay")) {
                        // 加速拉起授权页，时长为5s
                        AuthManager.authHelper.accelerateLoginPage(5000, new CaptureReporter(this.callback));
                    }
                    // 返回码600000时，设置authListener为null
                    if ("600000".equals(token.getCode())) {
                        AuthManager.authHelper.setAuthListener(null);
                    }
                    // Mode 0 reports the code and token but passes null for the message, unlike
                    // the default path.
                    AuthManager.sendResult(token.getCode(),null,token.getToken());
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
                break;
            }
            default:
            {
                // The JSON is parsed before the try, so an exception from fromJson leaves this
                // method instead of being caught.
                TokenRet value = TokenRet.fromJson(data);
                try {
                    "600001".equals(value.getCode());
                    AuthManager.sendResult(value.getCode(), value.getMsg(), value.getToken());
                    if ("600000".equals(value.getCode())) {
                        AuthManager.authHelper.setAuthListener(null);
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
                break;
            }
        }
    }

    @Override
    public final void onTokenFailed(String data) {
        switch (this.mode) {
            case 0:
            {
                // 停止loading动画
                AuthManager.authHelper.hideLoginLoading();

                try {
                    TokenRet token = TokenRet.fromJson(data);
                    token.getCode();
                    token.getMsg();

                    List<String> emptyViewCode = Collections.singletonList("700001");
                    // 返回码700001时不做处理
                    if (!emptyViewCode.contains(token.getCode())) {
                        AuthManager.sendResult(token.getCode(),token.getMsg(),null);
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                }

                // This runs after the try block, so the listener is cleared even when parsing or
                // sending throws.
                AuthManager.authHelper.setAuthListener(null);
                break;
            }
            default:
            {
                try {
                    TokenRet token = TokenRet.fromJson(data);
                    token.getCode();
                    token.getMsg();

                    LoginHelper helper = this.callback;
                    helper.getClass();

                    AuthManager.sendResult(token.getCode(),token.getMsg(),null);

                } catch (Exception e) {
                    e.fillInStackTrace();
                }

                AuthManager.authHelper.setAuthListener(null);
                break;
            }
        }
    }
}
