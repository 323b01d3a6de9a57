package oe;

import android.content.Context;

/** The Android HTTP platform: gives the application context once initialised. */
public abstract class d_2 extends e_2 {
    public abstract Context b();
}
