/*
 * Builds order numbers from POS, epoch milliseconds and a four-digit random suffix.
 */
package com.selvolix.weighingscale.data.model

fun generateOrderNo(): String {
    val timestamp = System.currentTimeMillis()
    val random = (1000..9999).random()
    return "POS$timestamp$random"
}
