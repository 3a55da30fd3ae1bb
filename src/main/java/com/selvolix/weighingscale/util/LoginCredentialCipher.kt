/*
 * Encrypts and decrypts login credentials with AES-GCM under a key derived from the device id.
 * encrypt stores a random IV in front of the ciphertext and Base64-encodes both; decrypt splits
 * them apart again. Empty input or any failure returns an empty string.
 */
package com.selvolix.weighingscale.util

import android.content.Context
import android.util.Base64

import com.selvolix.weighingscale.data.remote.NetworkClient

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

/**
 * 로그인 자격 증명 AES-GCM 암호화. Base64에 IV 프리픽스 포함.
 */
object LoginCredentialCipher {

    private const val IV_LENGTH = 12
    /**
     * doFinal appends this 16-byte tag, so "abc" becomes 12 + 3 + 16 = 31 bytes, or 44 Base64
     * characters.
     */
    private const val TAG_LENGTH_BITS = 128

    /**
     * SHA-256 yields a 32-byte AES-256 key, so only the same device id can decrypt.
     */
    private fun secretKey(context: Context): SecretKeySpec {
        val deviceId = try {
            NetworkClient.getInstance(context).deviceId
        } catch (_: Exception) {
            ""
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("hldj-login|$deviceId".toByteArray(Charsets.UTF_8))
        return SecretKeySpec(digest, "AES")
    }

    fun encrypt(context: Context, plain: String): String {
        if (plain.isEmpty()) return ""
        return try {
            // Each call draws a fresh IV, because GCM must never reuse an IV under one key.
            val iv = ByteArray(IV_LENGTH)
            SecureRandom().nextBytes(iv)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(context), GCMParameterSpec(TAG_LENGTH_BITS, iv))
            val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(iv + ciphertext, Base64.NO_WRAP)
        } catch (_: Exception) {
            ""
        }
    }

    fun decrypt(context: Context, packed: String): String {
        if (packed.isEmpty()) return ""
        return try {
            val combined = Base64.decode(packed, Base64.NO_WRAP)
            // Rejects input that has no bytes after the IV; a wrong tag makes doFinal throw
            // instead.
            if (combined.size <= IV_LENGTH) return ""
            val iv = combined.copyOfRange(0, IV_LENGTH)
            val ciphertext = combined.copyOfRange(IV_LENGTH, combined.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey(context), GCMParameterSpec(TAG_LENGTH_BITS, iv))
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        } catch (_: Exception) {
            ""
        }
    }
}
