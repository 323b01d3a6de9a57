package androidx.window.core

import java.lang.reflect.Method

/** A registered window layout listener; [dispose] removes it with the same proxy. */
class d_2(private val removeMethod: Method, private val component: Any, private val proxy: Any) {
    fun dispose() {
        removeMethod.invoke(component, proxy)
    }
}
