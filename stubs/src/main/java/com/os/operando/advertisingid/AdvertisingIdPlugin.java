// Stand-in for com.os.operando.advertisingid.AdvertisingIdPlugin (advertising_id Flutter plug-in, not
// served here): its static replies with the advertising id (d) and the limit-tracking flag (b).
package com.os.operando.advertisingid;

import io.flutter.plugin.common.MethodChannel;

public class AdvertisingIdPlugin {
    public static void d(MethodChannel.Result result, String advertisingId) {
        result.success(advertisingId);
    }

    public static void b(MethodChannel.Result result, boolean limitAdTracking) {
        if (result != null) {
            result.success(limitAdTracking);
        }
    }
}
