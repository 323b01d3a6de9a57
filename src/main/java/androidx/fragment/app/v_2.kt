package androidx.fragment.app

/**
 * The SDK's dialog fragment: screen detection skips it, and its closing re-reads the visible
 * screen.
 */
open class v_2 : DialogFragment()
