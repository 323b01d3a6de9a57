package timeout

/** The timeout slot the timeline helper is prepared with. */
class TimeoutHolder
