/*
 * Decides whether a session's cached verification payload can be reused or the session must be
 * verified again. ensureTokens reads the cached entry from the verification cache storage, parses
 * its upload token and its verification data, and sorts the entry into one of three outcomes:
 * valid, expired, or a cache-miss value. Only a ValidTokens result returns the cached data; every
 * other outcome calls reverifyTokens. Two private helpers gate the diagnostic logs on the Verbose
 * flags and swallow any error thrown while logging.
 */
package app.session5

import com.uxcam.screenaction.log.Verbose

/**
 * Ensures the cached tokens of a session are valid.
 *
 * If valid: returns cached data immediately (fast path)
 * If missing, expired or unreadable: triggers re-verification and returns its result (slow path)
 */
internal suspend fun VerificationManager.ensureTokens(
    sessionId: String,
    appKey: String
): RecorderBase {
    logDebug(Verbose.LogLevel.INFO, Verbose.LogTag.VERIFY) {
        "[ENSURE_TOKENS_START] SessionId=$sessionId AppKey=${appKey.take(8)}"
    }

    val storage = verificationCache.storage
    // The entry is keyed by the hashCode of the session id, not the id itself, so ids with equal
    // hash codes read the same entry.
    val cached = storage.getString("verification_cache_session_${sessionId.hashCode()}")
        ?.let { PendingPayloads.parsePayload(it) }

    // A missing or unparsable entry gives NoOpRecord.INSTANCE, which the final when sends to
    // re-verification unless it matches one of the two typed branches.
    val cachedResult: TokenResult = if (cached == null) {
        logVerbose(Verbose.LogLevel.WARNING, Verbose.LogTag.VERIFY) {
            "[ENSURE_TOKENS_CACHE_MISS] SessionId=$sessionId Reason=NO_CACHE_ENTRY"
        }
        logDebug(Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT) {
            "[ENSURE_TOKENS_CACHE_MISS] Cache entry missing for sessionId=$sessionId"
        }
        NoOpRecord.INSTANCE
    } else {
        runCatching {
            val uploadToken = parseUploadExpiry(cached.payload)
            when {
                // The comparison uses <=, so a token whose expiresAt equals the current time
                // counts as expired; for example, expiresAt 1000 and a current time of 1000 go
                // down this branch.
                uploadToken == null || uploadToken.expiresAt <= System.currentTimeMillis() -> {
                    val status = when {
                        uploadToken == null -> "MISSING"
                        uploadToken.expiresAt > System.currentTimeMillis() -> "INVALID"
                        else -> "EXPIRED"
                    }
                    // This is null when the token is missing and positive for an expired token;
                    // for example, now 5000 and expiresAt 3000 give 2000.
                    val expiredMs = uploadToken?.let { System.currentTimeMillis() - it.expiresAt }
                    logVerbose(Verbose.LogLevel.INFO, Verbose.LogTag.VERIFY) {
                        "[ENSURE_TOKENS_CACHE_INVALID] SessionId=$sessionId TokenStatus=$status ExpiredBy=${expiredMs}ms"
                    }
                    ExpiredTokens(status)
                }
                else -> {
                    // The labelled return leaves only the runCatching block, so an entry with an
                    // unreadable verification is treated as expired and triggers re-verification.
                    val verification = parseVerification(sessionId, cached.payload)
                        ?: return@runCatching ExpiredTokens("INVALID_RESPONSE_MISSING_DATA")

                    val expiresInMs = uploadToken.expiresAt - System.currentTimeMillis()
                    logDebug(Verbose.LogLevel.INFO, Verbose.LogTag.VERIFY) {
                        "[ENSURE_TOKENS_CACHE_VALID] SessionId=$sessionId ExpiresIn=${expiresInMs}ms"
                    }
                    // Built from the cache alone, with status code 0, no response and the stored
                    // payload kept as the raw response.
                    ValidTokens(
                        SettingsSuccess(
                            verifiedSettings = verification,
                            uploadTokens = uploadToken,
                            metadata = OfflineSession(statusCode = 0, response = null),
                            rawResponse = cached.payload
                        )
                    )
                }
            }
        }.getOrElse { exception ->
            logVerbose(Verbose.LogLevel.WARNING, Verbose.LogTag.VERIFY) {
                "[ENSURE_TOKENS_CACHE_ERROR] SessionId=$sessionId Error=${exception.javaClass.simpleName} Message=${exception.message}"
            }
            logDebug(Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT) {
                "[ENSURE_TOKENS_CACHE_ERROR] Failed to validate cached tokens: ${exception.message}"
            }
            // runCatching catches any Throwable raised while parsing or comparing, so a corrupt
            // entry becomes an expired result instead of propagating to the caller.
            ExpiredTokens("PARSE_ERROR: ${exception.message}")
        }
    }

    // Only ValidTokens skips the network path; expired entries and cache misses both end in
    // reverifyTokens.
    return when (cachedResult) {
        is ValidTokens -> {
            logDebug(Verbose.LogLevel.INFO, Verbose.LogTag.VERIFY) {
                "[ENSURE_TOKENS_CACHE_HIT] SessionId=$sessionId Result=SUCCESS"
            }
            cachedResult.result
        }
        is ExpiredTokens -> {
            logVerbose(Verbose.LogLevel.INFO, Verbose.LogTag.VERIFY) {
                "[ENSURE_TOKENS_EXPIRED] Tokens are ${cachedResult.reason} for sessionId=$sessionId, re-verifying"
            }
            reverifyTokens(sessionId, appKey)
        }
        else -> reverifyTokens(sessionId, appKey)
    }
}

// Logs only when verbose logging is enabled.
private inline fun logVerbose(level: Verbose.LogLevel, tag: Verbose.LogTag, message: () -> String) {
    // The function is inline and builds the message only inside this check, so a disabled log
    // never evaluates the message string.
    if (Verbose.verboseEnabled) {
        try {
            Verbose.logInternal(message(), level, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

// Logs only when both verbose and debug logging are enabled.
private inline fun logDebug(level: Verbose.LogLevel, tag: Verbose.LogTag, message: () -> String) {
    // Both flags must be set; verbose alone is not enough for these messages.
    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
        try {
            Verbose.logInternal(message(), level, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
