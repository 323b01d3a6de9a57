package app.session5;

public abstract class AppScope {
    public static final scopes.ManagedScope scope;

    static {
        kotlinx.coroutines.u1_2 job = new kotlinx.coroutines.u1_2();
        pool.WorkerDispatcher dispatcher = kotlinx.coroutines.l0_2.a;
        // One process-wide scope whose job is created once at class load.
        scope = kotlinx.coroutines.c0_2.b(com.bumptech.glide.d_2.P(dispatch.DispatcherHolder.dispatcher, job));
    }
}
