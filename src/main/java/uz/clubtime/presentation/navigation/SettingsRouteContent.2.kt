package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.theme.ThemeMode

/**
 * Renders the settings entry for a SettingsRoute key; the route itself carries no data, so every
 * value shown comes from the constructor and is fixed per instance.
 */
private class SettingsRouteContent(
    private val language: AppLanguage,
    private val themeMode: ThemeMode,
    private val onLanguageChange: (AppLanguage) -> Unit,
    private val onThemeChange: (ThemeMode) -> Unit,
    private val showLogout: Boolean,
    private val onLogout: (Boolean) -> Unit,
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (SettingsRoute) -> Unit {
    @Composable
    override fun invoke(it: SettingsRoute) =
        Opaque {
            // Passes the back stack through so the settings screen can navigate on its own;
            // onLogout receives a Boolean chosen by that screen.
            SettingsScreenContent(
                language = language,
                themeMode = themeMode,
                onLanguageChange = onLanguageChange,
                onThemeChange = onThemeChange,
                showLogout = showLogout,
                onLogout = onLogout,
                backStack = backStack,
            )
        }
}
