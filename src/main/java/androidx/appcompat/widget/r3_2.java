package androidx.appcompat.widget;

import android.view.View;
import android.view.ViewGroup;

import com.uxcam.screenshot.viewocclusion.ManualDescriptor;
import com.uxcam.screenshot.viewocclusion.ManualDescriptorEntry;
import com.uxcam.screenshot.viewocclusion.Meta;
import com.uxcam.screenshot.viewocclusion.SensitiveView;
import com.uxcam.screenshot.viewocclusion.ViewRoot;
import com.uxcam.screenshot.viewocclusion.ViewSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kotlin.Unit;

/**
 * The sensitive-view registry: views the app marks (b), views the app unmarks (c), sensitive
 * fields found per window root (d), the gesture flag of marked views (e) and the descriptors
 * that find a marked view again in a new view tree (f).
 */
public final class r3_2 {
    public final WeakHashMap<View, Object> b = new WeakHashMap<>();
    public final WeakHashMap<View, Unit> c = new WeakHashMap<>();
    public final WeakHashMap<View, WeakHashMap<View, Object>> d = new WeakHashMap<>();
    public final WeakHashMap<View, Boolean> e = new WeakHashMap<>();
    public final HashMap<ManualDescriptor, ManualDescriptorEntry> f = new HashMap<>();

    /** The views to mask under a window root: marked ones first, then found fields not unmarked. */
    public List<SensitiveView> e(ViewRoot root) {
        View rootView = root.getViewRoot();
        ArrayList<SensitiveView> result = new ArrayList<>();
        for (Map.Entry<View, Object> marked : new ArrayList<>(b.entrySet())) {
            View view = marked.getKey();
            if (view == null || view.getRootView() != rootView) continue;
            Object meta = marked.getValue();
            result.add(new SensitiveView(view, ViewSource.MANUAL, meta instanceof Meta && ((Meta) meta).blockGestures));
        }
        WeakHashMap<View, Object> found = d.get(rootView);
        if (found != null) {
            for (View view : new ArrayList<>(found.keySet())) {
                if (view == null || c.containsKey(view) || b.containsKey(view)) continue;
                result.add(new SensitiveView(view, ViewSource.AUTOMATIC, false));
            }
        }
        return result;
    }

    public List<SensitiveView> j(ViewRoot root) {
        return e(root);
    }

    /** Records the sensitive views found under a window root. */
    public void q(ViewRoot root, Collection<View> views) {
        WeakHashMap<View, Object> found = d.get(root.getViewRoot());
        if (found == null) {
            found = new WeakHashMap<>();
            d.put(root.getViewRoot(), found);
        }
        for (View view : views) {
            if (view != null) found.put(view, Unit.INSTANCE);
        }
    }

    /** Drops the found views of the root of [content] that are no longer attached. */
    public void h(ViewGroup content) {
        WeakHashMap<View, Object> found = d.get(content.getRootView());
        if (found == null) return;
        for (View view : new ArrayList<>(found.keySet())) {
            if (view != null && !view.isAttachedToWindow()) found.remove(view);
        }
    }

    /** Redraws the view so the next frame shows its new occlusion state. */
    public static void c(View view, r3_2 registry) {
        view.postInvalidate();
    }

    /** Keeps whether gestures on a marked view are hidden. */
    public static void d(r3_2 registry, View view, boolean blockGestures) {
        registry.e.put(view, blockGestures);
    }
}
