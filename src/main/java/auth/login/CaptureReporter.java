package auth.login;

import com.mobile.auth.gatewayauth.PreLoginResultListener;

/**
 * The listener TokenListener hands to accelerateLoginPage. Not the capture logger of the same name in
 * app.lifecycle: the shrinker gave two unrelated classes one name. The pre-login result carries no
 * code: it is handed on through the helper with the vendor, or the failure text, as its message.
 */
public final class CaptureReporter implements PreLoginResultListener {
    public final LoginHelper helper;

    public CaptureReporter(LoginHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onTokenSuccess(String vendor) {
        LoginHelper.sendResult(null, vendor, null);
    }

    @Override
    public void onTokenFailed(String vendor, String ret) {
        LoginHelper.sendResult(null, ret, null);
    }
}
