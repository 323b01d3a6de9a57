package com.uxcam.datamodel;

/** A pair of coordinates. */
public final class b_2 {
    public double a;
    public double b;
}
