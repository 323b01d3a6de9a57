/*
 * Sets alpha, translation, duration and listener on a view's ViewPropertyAnimator, and can cancel
 * it. The view is held only through a weak reference, so this object never keeps it alive, and
 * every method quietly does nothing once the view has been collected.
 */
package animation;

import android.view.View;

import java.lang.ref.WeakReference;

import listener.AnimatorListenerBridge;

public final class ViewAnimator {
    public final WeakReference viewRef;

    public ViewAnimator(View view) {
        this.viewRef = new WeakReference(view);
    }

    public final void setAlpha(float alpha) {
        View view = (View) this.viewRef.get();
        if (view != null) {
            // animate() returns the same animator object for a view each time, so settings from
            // separate calls here apply to one pending animation.
            view.animate().alpha(alpha);
        }
    }

    public final void cancelAnimation() {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().cancel();
        }
    }

    public final void setDuration(long duration) {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().setDuration(duration);
        }
    }

    public final void setListener(AnimationCallback animationCallback) {
        View view = (View) this.viewRef.get();
        if (view == null) {
            return;
        }
        if (animationCallback != null) {
            // Adapts the callback to the animator's listener type through AnimatorListenerBridge,
            // which also receives the view and the constant 2.
            view.animate().setListener(new AnimatorListenerBridge(animationCallback, 2, view));
        } else {
            // A null callback clears any listener set earlier on this view's animator.
            view.animate().setListener(null);
        }
    }

    public final void setTranslationY(float translationY) {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().translationY(translationY);
        }
    }
}
