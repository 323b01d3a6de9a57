package metrics

/** The device metrics the container builds once. */
class DeviceMetrics
