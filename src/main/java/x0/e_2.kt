package x0

/** An accessibility node's info, as the provider hands it out. */
class e_2
