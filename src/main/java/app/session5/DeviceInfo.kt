package app.session5

data class DeviceInfo(val platform: String, val osVersion: String)
