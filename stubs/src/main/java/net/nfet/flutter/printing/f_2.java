// Stand-in for the Flutter "printing" plug-in's raster job (net.nfet.flutter.printing, not served
// here; named by the shrinker): the context whose cache dir holds the temporary PDF file.
package net.nfet.flutter.printing;

import android.content.Context;

public class f_2 {
    public final Context a;

    public f_2(Context a) {
        this.a = a;
    }
}
