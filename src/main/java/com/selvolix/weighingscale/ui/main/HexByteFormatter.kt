package com.selvolix.weighingscale.ui.main

import java.security.MessageDigest

/**
 * Hashes the UTF-8 bytes; the result is always 64 lowercase hex characters.
 */
fun sha256Hex(input: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    // Each byte as two lowercase hex digits
    return digest.joinToString("") { "%02x".format(it) }
}
