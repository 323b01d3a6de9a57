package util.lazy

/**
 * A suspend function's result as kotlin.Result carries it: constructor_impl gives the raw value
 * resumeWith takes, box_impl wraps a raw value (a value or a failure) into a Result object.
 */
object i {
    @JvmStatic
    fun constructor_impl(value: Any?): Any? = value

    @JvmStatic
    fun box_impl(value: Any?): Any = Result.success(value)
}
