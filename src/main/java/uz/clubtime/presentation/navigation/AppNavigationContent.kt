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
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.data.sync.ControlState
import uz.clubtime.presentation.components.ObserverBanner

/**
 * Maps every route key to its screen and owns the app-wide transition rules. All navigation
 * mutates the shared backStack in place; the top entry is the visible screen.
 */
@Composable
internal fun AppNavigationContent(
    innerPadding: PaddingValues,
    backStack: SnapshotStateList<NavKey>,
    controlState: State<ControlState>,
    showObserverSheet: MutableState<Boolean>,
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
    strings: Strings,
    language: AppLanguage,
    themeMode: ThemeMode,
    onLanguageChange: (AppLanguage) -> Unit,
    onThemeChange: (ThemeMode) -> Unit,
    showLogout: Boolean,
    onLogout: (Boolean) -> Unit,
) {
    // The padding is consumed as insets so nested screens do not add the same system-bar or
    // scaffold insets a second time.
    Column(modifier = Modifier.padding(innerPadding).consumeWindowInsets(innerPadding)) {
        // Observer banner — faqat controller bo'lmagan qurilmalarda
        if (!(controlState.value.isController)) {
            ObserverBanner(
                controllerName = controlState.value.controllerName,
                onClick = { showObserverSheet.value = true },
            )
        }

        // Forward pushes slide the new screen in from the full width while the old one drifts left
        // by a quarter width; pops reverse this, and the z-index keeps the screen that is moving
        // the full width on top.
        NavDisplay(
            backStack = backStack,
            onBack = {
                if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
            },
            entryProvider = entryProvider {
                // A tab switch sets the animation flag before changing the tab, so the transition
                // that the tab change triggers already sees it set.
                entry<DashboardRoute>              { DashboardScreen(onNavigate = { backStack.add(it) }, onTabSwitch = { tab -> tabSwitched.value = true; currentTab.value = tab }) }
                entry<ReservationsRoute>            { ReservationsScreen(backStack = backStack, onNavigate = { backStack.add(it) }) }
                // Unlike onBack above, these screen back callbacks remove without a size check;
                // with only one entry left, removeAt on index 0 empties the stack.
                entry<StationReservationsRoute>    { StationReservationsScreen(onNavigate = { backStack.add(it) }, onBack = { backStack.removeAt(backStack.lastIndex) }) }
                entry<ReservationEditRoute>        { r -> uz.clubtime.presentation.screen.reservations.ReservationEditScreen(reservationId = r.reservationId, startTime = r.startTime, endTime = r.endTime, onBack = { backStack.removeAt(backStack.lastIndex) }) }
                entry<ReservationHistoryRoute>     { ReservationHistoryScreen(onBack = { backStack.removeAt(backStack.lastIndex) }) }
                entry<NotificationsRoute>          { NotificationsScreen(onNavigate = { backStack.add(it) }, onBack = { backStack.removeAt(backStack.lastIndex) }) }
                entry<StationsRoute>               { StationsScreen(onNavigate = { backStack.add(it) }, onTabSwitch = { tab -> tabSwitched.value = true; currentTab.value = tab }) }
                entry<BarRoute>                    { BarScreen(onNavigate = { backStack.add(it) }, onTabSwitch = { tab -> tabSwitched.value = true; currentTab.value = tab }) }
                // Product, add and categories actions push fixed routes directly; other routes go
                // through onNavigate.
                entry<BarStockRoute>               { BarStockScreen(strings = strings, onProductClick = { id -> backStack.add(BarProductRoute(id)) }, onAddProduct = { backStack.add(BarProductsRoute) }, onCategories = { backStack.add(BarCategoriesRoute) }, onNavigate = { backStack.add(it) }) }
                // These bar screens get the stack itself and manage their own pushes and pops.
                entry<BarProductsRoute>            { BarProductsScreen(strings = strings, backStack = backStack) }
                entry<BarProductRoute>             { BarProductScreen(strings = strings, backStack = backStack) }
                entry<BarCategoriesRoute>          { BarCategoriesScreen(strings = strings, backStack = backStack) }
                entry<ReportsRoute>                { ReportsScreen(onNavigate = { backStack.add(it) }) }
                entry<ExpensesRoute>               { ExpensesScreen(onNavigate = { backStack.add(it) }) }
                entry<DebtorsRoute>                { DebtorsScreen(onNavigate = { backStack.add(it) }) }
                entry<BarReportRoute>              { BarReportScreen(onNavigate = { backStack.add(it) }) }
                entry<StationReportRoute>          { StationReportScreen(onNavigate = { backStack.add(it) }) }

                entry<ReportHistoryRoute>          { ReportHistoryScreen(onNavigate = { backStack.add(it) }) }
                entry<ShiftsRoute>                 { ShiftsScreen { backStack.add(it) } }
                entry<HelpRoute>                   { HelpScreen { backStack.add(it) } }
                entry<ContactRoute>                { ContactScreen { backStack.add(it) } }
                entry<DevicesRoute>                { DevicesScreen(onBack = { backStack.removeAt(backStack.lastIndex) }, onNavigate = { backStack.add(it) }) }
                entry<TuyaRoute>                   { TuyaScreen(onNavigate = { backStack.add(it) }) }
                entry<TuyaSetupRoute>              { TuyaSetupScreen(onNavigate = { backStack.add(it) }) }
                entry<TuyaDevicesRoute>            { TuyaDevicesScreen(onNavigate = { backStack.add(it) }) }
                entry<SettingsRoute>               {
                    SettingsScreen(
                        currentLanguage = language,
                        onLanguageChange = onLanguageChange,
                        currentTheme = themeMode,
                        onThemeChange = onThemeChange,
                        showLockToggle = showLogout,
                        onLockToggleChange = onLogout,
                        onNavigate = { backStack.add(it) },
                        onLogout = {
                            backStack.clear()
                            backStack.add(SplashRoute)
                            backStack.add(LoginRoute)
                        },
                    )
                }
                entry<PaywallRoute>         { PaywallScreen(onBack = { backStack.removeAt(backStack.lastIndex) }) }
                entry<AutopayCardsRoute>    { AutopayCardsScreen(onBack = { backStack.removeAt(backStack.lastIndex) }, onAddCard = { backStack.add(AddCardRoute) }) }
                entry<SyncRoute>            { SyncScreen(onBack = { backStack.removeAt(backStack.lastIndex) }, onViewRejected = { backStack.add(RejectedOpsRoute) }) }
                entry<RejectedOpsRoute>     { RejectedOpsScreen(onBack = { backStack.removeAt(backStack.lastIndex) }) }
                entry<AddCardRoute>         { AddCardScreen(onBack = { backStack.removeAt(backStack.lastIndex) }) }
                entry<MyCardsRoute>         { MyCardsScreen(onBack = { backStack.removeAt(backStack.lastIndex) }, onAddCard = { backStack.add(AddCardRoute) }) }
                // A null payload becomes an empty string both for this screen and for the
                // PayProcessRoute it pushes, so the next screen never receives null from here.
                entry<PayMethodRoute>       { p -> PayMethodScreen(data = p.data ?: "", onBack = { backStack.removeAt(backStack.lastIndex) }, onNavigate = { backStack.add(PayProcessRoute(p.data ?: "")) }) }
                entry<PayProcessRoute>      { p -> PayProcessScreen(data = p.data, onBack = { backStack.removeAt(backStack.lastIndex) }) }
                entry<PaymentHistoryRoute>  { PaymentHistoryScreen(onBack = { backStack.removeAt(backStack.lastIndex) }) }
                entry<StationTypesRoute>    { StationTypesScreen(onNavigate = { r -> backStack.add(r) }) }
                entry<NewStationTypeRoute>  { NewStationTypeScreen { r -> backStack.add(r) } }
                entry<ManualSessionRoute>   { r -> ManualSessionScreen(stationId = r.stationId, onBack = { backStack.removeAt(backStack.lastIndex) }) }
                entry<StationTypeRoute>     { r -> StationTypeScreen(typeId = r.typeId, onBack = { backStack.removeAt(backStack.lastIndex) }, onEdit = { id -> backStack.add(EditStationTypeRoute(id)) }) }
                entry<EditStationTypeRoute> { r -> EditStationTypeScreen(typeId = r.typeId, onBack = { backStack.removeAt(backStack.lastIndex) }) }
                entry<StationFokusRoute>    { r ->
                    StationFokusScreen(
                        stationId = r.stationId,
                        onBack = { backStack.removeAt(backStack.lastIndex) },
                        onNavigate = { route -> backStack.add(route) },
                        onTabSwitch = { tab -> tabSwitched.value = true; currentTab.value = tab },
                    )
                }
            },
            transitionSpec = {
                if (tabSwitched.value) {
                    // The flag is one-shot: it is cleared as soon as it picks the cross-fade, so
                    // only the very next forward transition after a tab switch uses it and later
                    // pushes fall back to the horizontal slide.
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
