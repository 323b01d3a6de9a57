package app.session5

data class NetworkStatus(val online: Boolean)
