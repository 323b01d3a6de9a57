package app.session5;

/** A track parsed from a movie. */
public final class Track {
}
