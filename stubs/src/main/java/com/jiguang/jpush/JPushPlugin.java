// Stand-in for com.jiguang.jpush.JPushPlugin (JPush Flutter plug-in, not served here): its static
// hand-off of a registration id to the Dart side.
package com.jiguang.jpush;

import io.flutter.plugin.common.MethodChannel;

public class JPushPlugin {
    public static void a(MethodChannel channel, String registrationId) {
        channel.invokeMethod("onReceiveRegistrationId", registrationId, null);
    }
}
