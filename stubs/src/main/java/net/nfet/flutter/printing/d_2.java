// Stand-in for the Flutter "printing" plug-in's end-of-raster hand-off (net.nfet.flutter.printing, not
// served here; named by the shrinker): posted on the main thread with the error message or null.
package net.nfet.flutter.printing;

public class d_2 implements Runnable {
    public final f_2 job;
    public final String error;
    public final int kind;

    public d_2(f_2 job, String error, int kind) {
        this.job = job;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
