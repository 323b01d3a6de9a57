package androidx.appcompat.widget

/** A value holder whose updates are posted to listeners: current value [f], delivery route [c]. */
class v_2 {
    @JvmField
    var f: Any? = null

    @JvmField
    var c: Any? = null
}
