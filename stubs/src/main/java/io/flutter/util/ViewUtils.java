// Stand-in for io.flutter.util.ViewUtils (Flutter embedding, not served here): the visitor the view
// hierarchy walk calls per view, and a() the focus test that walk is given.
package io.flutter.util;

import android.view.View;

public final class ViewUtils {
    public interface ViewVisitor {
        boolean run(View view);
    }

    public static boolean a(View view) {
        return view.hasFocus();
    }
}
