/*
 * Holds the resume result and label for SessionUploadWorker.doWork. When resumed, it calls doWork
 * again with itself as the only argument.
 */
package app.session5;

import com.uxcam.upload.worker.SessionUploadWorker;

/** Continuation state for the worker's suspending doWork call. */
public final class WorkContinuation extends id.c_2 {

    public Object result;

    public int label;
    public final SessionUploadWorker worker;

    public WorkContinuation(SessionUploadWorker worker, hd.f_2 completion) {
        super(completion);
        this.worker = worker;
    }

    @Override // id.c_2
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit leaves the low 31 bits of label unchanged before re-entering
        // doWork.
        this.label |= Integer.MIN_VALUE;
        return this.worker.doWork(this);
    }
}
