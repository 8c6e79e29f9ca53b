/*
 * Lays out the main app body: a banner shown on devices that are not the controller, above a
 * Navigation 3 display that maps each route key on the shared back stack to its screen. The
 * snapshot-backed back stack is passed to every route entry and popped by the display's back
 * handler. The tab states tabSwitched and currentTab go to the tab-level screens. The transition
 * spec reads tabSwitched to pick a fade-and-scale for tab changes or a horizontal slide for other
 * forward navigation. Language, theme and logout inputs are forwarded only to the settings screen.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entry
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.data.sync.ControlState
import uz.clubtime.presentation.components.ObserverBanner

/**
 * All mutable states are owned by the caller; this composable only reads them or writes to them,
 * so their values outlive recomposition here.
 */
@Composable
internal fun AppNavigationBody(
    innerPadding: PaddingValues,
    backStack: SnapshotStateList<NavKey>,
    controlState: ControlState,
    showObserverSheet: MutableState<Boolean>,
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
    s: Strings,
    language: AppLanguage,
    themeMode: ThemeMode,
    onLanguageChange: (AppLanguage) -> Unit,
    onThemeChange: (ThemeMode) -> Unit,
    showLogout: Boolean,
    onLogout: ((Boolean) -> Unit)?,
) {
    // Consuming the same insets that were applied as padding stops nested content from padding for
    // system bars a second time.
    Column(modifier = Modifier.padding(innerPadding).consumeWindowInsets(innerPadding)) {
        // Observer banner — faqat controller bo'lmagan qurilmalarda
        if (!(controlState.isController)) {
            // The tap only flips the caller-owned showObserverSheet flag to true; showing and
            // dismissing the sheet happens wherever that flag is read.
            ObserverBanner(
                controllerName = controlState.controllerName,
                onClick = { showObserverSheet.value = true },
            )
        }

        // Back never removes the root key. For example, [Dashboard, Bar] becomes [Dashboard], and
        // [Dashboard] stays unchanged. Pop and predictive pop use the same 300 ms slide: the
        // revealed screen comes in from a quarter width left, the leaving one exits fully right,
        // and a target z-index of -1 keeps the leaving screen drawn on top.
        NavDisplay(
            backStack = backStack,
            onBack = {
                if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
            },
            entryProvider = entryProvider {
                // The dashboard is registered through a helper on the entry provider scope, not an
                // inline entry, and gets the tab states so it can report tab switches.
                dashboardRoute(backStack, tabSwitched, currentTab)
                // Most entries build a content function from the back stack and then invoke it
                // with the route key, so the key's arguments reach the screen.
                entry<ReservationsRoute> { ReservationsRouteContent(backStack)(it) }
                entry<StationReservationsRoute> { StationReservationsRouteEntry(backStack)(it) }
                entry<ReservationEditRoute> { ReservationEditRouteContent(backStack)(it) }
                entry<ReservationHistoryRoute> { ReservationHistoryEntry(backStack)(it) }
                entry<NotificationsRoute> { NotificationsRouteEntry(backStack).invoke(it) }
                entry<StationsRoute> { StationsRouteEntry(backStack, tabSwitched, currentTab).invoke(it) }
                entry<BarRoute> { BarRouteContent(backStack, tabSwitched, currentTab)(it) }
                // The bar stock, product and category screens also receive the current Strings, so
                // they recompose when the language changes.
                entry<BarStockRoute> { BarStockRouteContent(s, backStack)(it) }
                entry<BarProductsRoute> { BarProductsRouteContent(s, backStack)(it) }
                entry<BarProductRoute> { BarProductRouteContent(s, backStack)(it) }
                entry<BarCategoriesRoute> { BarCategoriesEntry(s, backStack)(it) }
                entry<ReportsRoute> { ReportsEntry(backStack)(it) }
                entry<ExpensesRoute> { ExpensesEntry(backStack)(it) }
                entry<DebtorsRoute> { DebtorsRouteContent(backStack)(it) }
                entry<BarReportRoute> { BarReportRouteContent(backStack)(it) }
                entry<StationReportRoute> { StationReportRouteContent(backStack)(it) }
                entry<ReportHistoryRoute> { ReportHistoryRouteContent(backStack)(it) }
                entry<ShiftsRoute> { ShiftsRouteContent(backStack)(it) }
                entry<HelpRoute> { HelpRouteContent(backStack)(it) }
                // These three entries receive only the back stack, so nothing from the route key
                // reaches their screens.
                entry<ContactRoute> { ContactRouteEntry(backStack) }
                entry<DevicesRoute> { DevicesRouteEntry(backStack) }
                entry<TuyaRoute> { TuyaRouteEntry(backStack) }
                // Here the route key is passed directly as the first argument instead of through a
                // returned function.
                entry<TuyaSetupRoute> { TuyaSetupRouteEntry(it, backStack) }
                entry<TuyaDevicesRoute> { TuyaDevicesRouteContent(backStack)(it) }
                entry<SettingsRoute> {
                    // A null onLogout becomes a no-op lambda, so the settings entry always gets a
                    // callable handler.
                    SettingsRouteEntry(language, themeMode, onLanguageChange, onThemeChange, showLogout, onLogout ?: {}, backStack)(it)
                }
                entry<PaywallRoute> { PaywallRouteEntry(backStack)(it) }
                entry<AutopayCardsRoute> { AutopayCardsEntry(backStack)(it) }
                entry<SyncRoute> { SyncRouteContent(backStack)(it) }
                entry<RejectedOpsRoute> { RejectedOpsRouteContent(backStack)(it) }
                entry<AddCardRoute> { AddCardEntry(backStack)(it) }
                entry<MyCardsRoute> { MyCardsEntry(backStack)(it) }
                entry<PayMethodRoute> { PayMethodRouteContent(backStack)(it) }
                entry<PayProcessRoute> { PayProcessRouteContent(backStack)(it) }
                entry<PaymentHistoryRoute> { PaymentHistoryRouteEntry(it, backStack) }
                entry<StationTypesRoute> { StationTypesRouteEntry(it, backStack) }
                entry<NewStationTypeRoute> { NewStationTypeRouteEntry(it, backStack) }
                entry<ManualSessionRoute> { ManualSessionRouteContent(backStack)(it) }
                entry<StationTypeRoute> { StationTypeRouteContent(backStack)(it) }
                entry<EditStationTypeRoute> { EditStationTypeEntry(backStack)(it) }
                entry<StationFokusRoute> { StationFokusEntry(backStack, tabSwitched, currentTab)(it) }
            },
            transitionSpec = {
                if (tabSwitched.value) {
                    // Clearing the flag inside the spec means only the first transition after a
                    // tab switch fades. In that case the old screen fades out in 90 ms, then the
                    // new one fades in and scales from 0.96 over 190 ms, ending at 280 ms. Other
                    // forward moves slide the new screen in from full width over the old one
                    // (z-index 1) while the old one shifts a quarter width left.
                    tabSwitched.value = false
                    (fadeIn(tween(190, delayMillis = 90)) + scaleIn(tween(190, delayMillis = 90), initialScale = 0.96f)) togetherWith
                    fadeOut(tween(90))
                } else {
                    (slideInHorizontally(tween(320, easing = FastOutSlowInEasing)) { it } togetherWith
                     slideOutHorizontally(tween(320, easing = FastOutSlowInEasing)) { -it / 4 }).also { it.targetContentZIndex = 1f }
                }
            },
            popTransitionSpec = {
                (slideInHorizontally(tween(300, easing = FastOutSlowInEasing)) { -it / 4 } togetherWith
                 slideOutHorizontally(tween(300, easing = FastOutSlowInEasing)) { it }).also { it.targetContentZIndex = -1f }
            },
            predictivePopTransitionSpec = {
                (slideInHorizontally(tween(300, easing = FastOutSlowInEasing)) { -it / 4 } togetherWith
                 slideOutHorizontally(tween(300, easing = FastOutSlowInEasing)) { it }).also { it.targetContentZIndex = -1f }
            },
        )
    }
}
