package listener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import animation.AnimationCallback;

/**
 * Passes the platform animator's start, end and cancel events on to an AnimationCallback.
 */
public final class AnimatorListenerBridge extends AnimatorListenerAdapter {
    public final AnimationCallback callback;
    public final int kind;
    public final View view;

    public AnimatorListenerBridge(AnimationCallback callback, int kind, View view) {
        this.callback = callback;
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        callback.onAnimationCancel();
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        callback.onAnimationEnd();
    }

    @Override
    public void onAnimationStart(Animator animator) {
        callback.onAnimationStart();
    }
}
