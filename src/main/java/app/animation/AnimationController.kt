package app.animation

/** Loader state: the animated drawable shown, if any. */
class AnimationController {
    @Volatile
    var currentDrawable: AnimatedDrawable? = null
}
