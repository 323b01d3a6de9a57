/*
 * Passes a captured bitmap and a follow-up function from the calling thread to a thread that waits
 * on a latch. invoke stores both values in shared atomic references and then releases the latch.
 */
package app.session5;

import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/** Stores the captured bitmap and its callback, then releases the waiting thread. */
public final class BitmapCaptureCallback implements Function3 {

    public final AtomicReference bitmapRef;

    public final AtomicReference callbackRef;
    public final CountDownLatch latch;

    public BitmapCaptureCallback(AtomicReference bitmapRef, AtomicReference callbackRef, CountDownLatch latch) {
        this.bitmapRef = bitmapRef;
        this.callbackRef = callbackRef;
        this.latch = latch;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        Bitmap bitmap = (Bitmap) obj;
        String str = (String) obj2;
        Function1 callback = (Function1) obj3;
        // Both references are set before countDown. CountDownLatch ordering then guarantees that a
        // thread returning from await() sees these values. Counting down first could let the
        // waiter read null.
        this.bitmapRef.set(bitmap);
        this.callbackRef.set(callback);
        this.latch.countDown();
        return Unit.INSTANCE;
    }
}
