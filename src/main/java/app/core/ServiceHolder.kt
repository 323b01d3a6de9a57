package app.core

/** Holds the service object a lazy value is built from. */
class ServiceHolder(@JvmField val instance: Any?)
