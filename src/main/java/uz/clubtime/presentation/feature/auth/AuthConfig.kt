package uz.clubtime.presentation.feature.auth

/**
 * Toggles for the native social login buttons (Continue with Google / Continue with
 * Apple) on the auth screen. Set a flag to `false` to hide its button.
 */
object AuthConfig {
    /** Show the "Continue with Google" button. */
    const val GOOGLE_LOGIN_ENABLED: Boolean = true

    /** Show the "Continue with Apple" button. */
    const val APPLE_LOGIN_ENABLED: Boolean = true
}
