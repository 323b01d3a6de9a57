package com.tencent.bugly.bugly_transport;

import android.content.Context;

import com.alibaba.fastjson2.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import reporter.BuglyReporter;

/**
 * The report transport the APM plug-in drives (a native library in the original). Each report goes out
 * as JSON through BuglyHttpClient to reportUrl; the server's replies come back through
 * BuglyHttpClient.NativeHandleResponse, and a "bugly_config" reply becomes the config that
 * getConfigJson returns.
 */
public class BuglyTransport {
    /** Where the config request and the reports go. Set by the host; no address is built in, and nothing is sent while it is null. */
    public static String reportUrl;
    private static BuglyReporter delegate;
    private static String configJson;

    private BuglyOption option;
    private String netType;
    private final List<String> pageActions = new ArrayList<>();

    public static void SetDelegate(BuglyReporter reporter) {
        delegate = reporter;
    }

    /** Asks the server for its config, then resends the reports a failed send left in the retry dir. */
    public void InitWithOption(Context context, BuglyOption option) {
        this.option = option;
        BuglySendCache cache = BuglySendCache.Companion.getInstance();
        cache.setRootDir(new File(context.getFilesDir(), "bugly_transport"));
        post("bugly_config", "bugly_config", null);
        File[] retries = cache.retryDir().listFiles();
        for (File file : retries == null ? new File[0] : retries) {
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                int eol = text.indexOf('\n');
                BuglyHttpClient.RetryHttpsPostJson(text.substring(0, eol), text.substring(eol + 1), file.getPath());
            } catch (IOException e) {
                LogUtils.e("BuglyTransport", "retry read error:" + e);
            }
        }
    }

    public void updateUserId(String userId) {
        option.userId = userId;
    }

    public void updateNetType(String netType) {
        this.netType = netType;
    }

    public void addPageAction(String pageAction) {
        pageActions.add(pageAction);
    }

    public void reportException(BuglyReportExceptionInfo info) {
        post("report", "exception", info);
    }

    public void ReportDau(BuglyReportDauAttributes attributes) {
        post("report", "dau", attributes);
    }

    public void ReportLaunchMetric(BuglyReportLaunchMetricInfo info) {
        post("report", "launch_metric", info);
    }

    public void ReportLooperMetric(BuglyReportLooperMetricInfo info) {
        post("report", "looper_metric", info);
    }

    public void ReportJankStack(BuglyReportJankStackInfo info) {
        post("report", "jank_stack", info);
    }

    /** The config JSON of the last "bugly_config" reply, or null before one arrived. */
    public Object getConfigJson(String userId) {
        return configJson;
    }

    /** The reply hook (native in the original): a config reply is kept and the plug-in is told. */
    public static void HandleResponse(String baseType, String subType, int statusCode, String body) {
        if (baseType.equals("bugly_config") && statusCode == 200) {
            configJson = body;
            if (delegate != null) {
                delegate.notifyServerConfigUpdated();
            }
        }
    }

    private void post(String baseType, String subType, Object data) {
        if (reportUrl == null) return; // nothing is sent until the host names the server
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("option", option);
        json.put("netType", netType);
        json.put("pageActions", pageActions);
        json.put(subType, data);
        BuglyHttpClient.HttpsPostJson(reportUrl, JSON.toJSONString(json), baseType, subType);
    }
}
