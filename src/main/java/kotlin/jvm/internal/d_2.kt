package kotlin.jvm.internal

/** A class reference: the Java class a reflective proxy accepts. */
class d_2(@JvmField val jClass: Class<*>)
