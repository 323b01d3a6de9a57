package com.tencent.flutter.apm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.bugly.bugly_transport.BuglyTransport;
import com.tencent.flutter.apm.launch.FlutterLaunchMonitor;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The "tflutter_apm" channel as the engine drives it. */
@RunWith(RobolectricTestRunner.class)
public class TFlutterApmPluginTest {
    private final List<Object> replies = new ArrayList<>();
    private final List<String> toDart = new ArrayList<>();
    private final BinaryMessenger messenger =
            new BinaryMessenger((channel, message, reply) -> toDart.add(((MethodCall) message).method));

    private void call(String method, Object arguments) {
        messenger.deliver("tflutter_apm", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override public void success(Object result) { replies.add(result); }
            @Override public void notImplemented() { replies.add("not implemented"); }
        });
    }

    @Test
    public void everyMethodGetsAReplyAndAServerConfigReachesDart() {
        new TFlutterApmPlugin().onAttachedToEngine(
                new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
        FlutterLaunchMonitor.onEnterFlutter();
        call("get_last_enter_flutter_timestamp", null);
        call("init_with_option", new HashMap<>());
        call("update_userid", Collections.singletonMap("userId", "u1"));
        call("add_page_action", Collections.singletonMap("pageAction", "open"));
        call("unknown", null);
        assertEquals(List.of(FlutterLaunchMonitor.getLastEnterTimeStamp(), 1, "not implemented"),
                List.of(replies.get(0), replies.get(1), replies.get(4)));
        assertEquals(5, replies.size());

        BuglyTransport.HandleResponse("bugly_config", "bugly_config", 200, "{\"on\":1}");
        call("get_config_json", Collections.singletonMap("userId", "u1"));
        assertEquals("{\"on\":1}", replies.get(5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(List.of(), toDart);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("on_server_config_updated"), toDart);
    }
}
