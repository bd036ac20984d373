package com.garmelio.work

import android.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Verifies an employee PIN locally against a stored PBKDF2 hash.
 *
 * Format: "pbkdf2$<iterations>$<salt_b64>$<hash_b64>",
 * PBKDF2WithHmacSHA256, dkLen = the hash length.
 */
object Pin {
    fun verify(pin: String, stored: String): Boolean {
        val parts = stored.split("$")
        // Any other prefix or field count is rejected before any decoding or key derivation.
        if (parts.size != 4 || parts[0] != "pbkdf2") return false
        val iterations = parts[1].toIntOrNull() ?: return false
        val salt = Base64.decode(parts[2], Base64.DEFAULT)
        val expected = Base64.decode(parts[3], Base64.DEFAULT)
        // Key length is given in bits, so a 32-byte stored hash asks for 256 bits and the derived
        // key matches its length.
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, expected.size * 8)
        val derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        // Constant-time comparison: every byte is checked regardless of where a mismatch occurs.
        var diff = 0
        for (i in expected.indices) diff = diff or (expected[i].toInt() xor derived[i].toInt())
        // The length check sits after the loop so a length mismatch does not skip the byte
        // comparison.
        return derived.size == expected.size && diff == 0
    }
}
