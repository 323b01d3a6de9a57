package com.tencent.bugly.bugly_transport;

import java.util.List;

/** One jank report with the stacks sampled during it. */
public class BuglyReportJankStackInfo {
    public String clientIdentify;
    public long TimeCost;
    public long StackInterval;
    public String stage;
    public List<stack> stacks;

    public static class stack {
        public String type;
        public String threadName;
        public String threadId;
        public int repeatCount;
        public int index;
        public long timestamp;
        public String callStack;
    }
}
