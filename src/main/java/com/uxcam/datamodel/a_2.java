package com.uxcam.datamodel;

/** The data model of one recorded event or screen, by its name. */
public final class a_2 {
    public final String name;

    public a_2(String name) {
        this.name = name;
    }
}
