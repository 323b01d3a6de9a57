// Stand-in for the phone-number auth SDK's PhoneNumberAuthHelper (com.mobile.auth.gatewayauth). The
// sign-in service behind it can't be had here: it keeps the result and pre-login listeners and has no
// login page.
package com.mobile.auth.gatewayauth;

public class PhoneNumberAuthHelper {
    public TokenResultListener authListener;
    public PreLoginResultListener preLoginListener;

    public void setAuthListener(TokenResultListener listener) {
        authListener = listener;
    }

    /** No login page is shown by the stand-in, so there is nothing to prepare; the listener is kept. */
    public void accelerateLoginPage(int timeoutMillis, PreLoginResultListener listener) {
        preLoginListener = listener;
    }

    /** No loading animation is shown by the stand-in. */
    public void hideLoginLoading() {
    }
}
