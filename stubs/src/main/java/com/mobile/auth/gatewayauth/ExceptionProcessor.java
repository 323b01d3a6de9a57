// Stand-in for the phone-number auth SDK's ExceptionProcessor (com.mobile.auth.gatewayauth): the
// SDK's sink for exceptions caught in its own code; the stand-in prints them.
package com.mobile.auth.gatewayauth;

public final class ExceptionProcessor {
    public static void processException(Throwable t) {
        t.printStackTrace();
    }
}
