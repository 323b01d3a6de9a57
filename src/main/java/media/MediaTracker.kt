package media

/** The media tracker slot of the service container. */
class MediaTracker
