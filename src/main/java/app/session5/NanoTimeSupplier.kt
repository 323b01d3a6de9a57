/*
 * Function that returns a fresh monotonic System.nanoTime reading on every call.
 */
package app.session5

val NanoTimeSupplier = { System.nanoTime() }
