/*
 * Continuation state for SessionManager.handleStartFailure, with fields for the session, error and
 * result across suspension. On resume it sets the sign bit of label and calls handleStartFailure
 * again with itself.
 */
package app.session5;

public final class SuspendCall extends id.c_2 {
	public SessionManager session;
	public Exception error;
	public Object result;
	public int label;
	public final SessionManager receiver;

	public SuspendCall(SessionManager sessionManager, hd.f_2 continuation) {
		super(continuation);
		this.receiver = sessionManager;
	}

	public final Object invokeSuspend(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		return SessionManager.Companion.handleStartFailure(this.receiver, null, this);
	}
}
