package app.filters

/** Marker of the view-filter role. */
interface ViewFilter
