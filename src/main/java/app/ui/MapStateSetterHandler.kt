/*
 * Proxy handler that writes the call's first argument into the state holder's private googleMap
 * field by reflection, and uses the view supplied at construction instead of invoking a method.
 */
package app.ui

import screenshotstate.MapStateHolder
import android.view.View
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

class MapStateSetterHandler(val stateHolder: MapStateHolder, val view: Any?) :
    InvocationHandler {
    override fun invoke(proxy: Any?, method: Method, args: Array<Any?>): Any? {
        val unsafeparam = args[0]
        val googleMapField =
            MapStateHolder::class.java.getDeclaredField("googleMap")
        googleMapField.isAccessible = true
        googleMapField[stateHolder] = unsafeparam
        val view1 =  view as? View

        val weak =  WeakReference(view1)
        // Always returns null, so only void or object-returning methods can be proxied.
        return null
    }
}
