// Stand-in for the phone-number auth SDK's PhoneNumberAuthHelper (com.mobile.auth.gatewayauth). The
// sign-in service behind it can't be had here: it keeps the result listener and has no login page.
package com.mobile.auth.gatewayauth;

public class PhoneNumberAuthHelper {
    public TokenResultListener authListener;

    public void setAuthListener(TokenResultListener listener) {
        authListener = listener;
    }

    /** No login page is shown by the stand-in, so there is nothing to prepare. */
    public void accelerateLoginPage(int timeoutMillis, PreLoginResultListener listener) {
    }

    /** No loading animation is shown by the stand-in. */
    public void hideLoginLoading() {
    }
}
