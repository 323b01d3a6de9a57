package app.animation

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable

/** A drawable that plays an animation once started. */
abstract class AnimatedDrawable : Drawable(), Animatable
