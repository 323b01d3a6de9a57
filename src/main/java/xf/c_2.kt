package xf

import java.security.SecureRandom

/** A SecureRandom whose seed is drawn with nextBytes. */
class c_2 : SecureRandom()
