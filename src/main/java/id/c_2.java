package id;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Base of a suspend function's frame: resuming it calls {@link #invokeSuspend(Object)}, which
 * re-enters the function with this frame; a finished result resumes the completion.
 */
public abstract class c_2 extends ContinuationImpl implements hd.f_2 {
    public c_2(hd.f_2 completion) {
        super(completion);
    }
}
