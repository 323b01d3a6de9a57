package app.hooks

import java.security.Provider

/** Supplies a fresh digest. */
interface DataHook {
    fun createDigest(): Any
}

/** Supplies a JCA engine (Mac, KeyAgreement ...) by algorithm name, from a provider or the default lookup. */
interface TaskHook {
    fun getCryptoInstance(name: String, provider: Provider?): Any
}
