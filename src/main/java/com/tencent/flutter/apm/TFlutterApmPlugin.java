/*
 * Bridges the Dart side of the APM plugin to BuglyTransport over the tflutter_apm MethodChannel.
 * onAttachedToEngine builds the channel, keeps the application context and creates a BuglyReporter
 * that wraps a fresh BuglyTransport. onMethodCall dispatches on the method name, copies the
 * decoded argument map field by field into the matching Bugly report object, and hands that object
 * to the transport. init_with_option passes the options to the transport and registers the
 * reporter as BuglyTransport's delegate, with this plugin as its ServerConfigListener. In the
 * other direction, onServerConfigUpdated posts a delayed on_server_config_updated call back to
 * Dart on the main thread, and onDetachedFromEngine clears the handler, context and reporter.
 */
package com.tencent.flutter.apm;

import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;

import reporter.ServerConfigListener;
import reporter.BuglyReporter;

import com.tencent.flutter.apm.launch.FlutterLaunchMonitor;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.tencent.bugly.bugly_transport.BuglyOption;
import com.tencent.bugly.bugly_transport.BuglyReportDauAttributes;
import com.tencent.bugly.bugly_transport.BuglyReportExceptionInfo;
import com.tencent.bugly.bugly_transport.BuglyReportJankStackInfo;
import com.tencent.bugly.bugly_transport.BuglyReportLaunchMetricInfo;
import com.tencent.bugly.bugly_transport.BuglyReportLooperMetricInfo;
import com.tencent.bugly.bugly_transport.BuglyTransport;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TFlutterApmPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ServerConfigListener {
    /**
     * Created on attach and dropped on detach; every report and query branch below goes through
     * its transport field.
     */
    private BuglyReporter buglyReporter;
    private static final String TAG = "TFlutterApmPlugin";
    private static final String CHANNEL_NAME = "tflutter_apm";

    /**
     * These strings are the wire names Dart sends as call.method. onMethodCall compares them with
     * equals, so a rename here must be matched on the Dart side or the call falls through to
     * notImplemented.
     */
    private static final String METHOD_GET_DISPLAY_REFRESH_RATE = "get_display_refresh_rate";
    private static final String METHOD_GET_LAST_ENTER_FLUTTER_TIMESTAMP = "get_last_enter_flutter_timestamp";
    private static final String METHOD_INIT_WITH_OPTION = "init_with_option";
    private static final String METHOD_UPDATE_USERID = "update_userid";
    private static final String METHOD_UPDATE_NETTYPE = "update_nettype";
    private static final String METHOD_REPORT_EXCEPTION = "report_exception";
    private static final String METHOD_REPORT_DAU = "report_dau";
    private static final String METHOD_REPORT_LAUNCH_METRIC = "report_launch_metric";
    private static final String METHOD_REPORT_LOOPER_METRIC = "report_looper_metric";
    private static final String METHOD_REPORT_JANK_STACK = "report_jank_stack";
    private static final String METHOD_GET_CONFIG_JSON = "get_config_json";
    private static final String METHOD_UPDATE_PAGE = "add_page_action";

    /** 服务器配置更新时通知 Dart。 */
    private static final String DART_METHOD_ON_SERVER_CONFIG_UPDATED = "on_server_config_updated";

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel mChannel;
    /**
     * Holds the application context, not an Activity one. It is null once detached, which
     * onServerConfigUpdated checks before posting.
     */
    private Context mAppContext;

    /**
     * Static accessor used by the Runnable posted in onServerConfigUpdated to reach this
     * instance's channel.
     */
    public static MethodChannel getChannel(TFlutterApmPlugin plugin) {
        return plugin.mChannel;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The channel name must equal the one the Dart side opens, otherwise no calls arrive here.
        mChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_NAME);
        mChannel.setMethodCallHandler(this);
        mAppContext = flutterPluginBinding.getApplicationContext();

        // Each attach creates a new reporter and transport, so these objects are not carried over
        // from an earlier engine attachment.
        BuglyReporter localBuglyReporter = new BuglyReporter();
        BuglyTransport buglytransport = new BuglyTransport();
        localBuglyReporter.transport = buglytransport;
        buglyReporter = localBuglyReporter;
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Only the handler is cleared; mChannel itself stays referenced, so a Runnable already
        // posted by onServerConfigUpdated can still invoke on it.
        mChannel.setMethodCallHandler(null);
        mAppContext = null;
        buglyReporter = null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every known method replies through result; the ones with nothing to return reply null.
        String method = call.method;
        if (method.equals(METHOD_GET_DISPLAY_REFRESH_RATE)) {
            // Reads the default display's rate through the application context's WindowManager;
            // for a 60 Hz panel the reply is 60.0 as a float.
            WindowManager windowManager = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
            float refreshRate = windowManager.getDefaultDisplay().getRefreshRate();
            result.success(refreshRate); // 设备支持的屏幕刷新率
        } else if (method.equals(METHOD_GET_LAST_ENTER_FLUTTER_TIMESTAMP)) {
            result.success(FlutterLaunchMonitor.getLastEnterTimeStamp());
        } else if (method.equals(METHOD_INIT_WITH_OPTION)) {
            // The standard message codec decodes a Dart map into a HashMap, which is what this
            // cast relies on; a non-map argument throws ClassCastException here.
            Map<String, Object> call_arguments = (HashMap<String, Object>) call.arguments();
            BuglyOption option = new BuglyOption();
            // Each key is looked up by exact name and cast to the type Dart is expected to send; a
            // value of another type throws ClassCastException.
            option.isDebug = (Boolean) call_arguments.get("isDebug");
            option.isTestEnv = (Boolean) call_arguments.get("isTestEnv");
            option.SDKType = (Integer) call_arguments.get("SDKType");
            option.userId = (String) call_arguments.get("userId");
            option.appId = (String) call_arguments.get("appId");
            option.appKey = (String) call_arguments.get("appKey");
            option.bundleId = (String) call_arguments.get("bundleId");
            option.appName = (String) call_arguments.get("appName");
            option.appVersion = (String) call_arguments.get("appVersion");
            option.appChannel = (String) call_arguments.get("appChannel");
            option.buglyVersion = (String) call_arguments.get("buglyVersion");
            option.launchId = (String) call_arguments.get("launchId");
            option.deviceId = (String) call_arguments.get("deviceId");
            option.platform = (String) call_arguments.get("platform");
            // The listener is held through a WeakReference, so the reporter does not keep this
            // plugin reachable. The listener and the delegate are both in place before
            // InitWithOption runs, and the reply of 1 is sent after it returns.
            buglyReporter.listenerRef = new WeakReference<>(this);
            BuglyTransport.SetDelegate(buglyReporter);
            buglyReporter.transport.InitWithOption(mAppContext, option);
            result.success(1);
        } else if (method.equals(METHOD_UPDATE_USERID)) {
            // A missing key yields null, which is passed to the transport unchanged.
            String userId = (String) call.argument("userId");
            buglyReporter.transport.updateUserId(userId);
            result.success(null);
        } else if (method.equals(METHOD_UPDATE_NETTYPE)) {
            String netType = call.argument("netType");
            buglyReporter.transport.updateNetType(netType);
            result.success(null);
        } else if (method.equals(METHOD_REPORT_EXCEPTION)) {
            Map<String, Object> call_arguments = (HashMap<String, Object>) call.arguments();
            BuglyReportExceptionInfo info = new BuglyReportExceptionInfo();
            info.clientIdentify = (String) call_arguments.get("clientIdentify");
            // Every report gets an identifier: when Dart omits clientIdentify, a random UUID is
            // generated, so two such calls get different ids.
            if (info.clientIdentify == null) {
                info.clientIdentify = UUID.randomUUID().toString();
            }
            info.name = (String) call_arguments.get("name");
            info.message = (String) call_arguments.get("message");
            info.addr = (String) call_arguments.get("addr");
            // Numbers go through BuglyReporter.toLong instead of a cast because the codec delivers
            // a Dart int as Integer when it fits in 32 bits and as Long otherwise.
            info.app_start_time = BuglyReporter.toLong(call_arguments.get("app_start_time"));
            info.stack = (String) call_arguments.get("stack");
            info.thread = (String) call_arguments.get("thread");
            info.exceptionType = (String) call_arguments.get("exceptionType");
            info.sessionTimestamp = BuglyReporter.toLong(call_arguments.get("sessionTimestamp"));
            info.isRunInFront = (Boolean) call_arguments.get("isRunInFront");
            buglyReporter.transport.reportException(info);
            result.success(null);
        } else if (method.equals(METHOD_REPORT_DAU)) {
            Map<String, Object> call_arguments = (HashMap<String, Object>) call.arguments();
            BuglyReportDauAttributes attributes = new BuglyReportDauAttributes();
            attributes.clientIdentify = (String) call_arguments.get("clientIdentify");
            if (attributes.clientIdentify == null) {
                attributes.clientIdentify = UUID.randomUUID().toString();
            }
            // The lists are stored as received, without checking their element types.
            attributes.features_enabled = (List) call_arguments.get("features_enabled");
            attributes.first_report = (Boolean) call_arguments.get("first_report");
            attributes.sdk_info = (List) call_arguments.get("sdk_info");
            buglyReporter.transport.ReportDau(attributes);
            result.success(null);
        } else if (method.equals(METHOD_REPORT_LAUNCH_METRIC)) {
            Map<String, Object> call_arguments = (HashMap<String, Object>) call.arguments();
            BuglyReportLaunchMetricInfo info = new BuglyReportLaunchMetricInfo();
            info.clientIdentify = (String) call_arguments.get("clientIdentify");
            if (info.clientIdentify == null) {
                info.clientIdentify = UUID.randomUUID().toString();
            }
            info.isColdLaunch = (Boolean) call_arguments.get("isColdLaunch");
            info.launchCost = BuglyReporter.toLong(call_arguments.get("launchCost"));
            info.startTime = BuglyReporter.toLong(call_arguments.get("startTime"));
            info.tags = (List) call_arguments.get("tags");
            // A missing spans key leaves info.spans unset, while an empty list produces an empty
            // ArrayList, so the two cases reach the transport differently.
            List<Map<String, Object>> spans = (List<Map<String, Object>>) call_arguments.get("spans");
            if (spans != null) {
                info.spans = new ArrayList<>(spans.size());
                // Span maps are converted in list order, and parent/child links are kept only as
                // the parentSpanId strings Dart supplied.
                for (Map<String, Object> spanMap : spans) {
                    BuglyReportLaunchMetricInfo.TraceSpan span = new BuglyReportLaunchMetricInfo.TraceSpan();
                    span.traceId = (String) spanMap.get("traceId");
                    span.spanId = (String) spanMap.get("spanId");
                    span.parentSpanId = (String) spanMap.get("parentSpanId");
                    span.spanName = (String) spanMap.get("spanName");
                    span.startTimeUnixMs = BuglyReporter.toLong(spanMap.get("startTimeUnixMs"));
                    span.endTimeUnixMs = BuglyReporter.toLong(spanMap.get("endTimeUnixMs"));
                    span.kind = (String) spanMap.get("kind");
                    info.spans.add(span);
                }
            }
            buglyReporter.transport.ReportLaunchMetric(info);
            result.success(null);
        } else if (method.equals(METHOD_REPORT_LOOPER_METRIC)) {
            Map<String, Object> call_arguments = (HashMap<String, Object>) call.arguments();
            BuglyReportLooperMetricInfo info = new BuglyReportLooperMetricInfo();
            info.clientIdentify = (String) call_arguments.get("clientIdentify");
            if (info.clientIdentify == null) {
                info.clientIdentify = UUID.randomUUID().toString();
            }
            // Uses the same null-versus-empty handling as spans: with no metricData key,
            // info.metricData stays unset.
            List<Map<String, Object>> metricData = (List<Map<String, Object>>) call_arguments.get("metricData");
            if (metricData != null) {
                info.metricData = new ArrayList<>(metricData.size());
                for (Map<String, Object> metricMap : metricData) {
                    BuglyReportLooperMetricInfo.LooperMetricData data = new BuglyReportLooperMetricInfo.LooperMetricData();
                    data.stage = (String) metricMap.get("stage");
                    data.totalDuration = BuglyReporter.toLong(metricMap.get("totalDuration"));
                    data.hitchesDuration = BuglyReporter.toLong(metricMap.get("hitchesDuration"));
                    data.suspendDuration = BuglyReporter.toLong(metricMap.get("suspendDuration"));
                    data.timestamp = BuglyReporter.toLong(metricMap.get("timestamp"));
                    data.totalRefreshCount = BuglyReporter.toLong(metricMap.get("totalRefreshCount"));
                    // Unlike the outer lists, an empty refreshCounts is treated like a missing one
                    // and leaves data.refreshCounts unset. Otherwise each Integer is widened, so
                    // [16, 33] becomes [16L, 33L].
                    ArrayList<Integer> refreshCounts = (ArrayList<Integer>) metricMap.get("refreshCounts");
                    if (refreshCounts != null && refreshCounts.size() > 0) {
                        data.refreshCounts = new ArrayList<>(refreshCounts.size());
                        for (Integer count : refreshCounts) {
                            data.refreshCounts.add(Long.valueOf(count.longValue()));
                        }
                    }
                    // refreshDuration follows the same rule: null or empty leaves the field unset,
                    // otherwise the values are widened to Long one by one.
                    ArrayList<Integer> refreshDuration = (ArrayList<Integer>) metricMap.get("refreshDuration");
                    if (refreshDuration != null && refreshDuration.size() > 0) {
                        data.refreshDuration = new ArrayList<>(refreshDuration.size());
                        for (Integer duration : refreshDuration) {
                            data.refreshDuration.add(Long.valueOf(duration.longValue()));
                        }
                    }
                    info.metricData.add(data);
                }
            }
            buglyReporter.transport.ReportLooperMetric(info);
            result.success(null);
        } else if (method.equals(METHOD_REPORT_JANK_STACK)) {
            Map<String, Object> call_arguments = (HashMap<String, Object>) call.arguments();
            BuglyReportJankStackInfo info = new BuglyReportJankStackInfo();
            info.clientIdentify = (String) call_arguments.get("clientIdentify");
            if (info.clientIdentify == null) {
                info.clientIdentify = UUID.randomUUID().toString();
            }
            info.TimeCost = BuglyReporter.toLong(call_arguments.get("TimeCost"));
            info.StackInterval = BuglyReporter.toLong(call_arguments.get("StackInterval"));
            info.stage = (String) call_arguments.get("stage");
            // A missing stacks key leaves info.stacks unset; each present entry is appended in
            // order.
            List<Map<String, Object>> stacks = (List<Map<String, Object>>) call_arguments.get("stacks");
            if (stacks != null) {
                info.stacks = new ArrayList<>();
                for (Map<String, Object> stackMap : stacks) {
                    BuglyReportJankStackInfo.stack stackItem = new BuglyReportJankStackInfo.stack();
                    stackItem.type = (String) stackMap.get("type");
                    stackItem.threadName = (String) stackMap.get("threadName");
                    stackItem.threadId = (String) stackMap.get("threadId");
                    // Dart 传来的整数可能是 Integer 或 Long
                    Object repeatCount = stackMap.get("repeatCount");
                    // Defaults to 0 when the key is absent or holds another type. A Long is
                    // narrowed with intValue, keeping only the low 32 bits, so 5000000000L becomes
                    // 705032704.
                    int repeatCountValue = 0;
                    if (repeatCount instanceof Integer) {
                        repeatCountValue = (Integer) repeatCount;
                    } else if (repeatCount instanceof Long) {
                        repeatCountValue = ((Long) repeatCount).intValue();
                    }
                    stackItem.repeatCount = repeatCountValue;
                    Object index = stackMap.get("index");
                    // index is read with the same Integer-or-Long rule and the same 0 default.
                    int indexValue = 0;
                    if (index instanceof Integer) {
                        indexValue = (Integer) index;
                    } else if (index instanceof Long) {
                        indexValue = ((Long) index).intValue();
                    }
                    stackItem.index = indexValue;
                    stackItem.timestamp = BuglyReporter.toLong(stackMap.get("timestamp"));
                    stackItem.callStack = (String) stackMap.get("callStack");
                    // A missing callStack is replaced by an empty string, so stack entries never
                    // carry null in that field.
                    if (stackItem.callStack == null) {
                        stackItem.callStack = "";
                    }
                    info.stacks.add(stackItem);
                }
            }
            buglyReporter.transport.ReportJankStack(info);
            result.success(null);
        } else if (method.equals(METHOD_GET_CONFIG_JSON)) {
            // Unlike the report calls, this one returns data: whatever getConfigJson yields for
            // the given userId is sent back as the reply.
            String userId = (String) call.argument("userId");
            result.success(buglyReporter.transport.getConfigJson(userId));
        } else if (method.equals(METHOD_UPDATE_PAGE)) {
            String page_action = call.argument("pageAction");
            buglyReporter.transport.addPageAction(page_action);
            result.success(null);
        } else {
            // Any other method name is answered with notImplemented, which the Dart side receives
            // as a MissingPluginException.
            result.notImplemented();
        }
    }

    @Override
    public void onServerConfigUpdated() {

        // After detach the context is null, so late config notifications are dropped instead of
        // being posted.
        if(mAppContext == null)
            return ;

        // Channel calls to Dart must be made on the platform main thread, so the invoke is posted
        // to the main looper, whichever thread delivered the update. It fires 3000 ms later.
        Handler handler = new Handler(mAppContext.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Passes no arguments and no result callback, so any reply or error from Dart is
                // ignored. The channel is looked up when the Runnable runs, not when it is posted.
                getChannel(TFlutterApmPlugin.this).invokeMethod(DART_METHOD_ON_SERVER_CONFIG_UPDATED, null, null);
            }
        },3000);
    }
}
