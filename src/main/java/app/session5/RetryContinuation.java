/*
 * Continuation state for a suspended SessionCanceller.cancelSession call. On resume it stores the
 * result, sets the sign bit of label and calls cancelSession again with itself.
 */
package app.session5;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import util.lazy.i;

public final class RetryContinuation extends id.c_2 {
	public int label;
	public final SessionCanceller owner;
	public Object result;

	public RetryContinuation(SessionCanceller sessionCanceller, hd.f_2 continuation) {
		super(continuation);
		this.owner = sessionCanceller;
	}

	public final Object invokeSuspend(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		Object cancelResult = this.owner.cancelSession(null, null, this);
		// The suspended marker is passed straight back; any other result goes through i.box_impl
		// before it is returned.
		if (cancelResult == CoroutineSingletons.COROUTINE_SUSPENDED) {
			return cancelResult;
		}
		return i.box_impl(cancelResult);
	}
}
