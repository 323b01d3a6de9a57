package app.session2

import com.google.crypto.tink.Key
import java.security.GeneralSecurityException

/** Parses the serialized key the coordinator carries (type URL, value, output prefix, id) into a Tink key. */
fun interface KeyParser {
    @Throws(GeneralSecurityException::class)
    fun parseKey(coordinator: SessionCoordinator): Key
}
