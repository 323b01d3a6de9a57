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
 * Two roles over the same fields. The sensitive-view registry: views the app marks (b), views the
 * app unmarks (c), sensitive fields found per window root (d), the gesture flag of marked views (e)
 * and the descriptors that find a marked view again in a new view tree (f). The upload executor
 * (RecordingServiceHolder.executor): store (a_5), uploader (b), file cache (c), upload manager (d),
 * worker (e), scheduler (f) and the busy flag (g); it overwrites the registry's maps.
 */
public final class r3_2 {
    public Object a_5;
    public Object b = new WeakHashMap<View, Object>();
    public Object c = new WeakHashMap<View, Unit>();
    public Object d = new WeakHashMap<View, WeakHashMap<View, Object>>();
    public Object e = new WeakHashMap<View, Boolean>();
    public Object f = new HashMap<ManualDescriptor, ManualDescriptorEntry>();
    public Object g;

    /** Executor role: runs the task on the upload worker thread. */
    public void execute(Runnable task) {
        ((java.util.concurrent.ExecutorService) e).execute(task);
    }

    /** The views to mask under a window root: marked ones first, then found fields not unmarked. */
    @SuppressWarnings("unchecked")
    public List<SensitiveView> e(ViewRoot root) {
        WeakHashMap<View, Object> b = (WeakHashMap<View, Object>) this.b;
        WeakHashMap<View, Unit> c = (WeakHashMap<View, Unit>) this.c;
        WeakHashMap<View, WeakHashMap<View, Object>> d = (WeakHashMap<View, WeakHashMap<View, Object>>) this.d;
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
    @SuppressWarnings("unchecked")
    public void q(ViewRoot root, Collection<View> views) {
        WeakHashMap<View, WeakHashMap<View, Object>> d = (WeakHashMap<View, WeakHashMap<View, Object>>) this.d;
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
    @SuppressWarnings("unchecked")
    public void h(ViewGroup content) {
        WeakHashMap<View, Object> found = ((WeakHashMap<View, WeakHashMap<View, Object>>) d).get(content.getRootView());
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
    @SuppressWarnings("unchecked")
    public static void d(r3_2 registry, View view, boolean blockGestures) {
        ((WeakHashMap<View, Boolean>) registry.e).put(view, blockGestures);
    }
}
