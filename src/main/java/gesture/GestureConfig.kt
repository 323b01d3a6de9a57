package gesture

/** The tag and action tracker the touch event processor is built with. */
class GestureConfig(val tag: Any?, val tracker: Any?)
