// Stand-in for the REST back end that cannot be had here (test code only): RFC 6238 TOTP
// (HmacSHA1, 6 digits, 30 s steps, ±1 step) with base32 secrets, used by the stub's 2FA and by tests.
package com.mivilin.transidentity.stub

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Totp {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    private const val STEP_MS = 30_000L

    /** A new random secret: 20 bytes, 32 base32 characters. */
    fun newSecret(): String {
        val b = ByteArray(20).also { SecureRandom().nextBytes(it) }
        return base32(b)
    }

    /** The 6-digit code of [secret] (base32, spaces and case ignored) at [timeMillis]. */
    fun code(secret: String, timeMillis: Long = System.currentTimeMillis()): String =
        codeAt(decode(secret), Math.floorDiv(timeMillis, STEP_MS))

    /** True when [code] matches the step of [timeMillis] or one step either side. */
    fun verify(secret: String, code: String, timeMillis: Long = System.currentTimeMillis()): Boolean {
        val c = code.trim()
        if (!Regex("\\d{6}").matches(c)) return false
        val key = try { decode(secret) } catch (_: IllegalArgumentException) { return false }
        val step = Math.floorDiv(timeMillis, STEP_MS)
        return (-1..1).any { codeAt(key, step + it) == c }
    }

    private fun codeAt(key: ByteArray, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        // Dynamic truncation (RFC 4226 §5.3).
        val o = h[h.size - 1].toInt() and 0x0f
        val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return (bin % 1_000_000).toString().padStart(6, '0')
    }

    fun base32(bytes: ByteArray): String {
        val sb = StringBuilder()
        var buf = 0; var bits = 0
        for (b in bytes) {
            buf = (buf shl 8) or (b.toInt() and 0xff); bits += 8
            while (bits >= 5) { sb.append(ALPHABET[(buf shr (bits - 5)) and 31]); bits -= 5 }
        }
        if (bits > 0) sb.append(ALPHABET[(buf shl (5 - bits)) and 31])
        return sb.toString()
    }

    fun decode(secret: String): ByteArray {
        val s = secret.uppercase().filter { it != ' ' && it != '-' && it != '=' }
        require(s.isNotEmpty()) { "empty secret" }
        val out = java.io.ByteArrayOutputStream()
        var buf = 0; var bits = 0
        for (ch in s) {
            val v = ALPHABET.indexOf(ch)
            require(v >= 0) { "not base32: $ch" }
            buf = (buf shl 5) or v; bits += 5
            if (bits >= 8) { out.write((buf shr (bits - 8)) and 0xff); bits -= 8 }
        }
        return out.toByteArray()
    }
}
