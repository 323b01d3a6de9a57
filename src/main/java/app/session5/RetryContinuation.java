package app.session5;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import util.lazy.ResultValue;

/**
 * The resumed value is stored and label's top bit is set before cancelSession is re-entered with
 * this continuation.
 */
public final class RetryContinuation extends coroutines.internal.Continuation {
	public int label;
	public final SessionCanceller owner;
	public Object result;

	public RetryContinuation(SessionCanceller sessionCanceller, coroutines.Continuation continuation) {
		super(continuation);
		this.owner = sessionCanceller;
	}

	public final Object invokeSuspend(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		Object cancelResult = this.owner.cancelSession(null, null, this);
		// COROUTINE_SUSPENDED passes through unchanged; any other result is boxed.
		if (cancelResult == CoroutineSingletons.COROUTINE_SUSPENDED) {
			return cancelResult;
		}
		return ResultValue.box_impl(cancelResult);
	}
}
