/*
 * Function object that wraps each given string key in a new JsonKey.
 */
package app.session5

import kotlin.jvm.internal.Lambda

internal object KeyedEntryFactory : Lambda<JsonKey>(1), (String) -> JsonKey {

    override fun invoke(key: String): JsonKey {
        return JsonKey(key)
    }
}
