package app.functional

fun interface ValueConsumer<T> {
    fun accept(value: T)
}
