package x0

/** The platform node provider for [a] from API 26. */
class g_2(a: o_2) : f_2(a)
