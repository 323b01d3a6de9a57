package app.session5;

import async.Completion;

import errors.ErrorCode;

import suspension.SuspendFrame;

public final class ResumeContinuation extends SuspendFrame {
    public int label;
    public MutexOwner savedHandle;
    public String savedKey;
    public ErrorCode savedBuffer;
    public SessionLifecycleManager savedState;
    public final SessionLifecycleManager owner;
    public Object result;

    public ResumeContinuation(SessionLifecycleManager sessionLifecycleManager,
                              Completion completion) {
        super(completion);
        this.owner = sessionLifecycleManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // This sets the sign bit of label, the coroutine convention that tells transitionToFailed
        // it is resuming this frame rather than starting a new call.
        this.label |= Integer.MIN_VALUE;
        return this.owner.transitionToFailed(null, null, this);
    }
}
