package com.tencent.rflutter.apm.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The base channel and the connectivity stream as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class RMonitorBasePluginTest {
    private final List<Object> replies = new ArrayList<>();
    private final List<Object> events = new ArrayList<>();
    private final BinaryMessenger messenger = new BinaryMessenger((channel, message, reply) -> events.add(message));

    private Object call(String channel, String method) {
        messenger.deliver(channel, new MethodCall(method, null), new MethodChannel.Result() {
            @Override public void success(Object result) { replies.add(result); }
            @Override public void notImplemented() { replies.add("not implemented"); }
        });
        return replies.get(replies.size() - 1);
    }

    @Test
    public void answersFromTheDeviceAndStreamsConnectivity() {
        Context app = RuntimeEnvironment.getApplication();
        RMonitorBasePlugin plugin = new RMonitorBasePlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
        String base = "com.tencent.rflutter.apm/base";

        assertEquals(false, call(base, "isAttachToContainer"));
        plugin.onAttachedToActivity(new ActivityPluginBinding() { });
        assertEquals(true, call(base, "isAttachToContainer"));
        assertEquals(app.getPackageName(), ((Map<?, ?>) call(base, "getAppInfo")).get("bundleId"));
        String deviceId = (String) ((Map<?, ?>) call(base, "getDeviceInfo")).get("deviceId");
        assertTrue(deviceId.matches("[0-9a-f]{32}"));
        assertEquals(deviceId, app.getSharedPreferences("BUGLY_FLUTTER_PERF", Context.MODE_PRIVATE).getString("DEVICE_ID", ""));
        assertTrue((Long) ((Map<?, ?>) call(base, "getDeviceStatus")).get("freeMemory") > 0);
        assertEquals("mobile", call(base, "checkConnectivity"));
        assertEquals("not implemented", call(base, "getBatteryLevel"));

        call("com.tencent.rflutter.apm/connectivity", "listen");
        assertEquals(List.of("mobile"), events);
    }
}
