package ga;

/** Device info reported by getDeviceInfo, collected once per process. */
public class AutoStopRequest {
    public String deviceId;
    public String deviceName;
    public String systemVersion;
    public String cpuArch;
    public String cpuName;
    public String brand;
    public long totalDiskSpace;
    public long totalMemory;
    public long totalSdCard;
    public String romId;
    public boolean isRoot;
    public boolean is64Bit;
}
