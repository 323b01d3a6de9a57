/*
 * Wraps one JSON key string; as a plain class it compares by reference.
 */
package app.session5

class JsonKey(val jsonKey: String)
