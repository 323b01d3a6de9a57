package com.tencent.bugly.bugly_transport;

/** One Dart exception report. */
public class BuglyReportExceptionInfo {
    public String clientIdentify;
    public String name;
    public String message;
    public String addr;
    public long app_start_time;
    public String stack;
    public String thread;
    public String exceptionType;
    public long sessionTimestamp;
    public Boolean isRunInFront;
}
