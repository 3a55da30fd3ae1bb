/*
 * Holds the outcome of a connection attempt: a success flag and message text.
 */
package com.selvolix.weighingscale.test

data class ConnectionResult(val success: Boolean, val message: String)
