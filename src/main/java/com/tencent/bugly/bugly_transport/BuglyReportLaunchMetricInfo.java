package com.tencent.bugly.bugly_transport;

import java.util.List;

/** One launch-time report with its trace spans. */
public class BuglyReportLaunchMetricInfo {
    public String clientIdentify;
    public Boolean isColdLaunch;
    public long launchCost;
    public long startTime;
    public List tags;
    public List<TraceSpan> spans;

    public static class TraceSpan {
        public String traceId;
        public String spanId;
        public String parentSpanId;
        public String spanName;
        public long startTimeUnixMs;
        public long endTimeUnixMs;
        public String kind;
    }
}
