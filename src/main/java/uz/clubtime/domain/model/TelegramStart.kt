/*
 * Pairs a nonce string with a deep-link string, both required.
 */
package uz.clubtime.domain.model

data class TelegramStart(
    val nonce: String,
    val deepLink: String
)
