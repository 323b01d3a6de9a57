package app.digest

import java.security.MessageDigest

/** Holds a message digest. */
class DigestWrapper(val digest: MessageDigest)
