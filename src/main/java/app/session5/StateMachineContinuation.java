/*
 * Holds the saved state for ScreenCaptureManager.captureScreenshot: a result, a list of items and
 * state bits. Resuming re-enters that method with this object.
 */
package app.session5;

import java.util.List;

public final class StateMachineContinuation extends id.c_2 {
    public int stateBits;
    public Object result;
    public List items;
    public final ScreenCaptureManager owner;

    public StateMachineContinuation(ScreenCaptureManager owner, hd.f_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of stateBits, then re-enters captureScreenshot passing only this
        // object. Every other argument is null or false.
        this.stateBits |= Integer.MIN_VALUE;
        return this.owner.captureScreenshot(null, null, null, null, null, false, null, this);
    }
}
