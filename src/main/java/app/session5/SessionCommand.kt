package app.session5

/**
 * What a stop request decided: carry out a plan (Execute), join a stop already running
 * (SessionJoined) or skip (SkipEvent).
 */
sealed class SessionCommand
