package a;

import android.graphics.Bitmap;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers.
 */
public final class a_2 {
    private a_2() {
    }

    /**
     * The throwable's stack trace as text.
     */
    public static String U(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Lets go of a frame's source bitmap once another replaced it: back to its pool when it came
     * from one, else recycled.
     */
    public static void Q(Bitmap bitmap, kotlin.jvm.functions.Function1<? super Bitmap, kotlin.Unit> returnToPool) {
        if (returnToPool != null) {
            returnToPool.invoke(bitmap);
        } else if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
