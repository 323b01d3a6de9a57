// Stand-in for the Flutter "printing" plug-in's page hand-off (net.nfet.flutter.printing, not served
// here; named by the shrinker): posted on the main thread with one rendered page's pixels for Dart.
package net.nfet.flutter.printing;

import java.nio.ByteBuffer;

public class c_2 implements Runnable {
    public final f_2 job;
    public final ByteBuffer pixels;
    public final int width;
    public final int height;

    public c_2(f_2 job, ByteBuffer pixels, int width, int height) {
        this.job = job;
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
    }
}
