package observer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.session5.SessionManager2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Passes the process lifecycle's start and stop to the session's foreground/background observer.
 */
internal class SessionLifecycleObserver(sessionRepository: SessionManager2) : DefaultLifecycleObserver {
    private val observer = app.session5.SessionLifecycleObserver(
        sessionRepository, CoroutineScope(Dispatchers.Default), "AppInBackgroundObserver"
    )

    override fun onStart(owner: LifecycleOwner) = observer.onForeground("ProcessLifecycle")

    override fun onStop(owner: LifecycleOwner) = observer.onBackground("ProcessLifecycle")
}
