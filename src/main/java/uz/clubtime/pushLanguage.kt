/*
 * Sends the chosen language code, together with the theme stored in preferences, to the auth
 * repository.
 */
package uz.clubtime

import kotlinx.coroutines.CoroutineScope
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.domain.repository.AuthRepository

/** Best-effort preference push: a failure is ignored. */
suspend fun CoroutineScope.pushLanguage(auth: AuthRepository, lang: AppLanguage, prefs: AppPreferences) {
    // Any failure is silently dropped.
    runCatching { auth.pushPrefs(lang.code, prefs.theme.name) }
}
