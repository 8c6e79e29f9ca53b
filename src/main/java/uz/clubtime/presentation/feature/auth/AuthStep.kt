/*
 * Lists the auth flow's possible steps; AuthState defaults to SPLASH.
 */
package uz.clubtime.presentation.feature.auth

enum class AuthStep {
    SPLASH,
    WELCOME,
    TELEGRAM_VERIFY,
    APPLE_VERIFY,
    GOOGLE_VERIFY,
    JOIN,
    NAME,
    SUCCESS,
    ERROR,
    DONE
}
