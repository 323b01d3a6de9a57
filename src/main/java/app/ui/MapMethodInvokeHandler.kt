/*
 * Proxy handler that, on any call, writes the call's first argument into the state holder's
 * private googleMap field by reflection, then invokes the stored method on the target.
 */
package app.ui

import screenshotstate.MapStateHolder
import android.view.View
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

class MapMethodInvokeHandler(
    val stateHolder: MapStateHolder,
    val method: Method,
    val target: Any?,
    val mode: Int
) : InvocationHandler {

    override fun invoke(proxy: Any, calledMethod: Method, args: Array<Any?>): Any? {

        // Requires at least one argument, or indexing throws.
        val unsafeparam = args[0]
        val googleMapField =
            MapStateHolder::class.java.getDeclaredField("googleMap")
        googleMapField.isAccessible = true
        googleMapField[stateHolder] = unsafeparam
        val view1 =  method.invoke(target) as? View

        val weak =  WeakReference(view1)
        // Always returns null, so the proxied method must return void or an object type.
        return null

    }
}
