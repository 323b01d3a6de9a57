package xf

import java.security.SecureRandom

/** A SecureRandom whose seed is drawn with nextBytes. */
class e_2 : SecureRandom()
