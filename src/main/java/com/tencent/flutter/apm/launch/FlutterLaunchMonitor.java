/*
 * Records, in a static field, the wall-clock millisecond time of the last onEnterFlutter call; it
 * reads zero before any call.
 */
package com.tencent.flutter.apm.launch;

public class FlutterLaunchMonitor {

  private static long lastEnterTimeStamp = 0;

  private static final String TAG = "FlutterLaunchMonitor";

  public static void onEnterFlutter() {
    lastEnterTimeStamp = System.currentTimeMillis();
  }

  public static long getLastEnterTimeStamp() {
    return lastEnterTimeStamp;
  }


}
