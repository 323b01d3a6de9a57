package app.session5

/** The value M5Provider hands out, a new one per call; no caller reads members from it. */
internal class M5Model
