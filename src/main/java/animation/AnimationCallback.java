/*
 * Callback interface receiving start, end and cancel notifications for a view animation.
 */
package animation;

public interface AnimationCallback {
    void onAnimationCancel();

    void onAnimationEnd();

    void onAnimationStart();
}
