package com.tencent.bugly.bugly_transport;

import java.util.List;

/** One daily-active-user report. */
public class BuglyReportDauAttributes {
    public String clientIdentify;
    public List features_enabled;
    public Boolean first_report;
    public List sdk_info;
}
