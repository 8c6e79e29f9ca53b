/*
 * Holds the current language and theme with their change callbacks, a flag for showing logout, and
 * a logout callback taking a Boolean.
 */
package uz.clubtime

import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.theme.ThemeMode

class ShellArgs(
    val language: AppLanguage,
    val themeMode: ThemeMode,
    val onLanguageChange: (AppLanguage) -> Unit,
    val onThemeChange: (ThemeMode) -> Unit,
    val showLogout: Boolean,
    val onLogout: (Boolean) -> Unit,
)
