package com.tencent.bugly.bugly_transport;

/** Start-up options of the transport, filled from Dart's init_with_option arguments. */
public class BuglyOption {
    public Boolean isDebug;
    public Boolean isTestEnv;
    public Integer SDKType;
    public String userId;
    public String appId;
    public String appKey;
    public String bundleId;
    public String appName;
    public String appVersion;
    public String appChannel;
    public String buglyVersion;
    public String launchId;
    public String deviceId;
    public String platform;
}
