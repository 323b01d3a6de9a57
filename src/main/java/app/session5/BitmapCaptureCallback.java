package app.session5;

import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import pd.q;

/** Stores the captured bitmap and its callback, then releases the waiting thread. */
public final class BitmapCaptureCallback implements q {

    public final AtomicReference bitmapRef;

    public final AtomicReference callbackRef;
    public final CountDownLatch latch;

    public BitmapCaptureCallback(AtomicReference bitmapRef, AtomicReference callbackRef, CountDownLatch latch) {
        this.bitmapRef = bitmapRef;
        this.callbackRef = callbackRef;
        this.latch = latch;
    }

    @Override // pd.q
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        Bitmap bitmap = (Bitmap) obj;
        // The string argument is read but never used.
        String str = (String) obj2;
        pd.l_2 callback = (pd.l_2) obj3;
        this.bitmapRef.set(bitmap);
        this.callbackRef.set(callback);
        // Both references are set before the count drops. Await's happens-before guarantee then
        // lets the released thread see them.
        this.latch.countDown();
        return cd.n_2.a;
    }
}
