// Stand-in for com.uxcam.flutteruxcam.FlutterUxcamPlugin (the SDK's Flutter plug-in, not part of this
// build): the method channel a plug-in instance talks on (b).
package com.uxcam.flutteruxcam;

import io.flutter.plugin.common.MethodChannel;

public class FlutterUxcamPlugin {
    public MethodChannel channel;

    public static MethodChannel b(Object plugin) {
        return ((FlutterUxcamPlugin) plugin).channel;
    }
}
