/*
 * Bridges a Flutter engine to Android device facts. onAttachedToEngine keeps the application
 * context, serves a method channel through methodCallHandler, and streams connectivity through a
 * NetworkStateHandler on an event channel. The handler answers getAppInfo, getDeviceInfo and
 * getDeviceStatus with maps built from PackageManager, system services, StatFs and /proc/meminfo,
 * and also answers isAttachToContainer and checkConnectivity. Static device facts are gathered
 * once into the shared DeviceUtil.deviceInfo and reused, while device status is read again on
 * every call. Activity callbacks only toggle attachedToActivity, and onAttachedToEngine must run
 * before onDetachedFromEngine, which drops both channels.
 */
package com.tencent.rflutter.apm.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import fa.NetworkStateHandler;

import ga.AutoStopRequest;
import ga.DeviceUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import l0.PermissionUtil;

import pe.AppUtils;

import text.TextFormat;

public class RMonitorBasePlugin implements FlutterPlugin, ActivityAware {

  /**
   * Application context from the engine binding; it is null until onAttachedToEngine and is not
   * cleared on detach.
   */
  public Context context;
  public MethodChannel methodChannel;
  public EventChannel eventChannel;
  public NetworkStateHandler connectivityHandler;
  /**
   * True from onAttachedToActivity until onDetachedFromActivity; the config-change callbacks leave
   * it as is, so it stays true across a rotation.
   */
  public boolean attachedToActivity = false;

  /**
   * Dispatches by method name; each branch that completes replies through result once, and an
   * unknown name gets notImplemented.
   */
  public final MethodChannel.MethodCallHandler methodCallHandler = new MethodChannel.MethodCallHandler() {
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      if (call.method.equals("getAppInfo")) {
        HashMap<String, Object> info = new HashMap<>();

        // appName stays null when the context, the package manager, the application info or the
        // label is null.
        String appName = null;
        if (context != null) {
          PackageManager mPackageManager = context.getPackageManager();
          ApplicationInfo mApplicationInfo = context.getApplicationInfo();

          if (mPackageManager != null && mApplicationInfo != null) {
            CharSequence sequence = mPackageManager.getApplicationLabel(mApplicationInfo);

            if (sequence != null) {
              appName = sequence.toString();
            }
          }

        }
        info.put("appName", appName);
        info.put("bundleId", context == null ? null : context.getPackageName());
        PackageInfo packageInfo = AppUtils.getPackageInfo(context);
        // A missing PackageInfo yields "" for appVersion and -1 for appVersionCode.
        info.put("appVersion", packageInfo != null ? packageInfo.versionName : "");
        PackageInfo pkgInfo = AppUtils.getPackageInfo(context);
        info.put("appVersionCode", pkgInfo != null ? pkgInfo.versionCode : -1);
        Context context = RMonitorBasePlugin.this.context;
        // processName is null when the running-process list is null, "" when no entry has this
        // pid, and otherwise the name of the first matching entry.
        String processName = null;
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List l = mActivityManager.getRunningAppProcesses();
        if (l != null) {
          processName = "";
          Iterator i = l.iterator();
          while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info2 = (ActivityManager.RunningAppProcessInfo) (i.next());
            if (info2.pid == pid) {
              // 根据进程的信息获取当前进程的名字
              processName = info2.processName;
              break;
            }
          }
        }
        info.put("processName", processName);
        result.success(info);

      } else if (call.method.equals("getDeviceInfo")) {
        Context loadContext = RMonitorBasePlugin.this.context;
        // Device facts are built once under DeviceUtil.lock, and null is checked again inside the
        // lock so two racing calls don't both build the object; later calls reuse the cached
        // object.
        if (DeviceUtil.deviceInfo == null) {
          synchronized (DeviceUtil.lock) {
            if (DeviceUtil.deviceInfo == null) {
              DeviceUtil.deviceInfo = new AutoStopRequest();
              {
                // deviceId is "fail" without a context; otherwise it is read from private
                // SharedPreferences, or on first use made from a random UUID with its dashes
                // removed (36 characters become 32) and saved with apply, so the same ID returns
                // on later launches.
                String id = "fail";
                if (loadContext != null) {
                  SharedPreferences sp = loadContext.getSharedPreferences("BUGLY_FLUTTER_PERF", Context.MODE_PRIVATE);
                  id = sp.getString("DEVICE_ID", "");
                  if (TextUtils.isEmpty(id)) {
                    id = UUID.randomUUID().toString();
                    if (!TextUtils.isEmpty(id)) {
                      id = id.replaceAll("-", "");
                    }
                    if (!TextUtils.isEmpty(id)) {
                      sp.edit().putString("DEVICE_ID", id).apply();
                    } else {
                      id = "fail";
                    }
                  }
                }

                DeviceUtil.deviceInfo.deviceId = id;
              }
              DeviceUtil.deviceInfo.deviceName = Build.MODEL;
              // Joins release and API level, e.g. release 13 at SDK 33 gives "13,level 33".
              DeviceUtil.deviceInfo.systemVersion = Build.VERSION.RELEASE + ",level " + Build.VERSION.SDK_INT;
              {
                // cpuArch is the first entry of the abilist property, falling back to the abi
                // property and then to the JVM os.arch; an empty or "fail" value counts as
                // missing, and "arm64-v8a,armeabi-v7a" gives "arm64-v8a".
                String arch = null;
                String abiLists = DeviceUtil.readProperty(loadContext, "ro.product.cpu.abilist");
                if (TextUtils.isEmpty(abiLists) || abiLists.equals("fail")) {
                  abiLists = DeviceUtil.readProperty(loadContext, "ro.product.cpu.abi");
                }
                if (!(TextUtils.isEmpty(abiLists) || abiLists.equals("fail"))) {
                  arch = abiLists.split(",")[0];
                }
                if (arch == null) {
                  arch = System.getProperty("os.arch");
                }
                DeviceUtil.deviceInfo.cpuArch = arch;
              }
              DeviceUtil.deviceInfo.cpuName = DeviceUtil.readProperty(loadContext, "ro.board.platform");
              DeviceUtil.deviceInfo.brand = Build.BRAND;
              {
                // Total data-partition size is block count times block size, e.g. 1,000,000 blocks
                // of 4096 bytes give 4,096,000,000 bytes; both factors are longs here, so the
                // product is computed in 64 bits.
                File path = Environment.getDataDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();

                DeviceUtil.deviceInfo.totalDiskSpace = totalBlocks * blockSize;
              }
              DeviceUtil.deviceInfo.totalMemory = DeviceUtil.getTotalMemory();
              {
                // totalSdCard stays -1 unless external storage reports MEDIA_MOUNTED.
                long sdTotal = -1;
                String status = Environment.getExternalStorageState();

                if (status.equals(Environment.MEDIA_MOUNTED)) {
                  File path = Environment.getExternalStorageDirectory();
                  StatFs stat = new StatFs(path.getPath());
                  long blockSize = stat.getBlockSize();
                  long totalBlocks = stat.getBlockCount();

                  sdTotal = totalBlocks * blockSize;
                }

                DeviceUtil.deviceInfo.totalSdCard = sdTotal;
              }
              DeviceUtil.deviceInfo.romId = DeviceUtil.getRomId(loadContext);
              {
                // isRoot is true if any path in DeviceUtil.rootPaths exists or if the build tags
                // contain "test-keys"; the loop stops at the first existing path.
                boolean isRoot = false;
                for (String path : DeviceUtil.rootPaths) {
                  if (new File(path).exists()) {
                    isRoot = true;
                    break;
                  }
                }
                String TAGS = android.os.Build.TAGS;
                DeviceUtil.deviceInfo.isRoot = (TAGS != null && TAGS.contains("test-keys")) || isRoot;
              }
              DeviceUtil.deviceInfo.is64Bit = android.os.Process.is64Bit();
            }
          }
        }

        // Reads the cached object, so values such as total disk and the root flag are those found
        // by the first call in the process.
        AutoStopRequest deviceInfo = DeviceUtil.deviceInfo;
        HashMap<String, Object> map = new HashMap<>();
        map.put("deviceId", deviceInfo.deviceId);
        map.put("deviceName", deviceInfo.deviceName);
        map.put("systemVersion", deviceInfo.systemVersion);
        map.put("cpuArch", deviceInfo.cpuArch);
        map.put("cpuName", deviceInfo.cpuName);
        map.put("brand", deviceInfo.brand);
        map.put("totalDiskSpace", deviceInfo.totalDiskSpace);
        map.put("totalMemory", deviceInfo.totalMemory);
        map.put("totalSDCard", deviceInfo.totalSdCard);
        map.put("romId", deviceInfo.romId);
        map.put("isRoot", deviceInfo.isRoot);
        map.put("is64Bit", deviceInfo.is64Bit);
        result.success(map);
      } else if (call.method.equals("getDeviceStatus")) {
        // Unlike getDeviceInfo, every value here is read again on each call; -1 marks free memory
        // or SD space that could not be read.
        Context loadContext = RMonitorBasePlugin.this.context;

        long freeDisk;
        long freeMemory = -1;
        long freeSdCard = -1;
        String networkType;
        {
          // Free disk uses the blocks available to applications, times block size, on the data
          // partition.
          File path = Environment.getDataDirectory();
          StatFs stat = new StatFs(path.getPath());
          long blockSize = stat.getBlockSize();
          long availableBlocks = stat.getAvailableBlocks();

          freeDisk = availableBlocks * blockSize;
        }
        {
          FileReader localFileReader = null;
          BufferedReader localBufferedReader = null;
          try {
            localFileReader = new FileReader("/proc/meminfo");
            localBufferedReader = new BufferedReader(
                localFileReader, 2048);
            // Free memory is MemFree + Buffers + Cached, found by name (MemAvailable, which
            // already holds MemFree, is not added). A total below zero, or a read error, leaves -1.
            localBufferedReader.readLine();
            // freeMemory becomes 0 only after the file opens and its first line is read, so an
            // IOException before this point leaves -1, while one in the middle of the loop keeps
            // the partial sum.
            freeMemory = 0;
            for (String line; (line = localBufferedReader.readLine()) != null; ) {
              if (line.startsWith("MemFree:") || line.startsWith("Buffers:") || line.startsWith("Cached:")) {
                freeMemory += DeviceUtil.parseMemValue(line);
              }
            }
            if (freeMemory < 0) {
              freeMemory = -1;
            }
          } catch (IOException ioEx1) {
            ioEx1.printStackTrace();
          } finally {
            // The two reader layers are closed one after the other, each in its own try, so a
            // failure closing one still lets the other close; close errors are only printed.
            if (localBufferedReader != null) {
              try {
                localBufferedReader.close();
              } catch (IOException ioEx) {
                ioEx.printStackTrace();
              }
            }
            if (localFileReader != null) {
              try {
                localFileReader.close();
              } catch (IOException ioEx) {
                ioEx.printStackTrace();
              }
            }
          }
        }
        {
          String status = Environment.getExternalStorageState();
          // freeSdCard stays -1 unless external storage is mounted.
          if (status.equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();

            freeSdCard = availableBlocks * blockSize;
          }
        }
        {
          // networkType is "unknown" when there is no active network or the type is neither WiFi
          // nor mobile; mobile without READ_PHONE_STATE gives "MOBILE(unknown)", because the
          // subtype is only queried when that permission is granted.
          ConnectivityManager connectivityMgr = (ConnectivityManager)
              loadContext.getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo info = connectivityMgr.getActiveNetworkInfo();
          if (info == null) {
            networkType = "unknown";
          } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = "WIFI";
          } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            if (PermissionUtil.checkPermission(loadContext, "android.permission.READ_PHONE_STATE")
                != PackageManager.PERMISSION_GRANTED) {
              networkType = "MOBILE(unknown)";
            } else {
              TelephonyManager tm = (TelephonyManager) loadContext
                  .getSystemService(Context.TELEPHONY_SERVICE);
              if (tm == null) {
                networkType = "unknown";
              } else {
                // Codes not listed below fall to default and report "unknown".
                int mobileType = tm.getNetworkType();
                switch (mobileType) {
                  // These types have no fixed name here. Their label is built from the type code,
                  // "MOBILE(" and ")".
                  case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                  case TelephonyManager.NETWORK_TYPE_GSM:
                  case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                  case TelephonyManager.NETWORK_TYPE_IWLAN:
                    networkType = TextFormat.concat(new StringBuilder("MOBILE("), mobileType, ")");
                    break;
                  case TelephonyManager.NETWORK_TYPE_1xRTT:
                    networkType = "1xRTT";
                    break;
                  case TelephonyManager.NETWORK_TYPE_CDMA:
                    networkType = "CDMA";
                    break;
                  case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkType = "EDGE";
                    break;
                  case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    networkType = "EVDO_0";
                    break;
                  case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    networkType = "EVDO_A";
                    break;
                  case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkType = "GPRS";
                    break;
                  case TelephonyManager.NETWORK_TYPE_HSDPA:
                    networkType = "HSDPA";
                    break;
                  case TelephonyManager.NETWORK_TYPE_HSPA:
                    networkType = "HSPA";
                    break;
                  case TelephonyManager.NETWORK_TYPE_HSUPA:
                    networkType = "HSUPA";
                    break;
                  case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkType = "UMTS";
                    break;
                  case TelephonyManager.NETWORK_TYPE_EHRPD:
                    networkType = "eHRPD";
                    break;
                  case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    networkType = "EVDO_B";
                    break;
                  case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkType = "HSPA+";
                    break;
                  case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkType = "iDen";
                    break;
                  case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = "LTE";
                    break;
                  default:
                    networkType = "unknown";
                    break;
                }
              }
            }
          } else {
            networkType = "unknown";
          }
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("freeMemory", freeMemory);
        map.put("freeDiskSpace", freeDisk);
        map.put("freeSDCard", freeSdCard);
        map.put("networkType", networkType);
        result.success(map);
      } else if (call.method.equals("isAttachToContainer")) {
        // Reports the flag kept by the activity callbacks, so it is false before any activity
        // attaches.
        result.success(attachedToActivity);
      } else if (call.method.equals("checkConnectivity")) {
        result.success(AppUtils.checkConnectivity(context));
      } else {
        result.notImplemented();
      }
    }
  };

  public RMonitorBasePlugin() {
  }

  @Override
  public final void onAttachedToEngine(FlutterPluginBinding binding) {
    // The application context is kept, not an activity one, so it stays valid while activities
    // come and go.
    context = binding.getApplicationContext();
    BinaryMessenger binaryMessenger = binding.getBinaryMessenger();
    Context loadedContext = context;

    methodChannel = new MethodChannel(binaryMessenger, "com.tencent.rflutter.apm/base");
    methodChannel.setMethodCallHandler(methodCallHandler);

    // Both channel names must match the names used on the Dart side, or calls and events go
    // unanswered.
    eventChannel = new EventChannel(binaryMessenger, "com.tencent.rflutter.apm/connectivity");
    connectivityHandler = new NetworkStateHandler(loadedContext);
    eventChannel.setStreamHandler(connectivityHandler);
  }

  @Override
  public final void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Assumes onAttachedToEngine ran first, since every field here is dereferenced; handlers are
    // unset before the references are nulled, and onCancel(null) is called directly so the
    // connectivity handler gets its cancel call even if the Dart side never cancelled the stream.
    methodChannel.setMethodCallHandler(null);
    methodChannel = null;
    eventChannel.setStreamHandler(null);
    connectivityHandler.onCancel(null);
    eventChannel = null;
    connectivityHandler = null;
  }

  @Override
  public final void onAttachedToActivity(ActivityPluginBinding binding) {
    attachedToActivity = true;
  }

  @Override
  public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
  }

  @Override
  public final void onDetachedFromActivityForConfigChanges() {
  }

  @Override
  public final void onDetachedFromActivity() {
    attachedToActivity = false;
  }

}
