/*
 * Holds the locals of SessionManager3.startSession3 across a suspension. When resumed, it calls
 * that method again with itself as the continuation.
 */
package app.session5;

/** Continuation state for SessionManager3.startSession3. */
public final class ProcessingContinuation extends id.c_2 {

    public SessionManager3 manager;
    public RecordingStart recordingStart;
    public kotlinx.coroutines.sync.Mutex mutex;
    public String firstText;
    public String secondText;
    public String thirdText;

    public Object result;

    public int label;
    public final SessionManager3 owner;

    public ProcessingContinuation(SessionManager3 owner, hd.f_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override // id.c_2
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit keeps the low 31 bits of label, so label 2 becomes
        // Integer.MIN_VALUE + 2. The call then passes null in place of the first argument and this
        // object as the continuation.
        this.label |= Integer.MIN_VALUE;
        return this.owner.startSession3(null, this);
    }
}
