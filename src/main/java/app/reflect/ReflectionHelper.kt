package app.reflect

/** Reads a declared field of the object's class by name, or null. */
object ReflectionHelper {
    @JvmStatic
    fun getFieldValue(target: Any, name: String): Any? = try {
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)
    } catch (e: Throwable) {
        null
    }
}
