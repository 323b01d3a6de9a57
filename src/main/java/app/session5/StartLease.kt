/*
 * Pairs an epoch with a local session id; equality compares both.
 */
package app.session5

data class StartLease(val epoch: Long, val localSessionId: String)
