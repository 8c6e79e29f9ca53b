package uz.clubtime.core.util

/**
 * Stored as plaintext with no envelope prefix.
 */
actual fun encryptSecret(plaintext: String): String = plaintext

/** Passthrough: the envelope marker is stripped, nothing is decrypted. */
actual fun decryptSecret(stored: String): String? = stored.removePrefix(SECRET_ENC_PREFIX)
