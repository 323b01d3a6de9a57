package zb

/** A role picked by [kind]; kind 0 is the first part of MediaWrapper's kind-23 holder. */
class c0_2(val kind: Int)
