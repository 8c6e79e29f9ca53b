/*
 * Hashes UTF-8 encoded strings with HMAC-SHA256 or SHA-256 and renders the digest as hex,
 * upper-case for the HMAC and lower-case for the plain hash.
 */
package uz.clubtime.core.util

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun hmacSha256HexUpper(key: String, data: String): String {
    val mac = Mac.getInstance("HmacSHA256")
    val hex = mac.apply {
        init(SecretKeySpec(key.encodeToByteArray(), "HmacSHA256"))
    }.doFinal(data.encodeToByteArray())

    // Each byte becomes two digits, so 32 bytes give 64 characters.
    return hex.joinToString("") { byte -> "%02X".format(byte) }
}

fun sha256Hex(data: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(data.encodeToByteArray())

    return bytes.joinToString("") { byte -> "%02x".format(byte) }
}
