package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tencent.bugly.bugly_transport.BuglyHttpClient;
import com.tencent.bugly.bugly_transport.BuglyOption;
import com.tencent.bugly.bugly_transport.BuglySendCache;
import com.tencent.bugly.bugly_transport.BuglyTransport;
import com.tencent.flutter.apm.TFlutterApmPlugin;
import com.tencent.flutter.apm.launch.FlutterLaunchMonitor;
import com.tencent.rflutter.apm.base.RMonitorBasePlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Does the Flutter engine's part for the two APM plug-ins (attach, each channel method, the connectivity
 * stream) and runs the JSON transport against an HTTP server on 127.0.0.1 that it starts itself.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterPlugins {
    private final List<String> toDart = new CopyOnWriteArrayList<>();
    private final List<String> serverGot = new CopyOnWriteArrayList<>();
    private BinaryMessenger messenger;

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HttpServer server = startServer(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
        messenger = new BinaryMessenger((channel, message, reply) -> {
            String text = message instanceof MethodCall ? "call " + ((MethodCall) message).method : "event " + message;
            toDart.add(text);
            System.out.println("  Dart <- " + channel + ": " + text);
        });
        FlutterPluginBinding binding = new FlutterPluginBinding(app, messenger);

        System.out.println("== tflutter_apm (reports go to " + url + ")");
        BuglyTransport.reportUrl = url;
        TFlutterApmPlugin apm = new TFlutterApmPlugin();
        apm.onAttachedToEngine(binding);
        FlutterLaunchMonitor.onEnterFlutter();
        call("tflutter_apm", "get_display_refresh_rate", null);
        call("tflutter_apm", "get_last_enter_flutter_timestamp", null);
        call("tflutter_apm", "init_with_option", map("isDebug", true, "isTestEnv", true, "SDKType", 1, "userId", "u1",
                "appId", "demo-app", "appKey", "demo-key", "appVersion", "1.0", "platform", "android"));
        waitFor(() -> toDart.contains("call on_server_config_updated"), "server config -> on_server_config_updated");
        call("tflutter_apm", "get_config_json", map("userId", "u1"));
        call("tflutter_apm", "update_userid", map("userId", "u2"));
        call("tflutter_apm", "update_nettype", map("netType", "wifi"));
        call("tflutter_apm", "add_page_action", map("pageAction", "open:/home"));
        call("tflutter_apm", "report_exception", map("name", "StateError", "message", "bad state",
                "app_start_time", 1700000000000L, "stack", "#0 main", "isRunInFront", true));
        call("tflutter_apm", "report_dau", map("first_report", true, "features_enabled", Arrays.asList("launch")));
        call("tflutter_apm", "report_launch_metric", map("isColdLaunch", true, "launchCost", 850, "startTime", 1700000000000L,
                "spans", Arrays.asList(map("traceId", "t1", "spanId", "s1", "spanName", "first_frame",
                        "startTimeUnixMs", 1700000000000L, "endTimeUnixMs", 1700000000850L))));
        call("tflutter_apm", "report_looper_metric", map("metricData", Arrays.asList(map("stage", "home",
                "totalDuration", 1000, "refreshCounts", new java.util.ArrayList<>(Arrays.asList(58, 2))))));
        call("tflutter_apm", "report_jank_stack", map("TimeCost", 320, "stage", "home",
                "stacks", Arrays.asList(map("type", "main", "threadName", "ui", "repeatCount", 3, "callStack", "#0 build"))));
        call("tflutter_apm", "no_such_method", null);
        waitFor(() -> serverGot.size() >= 6, "the five reports");

        System.out.println("== com.tencent.rflutter.apm/base");
        RMonitorBasePlugin base = new RMonitorBasePlugin();
        base.onAttachedToEngine(binding);
        call("com.tencent.rflutter.apm/base", "isAttachToContainer", null);
        base.onAttachedToActivity(new ActivityPluginBinding() { });
        call("com.tencent.rflutter.apm/base", "isAttachToContainer", null);
        call("com.tencent.rflutter.apm/base", "getAppInfo", null);
        call("com.tencent.rflutter.apm/base", "getDeviceInfo", null);
        call("com.tencent.rflutter.apm/base", "getDeviceStatus", null);
        call("com.tencent.rflutter.apm/base", "checkConnectivity", null);
        call("com.tencent.rflutter.apm/base", "no_such_method", null);
        System.out.println("== com.tencent.rflutter.apm/connectivity");
        call("com.tencent.rflutter.apm/connectivity", "listen", null);
        System.out.println("  (the device switches to Wi-Fi)");
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(2));
        }
        shadowOf(Looper.getMainLooper()).idle();
        call("com.tencent.rflutter.apm/connectivity", "cancel", null);
        base.onDetachedFromEngine(binding);
        apm.onDetachedFromEngine(binding);

        System.out.println("== transport: send cache and retry");
        File root = BuglySendCache.Companion.getInstance().getRootDir();
        System.out.println("  sending dir after the replies: " + list(new File(root, "sending")));
        int port = server.getAddress().getPort();
        server.stop(0);
        System.out.println("  (server down) post {\"kind\":\"offline\"}");
        BuglyHttpClient.HttpsPostJson(url, "{\"kind\":\"offline\"}", "report", "custom");
        waitFor(() -> list(new File(root, "retry")).length() > 2, "the failed post to land in retry/");
        System.out.println("  retry dir after the failed post: " + list(new File(root, "retry")));
        server = startServer(port);
        System.out.println("  (server up again) the transport starts anew");
        new BuglyTransport().InitWithOption(app, new BuglyOption());
        waitFor(() -> list(new File(root, "retry")).equals("[]"), "the retried post");
        System.out.println("  retry dir after the resend: " + list(new File(root, "retry")));
        server.stop(0);
    }

    private void call(String channel, String method, Object arguments) {
        messenger.deliver(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("  " + method + " -> " + result);
            }

            @Override
            public void notImplemented() {
                System.out.println("  " + method + " -> not implemented");
            }
        });
    }

    private HttpServer startServer(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String key = exchange.getRequestHeaders().getFirst("X-ENCRYPTION-KEY");
            String json;
            try {
                json = key == null ? new String(body, StandardCharsets.UTF_8) : decrypt(body, key);
            } catch (Exception e) {
                json = "undecryptable: " + e;
            }
            serverGot.add(json);
            System.out.println("  server got (" + (key == null ? "plain" : exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    + "): " + json);
            byte[] reply = (key == null ? "{\"sampleRate\":1.0,\"enabled\":true}" : "{\"code\":0}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The body format the transport writes: gzip, then AES/CBC with key SHA-256(header key), IV its first 16 bytes. */
    private static String decrypt(byte[] body, String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, "AES"), new IvParameterSpec(Arrays.copyOf(hash, 16)));
        byte[] gzipped = cipher.doFinal(body);
        return new String(new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Runs the main looper (and its clock) until the condition holds, for up to 10 s. */
    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        System.out.println(condition.getAsBoolean() ? "  (waited for " + what + ")" : "  (gave up waiting for " + what + ")");
    }

    private static String list(File dir) {
        String[] names = dir.list();
        return names == null ? "[]" : Arrays.toString(names);
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
