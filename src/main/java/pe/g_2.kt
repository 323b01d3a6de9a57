package pe

/** Reflective field reads. */
object g_2 {
    /** The value of the field [name] declared on [obj]'s class or a superclass; null when absent. */
    @JvmStatic
    fun A(obj: Any?, name: String): Any? {
        var type: Class<*>? = obj?.javaClass
        while (type != null) {
            try {
                val field = type.getDeclaredField(name)
                field.isAccessible = true
                return field.get(obj)
            } catch (e: NoSuchFieldException) {
                type = type.superclass
            }
        }
        return null
    }
}
