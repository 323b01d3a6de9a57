package com.tencent.bugly.bugly_transport;

import java.util.List;

/** One frame-loop (looper) metric report, one entry per stage. */
public class BuglyReportLooperMetricInfo {
    public String clientIdentify;
    public List<LooperMetricData> metricData;

    public static class LooperMetricData {
        public String stage;
        public long totalDuration;
        public long hitchesDuration;
        public long suspendDuration;
        public long timestamp;
        public long totalRefreshCount;
        public List<Long> refreshCounts;
        public List<Long> refreshDuration;
    }
}
