/*
 * Builds one process-wide coroutine scope on the default dispatcher with a supervisor job, so a
 * failing child coroutine does not cancel the scope or its sibling coroutines.
 */
package app.session5;

public abstract class AppScope {
    public static final kotlinx.coroutines.CoroutineScope scope;

    static {
        kotlinx.coroutines.CompletableJob job = kotlinx.coroutines.SupervisorKt.SupervisorJob(null);
        kotlinx.coroutines.CoroutineDispatcher dispatcher = kotlinx.coroutines.Dispatchers.getDefault();
        scope = kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(dispatcher.plus(job));
    }
}
