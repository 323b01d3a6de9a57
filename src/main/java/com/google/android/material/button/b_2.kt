package com.google.android.material.button

/** Told of a new int value (checked id / state). */
interface b_2 {
    fun n(value: Int)
}
