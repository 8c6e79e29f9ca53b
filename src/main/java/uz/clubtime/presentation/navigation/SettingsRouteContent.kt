/*
 * Turns the settings state and callbacks into the settings screen, and turns each of the screen's
 * open-page actions into a push of a route key onto the shared back stack. SettingsRouteEntry is
 * the entry for one route: given a SettingsRoute, it builds a SettingsRouteContent from its own
 * fields inside Opaque and calls it at once. Language, theme and logout values are passed straight
 * through from fields fixed at construction, so new values reach the screen only when a new entry
 * or content object is built with them.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.presentation.feature.settings.SettingsScreen

/**
 * Sozlamalar tab'ida ko'rsatiladigan kontent.
 *
 * @param language joriy til
 * @param onLanguageChange tilni o'zgartirish callback'i
 * @param showLogout chiqish tugmasini ko'rsatish kerakmi
 * @param onLogout chiqish / kirish callback'i
 */
class SettingsRouteContent(
    private val language: AppLanguage,
    private val themeMode: ThemeMode,
    private val onLanguageChange: (AppLanguage) -> Unit,
    private val onThemeChange: (ThemeMode) -> Unit,
    private val showLogout: Boolean,
    private val onLogout: (Boolean) -> Unit,
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each open action is a lambda that pushes a fixed route object; the subscription action
        // instead builds a new PaywallRoute with no arguments on every tap.
        SettingsScreen(
            language = language,
            themeMode = themeMode,
            onLanguageChange = onLanguageChange,
            onThemeChange = onThemeChange,
            showLogout = showLogout,
            onLogout = onLogout,
            onOpenHelp = { backStack.push(HelpRoute) },
            onOpenContact = { backStack.push(ContactRoute) },
            onOpenDevices = { backStack.push(DevicesRoute) },
            onOpenTuya = { backStack.push(TuyaRoute) },
            onOpenSync = { backStack.push(SyncRoute) },
            onOpenSubscription = { backStack.push(PaywallRoute()) },
            onOpenPaymentHistory = { backStack.push(PaymentHistoryRoute) },
            onOpenMyCards = { backStack.push(MyCardsRoute) },
        )
    }
}

internal class SettingsRouteEntry(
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
            // A new content object is built on every call, so it always carries this entry's field
            // values.
            SettingsRouteContent(
                language = language,
                themeMode = themeMode,
                onLanguageChange = onLanguageChange,
                onThemeChange = onThemeChange,
                showLogout = showLogout,
                onLogout = onLogout,
                backStack = backStack,
            )()
        }
}
