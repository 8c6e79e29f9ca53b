package uz.clubtime.desktop

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entry
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay
import uz.clubtime.ShellArgs
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.deskContentMaxWidth
import uz.clubtime.presentation.navigation.AddCardRoute
import uz.clubtime.presentation.navigation.AutopayCardsRoute
import uz.clubtime.presentation.navigation.BarCategoriesRoute
import uz.clubtime.presentation.navigation.BarProductRoute
import uz.clubtime.presentation.navigation.BarProductsRoute
import uz.clubtime.presentation.navigation.BarReportRoute
import uz.clubtime.presentation.navigation.BarRoute
import uz.clubtime.presentation.navigation.BarStockRoute
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.CardPreviewRoute
import uz.clubtime.presentation.navigation.ContactRoute
import uz.clubtime.presentation.navigation.DashboardRoute
import uz.clubtime.presentation.navigation.DebtorsRoute
import uz.clubtime.presentation.navigation.DevicesRoute
import uz.clubtime.presentation.navigation.EditStationTypeRoute
import uz.clubtime.presentation.navigation.ExpensesRoute
import uz.clubtime.presentation.navigation.HelpRoute
import uz.clubtime.presentation.navigation.ManualSessionRoute
import uz.clubtime.presentation.navigation.MyCardsRoute
import uz.clubtime.presentation.navigation.NewStationTypeRoute
import uz.clubtime.presentation.navigation.NotificationsRoute
import uz.clubtime.presentation.navigation.PayMethodRoute
import uz.clubtime.presentation.navigation.PayProcessRoute
import uz.clubtime.presentation.navigation.PaymentHistoryRoute
import uz.clubtime.presentation.navigation.PaywallRoute
import uz.clubtime.presentation.navigation.RejectedOpsRoute
import uz.clubtime.presentation.navigation.ReportHistoryRoute
import uz.clubtime.presentation.navigation.ReportsRoute
import uz.clubtime.presentation.navigation.ReservationEditRoute
import uz.clubtime.presentation.navigation.ReservationHistoryRoute
import uz.clubtime.presentation.navigation.ReservationsRoute
import uz.clubtime.presentation.navigation.SettingsRoute
import uz.clubtime.presentation.navigation.ShiftsRoute
import uz.clubtime.presentation.navigation.StationFokusRoute
import uz.clubtime.presentation.navigation.StationReportRoute
import uz.clubtime.presentation.navigation.StationReservationsRoute
import uz.clubtime.presentation.navigation.StationTypeRoute
import uz.clubtime.presentation.navigation.StationTypesRoute
import uz.clubtime.presentation.navigation.StationsRoute
import uz.clubtime.presentation.navigation.SyncRoute
import uz.clubtime.presentation.navigation.TuyaDevicesRoute
import uz.clubtime.presentation.navigation.TuyaRoute
import uz.clubtime.presentation.navigation.TuyaSetupRoute

/**
 * Hosts the desktop navigation stack. backStack is mutated in place, and tabSwitched decides
 * whether the next forward change slides or swaps instantly.
 */
@Composable
internal fun DesktopNavigationContent(
    backStack: SnapshotStateList<NavKey>,
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
    strings: Strings,
    args: ShellArgs,
) {
    // When the window is wider than deskContentMaxWidth, the capped column is centred horizontally
    // and pinned to the top.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Every NavKey type that can be pushed onto backStack needs an entry here, or there is no
        // content to show for it.
        val entryProvider = entryProvider<NavKey> {
            // Only the dashboard, stations, bar and station-focus entries receive tabSwitched and
            // currentTab. These are the screens that take part in tab switching.
            entry<DashboardRoute> { dashboardEntry(backStack, tabSwitched, currentTab) }
            entry<ReservationsRoute> { reservationsEntry(backStack) }
            entry<StationReservationsRoute> { stationReservationsEntry(backStack) }
            entry<ReservationEditRoute> { reservationEditEntry(backStack) }
            entry<ReservationHistoryRoute> { reservationHistoryEntry(backStack) }
            entry<NotificationsRoute> { notificationsEntry(backStack) }
            entry<StationsRoute> { stationsEntry(backStack, tabSwitched, currentTab) }
            entry<BarRoute> { barEntry(backStack, tabSwitched, currentTab) }
            // The bar stock, products, product and categories screens are the only ones passed
            // strings directly.
            entry<BarStockRoute> { barStockEntry(strings, backStack) }
            entry<BarProductsRoute> { barProductsEntry(strings, backStack) }
            entry<BarProductRoute> { barProductEntry(strings, backStack) }
            entry<BarCategoriesRoute> { barCategoriesEntry(strings, backStack) }
            entry<ReportsRoute> { reportsEntry(backStack) }
            entry<DebtorsRoute> { debtorsEntry(backStack) }
            entry<ExpensesRoute> { expensesEntry(backStack) }
            entry<BarReportRoute> { barReportEntry(backStack) }
            entry<StationReportRoute> { stationReportEntry(backStack) }
            entry<ReportHistoryRoute> { reportHistoryEntry(backStack) }
            entry<ShiftsRoute> { shiftsEntry(backStack) }
            entry<HelpRoute> { helpEntry(backStack) }
            entry<ContactRoute> { contactEntry(backStack) }
            entry<DevicesRoute> { devicesEntry(backStack) }
            entry<TuyaRoute> { tuyaEntry(backStack) }
            entry<TuyaSetupRoute> { tuyaSetupEntry(backStack) }
            entry<TuyaDevicesRoute> { tuyaDevicesEntry(backStack) }
            entry<SettingsRoute> { settingsEntry(args, backStack) }
            entry<SyncRoute> { syncEntry(backStack) }
            entry<RejectedOpsRoute> { rejectedOpsEntry(backStack) }
            entry<PaywallRoute> { paywallEntry(backStack) }
            entry<AutopayCardsRoute> { autopayCardsEntry(backStack) }
            entry<AddCardRoute> { addCardEntry(backStack) }
            entry<MyCardsRoute> { myCardsEntry(backStack) }
            entry<PayMethodRoute> { payMethodEntry(backStack) }
            entry<PayProcessRoute> { payProcessEntry(backStack) }
            entry<PaymentHistoryRoute> { paymentHistoryEntry(backStack) }
            entry<CardPreviewRoute> { cardPreviewEntry(backStack) }
            entry<StationTypesRoute> { stationTypesEntry(backStack) }
            entry<NewStationTypeRoute> { newStationTypeEntry(backStack) }
            entry<ManualSessionRoute> { manualSessionEntry(backStack) }
            entry<StationTypeRoute> { stationTypeEntry(backStack) }
            entry<EditStationTypeRoute> { editStationTypeEntry(backStack) }
            entry<StationFokusRoute> { stationFokusEntry(backStack, tabSwitched, currentTab) }
        }

        // The root entry is never popped.
        val onBack: () -> Unit = remember(backStack) {
            {
                // The size check also covers an empty stack, so removeAt is never called with
                // index -1.
                if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
            }
        }
        // Pushes and pops slide in opposite directions. With a 1000 px wide column, a push starts
        // the new screen at -1000 and moves the old one to +250. A pop starts the revealed screen
        // at +250 and moves the leaving one to -1000. Push uses targetContentZIndex 1 so the
        // incoming screen draws on top. Pops use -1, so the leaving screen stays above the one
        // underneath. clipToBounds stops the sliding content from drawing outside the capped
        // width.
        NavDisplay(
            backStack = backStack,
            onBack = onBack,
            transitionSpec = remember {
                {
                    // The flag's .value is read each time a transition starts, not once when the
                    // lambda is remembered. A later change to tabSwitched therefore takes effect
                    // without recomposing this spec.
                    if (tabSwitched.value) {
                        // A tab switch replaces content with no animation. Only forward
                        // transitions check this flag; pop and predictive-pop transitions always
                        // slide.
                        EnterTransition.None togetherWith ExitTransition.None
                    } else {
                        (slideInHorizontally(tween(200, easing = FastOutSlowInEasing)) { -it } togetherWith
                            slideOutHorizontally(tween(200, easing = FastOutSlowInEasing)) { it / 4 })
                            .apply { targetContentZIndex = 1f }
                    }
                }
            },
            popTransitionSpec = remember {
                {
                    (slideInHorizontally(tween(180, easing = FastOutSlowInEasing)) { it / 4 } togetherWith
                        slideOutHorizontally(tween(180, easing = FastOutSlowInEasing)) { -it })
                        .apply { targetContentZIndex = -1f }
                }
            },
            predictivePopTransitionSpec = remember {
                {
                    (slideInHorizontally(tween(180, easing = FastOutSlowInEasing)) { it / 4 } togetherWith
                        slideOutHorizontally(tween(180, easing = FastOutSlowInEasing)) { -it })
                        .apply { targetContentZIndex = -1f }
                }
            },
            modifier = Modifier.widthIn(max = deskContentMaxWidth).clipToBounds(),
            entryProvider = entryProvider,
        )
    }
}
