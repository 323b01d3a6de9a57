package animation

/** Marker of the animation listener role. */
interface AnimationListener
