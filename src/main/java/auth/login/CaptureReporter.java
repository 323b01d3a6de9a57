package auth.login;

import com.mobile.auth.gatewayauth.PreLoginResultListener;

/**
 * The listener TokenListener hands to accelerateLoginPage. Not the capture logger of the same name in
 * app.lifecycle: the shrinker gave two unrelated classes one name. Speeding up the login page needs no
 * answer; the token itself arrives through TokenListener.
 */
public final class CaptureReporter implements PreLoginResultListener {
    public final LoginHelper helper;

    public CaptureReporter(LoginHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onTokenSuccess(String vendor) {
    }

    @Override
    public void onTokenFailed(String vendor, String ret) {
    }
}
