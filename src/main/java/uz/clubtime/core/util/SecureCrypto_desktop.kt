package uz.clubtime.core.util

/**
 * Stored as plaintext with no envelope prefix.
 */
fun encryptSecret(plaintext: String): String = plaintext

/** Passthrough: the envelope marker is stripped, nothing is decrypted. */
fun decryptSecret(stored: String): String? = stored.removePrefix(SECRET_ENC_PREFIX)
