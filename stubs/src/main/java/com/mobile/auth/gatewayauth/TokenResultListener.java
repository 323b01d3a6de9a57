// Stand-in for the phone-number auth SDK's TokenResultListener (com.mobile.auth.gatewayauth), which is
// not served on Maven Central: the callback the SDK calls with a token result as a JSON string.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
