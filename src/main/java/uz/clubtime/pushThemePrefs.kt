package uz.clubtime

import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.domain.repository.AuthRepository

// Sends the current language and theme to the server. Best-effort: failures are ignored.
suspend fun pushThemePrefs(auth: AuthRepository, prefs: AppPreferences, mode: ThemeMode) {
    // Sends the enum constant name of the mode, so renaming a ThemeMode constant changes what the
    // server receives.
    runCatching { auth.pushPrefs(prefs.language.code, mode.name) }
}
