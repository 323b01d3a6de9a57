package zb

/** The encoding pipeline's counters. */
class w6_2
