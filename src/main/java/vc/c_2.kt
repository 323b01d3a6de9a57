package vc

/** Settings a state carries along. */
class c_2
