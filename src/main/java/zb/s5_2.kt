package zb

/** An empty part of [g0_2]. */
class s5_2
