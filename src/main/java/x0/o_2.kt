package x0

/** What an accessibility node provider forwards to. */
interface o_2
