/*
 * Resumes SessionController.fetchSession after a suspension: invokeSuspend saves the resumed
 * value, sets the sign bit of labelBits and returns whatever fetchSession yields when called with
 * this object.
 */
package app.session5;

public final class StepContinuation extends id.c_2 {
    public final SessionController source;
    public SessionController owner;
    public Object result;
    public int labelBits;

    public StepContinuation(SessionController controller, hd.f_2 completion) {
        super(completion);
        this.source = controller;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        int bits = this.labelBits;
        this.labelBits = bits | Integer.MIN_VALUE;

        Object outcome = this.source.fetchSession(this);
        return outcome;
    }
}
