package app.session5

/** An app state event dispatched to the session lifecycle (background, foreground, none). */
abstract class AppStateEvent
