// Stand-in for the phone-number auth SDK's PreLoginResultListener (com.mobile.auth.gatewayauth): the
// callback of accelerateLoginPage.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String ret);
}
