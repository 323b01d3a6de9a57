package app.session5

/** The connection an upload would go over, as SessionHelper.getNetworkType sees it. */
enum class NetworkType {
    WIFI, MOBILE, NONE
}
