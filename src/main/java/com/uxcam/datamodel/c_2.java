package com.uxcam.datamodel;

/** The session data model (obfuscated name) the container shares with the payload builder and the timeline. */
public final class c_2 {
    /** The session being recorded; SessionResetter clears it. */
    public Object currentSession;
}
