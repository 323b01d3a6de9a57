package app.session5

data class AppInfo(val packageName: String)
