package transition

/** A transition; the delegate has none. */
interface Transition
