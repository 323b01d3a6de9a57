package androidx.core.widget

/** Marker of a role merged into one class by the shrinker (project code). */
interface g_2
