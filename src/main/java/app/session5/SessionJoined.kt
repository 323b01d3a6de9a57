package app.session5

data class SessionJoined(val localSessionId: String, val awaitCompletion: Boolean) : SessionCommand()
