/*
 * Lists the three account kinds: Telegram, Google and Apple.
 */
package uz.clubtime.presentation.feature.settings

enum class LinkedAccount {
    TELEGRAM,
    GOOGLE,
    APPLE,
}
