package media

/** Something a loader loads. */
interface Loadable
