package yb

import com.uxcam.internal.DefaultInternalApiFacade

/** The facade installed when none is set. */
object ApiFacadeDefaults {
    @JvmField
    val facade = DefaultInternalApiFacade()
}
