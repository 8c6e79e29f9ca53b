/*
 * Maps each desktop route to the composable that draws it, using the back stack as a
 * SnapshotStateList<NavKey> that both shows and changes navigation. Most functions call a factory
 * with the back stack and invoke the returned content with the route key. That key is either the
 * one handed in or, for routes with no data, the route value itself. Desktop-specific screens are
 * wrapped in Opaque or OpaquePage, and their back and forward actions are built from pop and push
 * on the same list.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.ShellArgs
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.StockPinGate
import uz.clubtime.presentation.navigation.AutopayCardsRoute
import uz.clubtime.presentation.navigation.BarCategoriesEntry
import uz.clubtime.presentation.navigation.BarCategoriesRoute
import uz.clubtime.presentation.navigation.BarProductRoute
import uz.clubtime.presentation.navigation.BarProductRouteContent
import uz.clubtime.presentation.navigation.BarReportRoute
import uz.clubtime.presentation.navigation.BarReportRouteContent
import uz.clubtime.presentation.navigation.BarRoute
import uz.clubtime.presentation.navigation.BarStockRoute
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.ContactRouteEntry
import uz.clubtime.presentation.navigation.DebtorsRoute
import uz.clubtime.presentation.navigation.DebtorsRouteContent
import uz.clubtime.presentation.navigation.DevicesRouteEntry
import uz.clubtime.presentation.navigation.EditStationTypeRoute
import uz.clubtime.presentation.navigation.ExpensesEntry
import uz.clubtime.presentation.navigation.ExpensesRoute
import uz.clubtime.presentation.navigation.HelpRoute
import uz.clubtime.presentation.navigation.HelpRouteContent
import uz.clubtime.presentation.navigation.ManualSessionRoute
import uz.clubtime.presentation.navigation.MyCardsEntry
import uz.clubtime.presentation.navigation.MyCardsRoute
import uz.clubtime.presentation.navigation.NotificationsRoute
import uz.clubtime.presentation.navigation.NotificationsRouteEntry
import uz.clubtime.presentation.navigation.PayMethodRoute
import uz.clubtime.presentation.navigation.PayMethodRouteContent
import uz.clubtime.presentation.navigation.PayProcessRoute
import uz.clubtime.presentation.navigation.PayProcessRouteContent
import uz.clubtime.presentation.navigation.PaymentHistoryRoute
import uz.clubtime.presentation.navigation.PaymentHistoryRouteEntry
import uz.clubtime.presentation.navigation.PaywallRoute
import uz.clubtime.presentation.navigation.PaywallRouteEntry
import uz.clubtime.presentation.navigation.RejectedOpsRoute
import uz.clubtime.presentation.navigation.RejectedOpsRouteContent
import uz.clubtime.presentation.navigation.ReportHistoryRoute
import uz.clubtime.presentation.navigation.ReportHistoryRouteContent
import uz.clubtime.presentation.navigation.ReservationEditRoute
import uz.clubtime.presentation.navigation.ReservationHistoryEntry
import uz.clubtime.presentation.navigation.ReservationHistoryRoute
import uz.clubtime.presentation.navigation.ReservationsRoute
import uz.clubtime.presentation.navigation.ReservationsRouteContent
import uz.clubtime.presentation.navigation.SettingsRoute
import uz.clubtime.presentation.navigation.SettingsRouteEntry
import uz.clubtime.presentation.navigation.ShiftsRoute
import uz.clubtime.presentation.navigation.ShiftsRouteContent
import uz.clubtime.presentation.navigation.StationFokusEntry
import uz.clubtime.presentation.navigation.StationFokusRoute
import uz.clubtime.presentation.navigation.StationReportRoute
import uz.clubtime.presentation.navigation.StationReportRouteContent
import uz.clubtime.presentation.navigation.StationReservationsRoute
import uz.clubtime.presentation.navigation.StationTypeRoute
import uz.clubtime.presentation.navigation.StationTypesRoute
import uz.clubtime.presentation.navigation.StationTypesRouteEntry
import uz.clubtime.presentation.navigation.SyncRoute
import uz.clubtime.presentation.navigation.SyncRouteContent
import uz.clubtime.presentation.navigation.TuyaDevicesRoute
import uz.clubtime.presentation.navigation.TuyaDevicesRouteContent
import uz.clubtime.presentation.navigation.TuyaRouteEntry
import uz.clubtime.presentation.navigation.TuyaSetupRoute
import uz.clubtime.presentation.navigation.TuyaSetupRouteEntry

// The content of each route of the desktop stacks (DesktopNavigationContent registers them). Routes
// with a desktop screen get it; the others share the compact UI's route contents.

/** Back never pops the root entry. */
private fun pop(backStack: SnapshotStateList<NavKey>) {
    // [Bar, Products] becomes [Bar]. A stack holding only [Bar] is left unchanged, and so is an
    // empty one.
    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
}

/**
 * The factory result is remembered per back stack, so the tab content is built once and only
 * invoked on recomposition. tabSwitched and currentTab are not keys, so a new state object alone
 * does not rebuild it.
 */
@Composable
internal fun stationsEntry(backStack: SnapshotStateList<NavKey>, tabSwitched: MutableState<Boolean>, currentTab: MutableState<BottomTab>) =
    Opaque { remember(backStack) { StationsTabContent(backStack, tabSwitched, currentTab) }() }

/**
 * Always renders the fixed BarRoute value, with the same tab state the stations tab receives.
 */
@Composable
internal fun barEntry(backStack: SnapshotStateList<NavKey>, tabSwitched: MutableState<Boolean>, currentTab: MutableState<BottomTab>) =
    BarRouteContent(BarRoute, backStack, tabSwitched, currentTab)

/**
 * The key goes to the content returned by StationFokusEntry, not to the factory, which only takes
 * the stack and the tab state.
 */
@Composable
internal fun stationFokusEntry(key: StationFokusRoute, backStack: SnapshotStateList<NavKey>, tabSwitched: MutableState<Boolean>, currentTab: MutableState<BottomTab>) =
    StationFokusEntry(backStack, tabSwitched, currentTab)(key)

@Composable
internal fun reservationsEntry(key: ReservationsRoute, backStack: SnapshotStateList<NavKey>) = ReservationsRouteContent(backStack)(key)

/**
 * The route key reaches the page content, while the page factory gets only the stack.
 */
@Composable
internal fun stationReservationsEntry(key: StationReservationsRoute, backStack: SnapshotStateList<NavKey>) = StationReservationsPage(backStack)(key)

@Composable
internal fun reservationEditEntry(key: ReservationEditRoute, backStack: SnapshotStateList<NavKey>) = ReservationEditEntry(backStack)(key)

/**
 * Takes no key; the ReservationHistoryRoute value itself is handed to the content.
 */
@Composable
internal fun reservationHistoryEntry(backStack: SnapshotStateList<NavKey>) = ReservationHistoryEntry(backStack)(ReservationHistoryRoute)

/**
 * invoke is spelled out here, but it is the same call as the () used by the other entries.
 */
@Composable
internal fun notificationsEntry(backStack: SnapshotStateList<NavKey>) = NotificationsRouteEntry(backStack).invoke(NotificationsRoute)

/**
 * Strings are passed in by the caller rather than read here.
 */
@Composable
internal fun barStockEntry(key: BarStockRoute, strings: Strings, backStack: SnapshotStateList<NavKey>) = BarStockEntryContent(strings, backStack)(key)

/** The product list sits behind the stock PIN, as the stock screen does. */
@Composable
internal fun barProductsEntry(strings: Strings, backStack: SnapshotStateList<NavKey>) = Opaque {
    // Back from the PIN prompt pops this entry. barProductsContent(backStack) builds the list
    // content, which is then invoked.
    StockPinGate(title = strings.productsTitle, onBack = { pop(backStack) }) { barProductsContent(backStack)() }
}

/**
 * The product key goes to the content, while strings and stack go to the factory.
 */
@Composable
internal fun barProductEntry(key: BarProductRoute, strings: Strings, backStack: SnapshotStateList<NavKey>) = BarProductRouteContent(strings, backStack)(key)

/**
 * Categories use the BarCategoriesRoute value, with strings supplied by the caller as in the other
 * bar entries.
 */
@Composable
internal fun barCategoriesEntry(strings: Strings, backStack: SnapshotStateList<NavKey>) = BarCategoriesEntry(strings, backStack)(BarCategoriesRoute)

/**
 * Each report link pushes its route onto the same stack, so popping that route returns to this
 * screen.
 */
@Composable
internal fun reportsEntry(backStack: SnapshotStateList<NavKey>) = Opaque {
    DesktopReportsScreen(
        onBarReportClick = { push(backStack, BarReportRoute) },
        onStationReportClick = { push(backStack, StationReportRoute) },
        onReportHistoryClick = { push(backStack, ReportHistoryRoute) },
        onShiftsClick = { push(backStack, ShiftsRoute) },
        onReservationHistoryClick = { push(backStack, ReservationHistoryRoute) },
        onDebtorsClick = { push(backStack, DebtorsRoute) },
        onExpensesClick = { push(backStack, ExpensesRoute) },
    )
}

/**
 * Debtors, expenses and the report screens below are the routes the reports hub pushes; each one
 * invokes its content with the route value.
 */
@Composable
internal fun debtorsEntry(backStack: SnapshotStateList<NavKey>) = DebtorsRouteContent(backStack)(DebtorsRoute)

@Composable
internal fun expensesEntry(backStack: SnapshotStateList<NavKey>) = ExpensesEntry(backStack)(ExpensesRoute)

@Composable
internal fun barReportEntry(backStack: SnapshotStateList<NavKey>) = BarReportRouteContent(backStack)(BarReportRoute)

@Composable
internal fun stationReportEntry(backStack: SnapshotStateList<NavKey>) = StationReportRouteContent(backStack)(StationReportRoute)

@Composable
internal fun reportHistoryEntry(backStack: SnapshotStateList<NavKey>) = ReportHistoryRouteContent(backStack)(ReportHistoryRoute)

@Composable
internal fun shiftsEntry(backStack: SnapshotStateList<NavKey>) = ShiftsRouteContent(backStack)(ShiftsRoute)

@Composable
internal fun helpEntry(backStack: SnapshotStateList<NavKey>) = HelpRouteContent(backStack)(HelpRoute)

/**
 * These three entries call their route entry directly with the stack and hand no key to any
 * returned content.
 */
@Composable
internal fun contactEntry(backStack: SnapshotStateList<NavKey>) = ContactRouteEntry(backStack)

@Composable
internal fun devicesEntry(backStack: SnapshotStateList<NavKey>) = DevicesRouteEntry(backStack)

@Composable
internal fun tuyaEntry(backStack: SnapshotStateList<NavKey>) = TuyaRouteEntry(backStack)

/**
 * Here the key comes first, then the stack.
 */
@Composable
internal fun tuyaSetupEntry(key: TuyaSetupRoute, backStack: SnapshotStateList<NavKey>) = TuyaSetupRouteEntry(key, backStack)

@Composable
internal fun tuyaDevicesEntry(backStack: SnapshotStateList<NavKey>) = TuyaDevicesRouteContent(backStack)(TuyaDevicesRoute)

/** Settings take the shell's language, theme and logout. */
@Composable
internal fun settingsEntry(args: ShellArgs, backStack: SnapshotStateList<NavKey>) =
    SettingsRouteEntry(args.language, args.themeMode, args.onLanguageChange, args.onThemeChange, args.showLogout, args.onLogout, backStack)(SettingsRoute)

/**
 * Sync and rejected operations have no key parameter and pass their route values.
 */
@Composable
internal fun syncEntry(backStack: SnapshotStateList<NavKey>) = SyncRouteContent(backStack)(SyncRoute)

@Composable
internal fun rejectedOpsEntry(backStack: SnapshotStateList<NavKey>) = RejectedOpsRouteContent(backStack)(RejectedOpsRoute)

/**
 * Paywall, autopay, pay-method and pay-process routes carry data, so their keys are passed through
 * as given.
 */
@Composable
internal fun paywallEntry(key: PaywallRoute, backStack: SnapshotStateList<NavKey>) = PaywallRouteEntry(backStack)(key)

@Composable
internal fun autopayCardsEntry(key: AutopayCardsRoute, backStack: SnapshotStateList<NavKey>) = AutopayCardsPage(backStack)(key)

/**
 * AddCardPageContent(backStack) returns content that is invoked with no key inside OpaquePage.
 */
@Composable
internal fun addCardEntry(backStack: SnapshotStateList<NavKey>) = OpaquePage { AddCardPageContent(backStack)() }

/**
 * My cards takes no key and passes MyCardsRoute itself.
 */
@Composable
internal fun myCardsEntry(backStack: SnapshotStateList<NavKey>) = MyCardsEntry(backStack)(MyCardsRoute)

@Composable
internal fun payMethodEntry(key: PayMethodRoute, backStack: SnapshotStateList<NavKey>) = PayMethodRouteContent(backStack)(key)

@Composable
internal fun payProcessEntry(key: PayProcessRoute, backStack: SnapshotStateList<NavKey>) = PayProcessRouteContent(backStack)(key)

/**
 * Route value first, stack second, as in stationTypesEntry below.
 */
@Composable
internal fun paymentHistoryEntry(backStack: SnapshotStateList<NavKey>) = PaymentHistoryRouteEntry(PaymentHistoryRoute, backStack)

/**
 * The preview's back button pops the stack through pop.
 */
@Composable
internal fun cardPreviewEntry(backStack: SnapshotStateList<NavKey>) = Opaque { DesktopCardDesignPreview(onBack = { pop(backStack) }) }

/**
 * Takes no key and hands StationTypesRoute itself to the entry.
 */
@Composable
internal fun stationTypesEntry(backStack: SnapshotStateList<NavKey>) = StationTypesRouteEntry(StationTypesRoute, backStack)

/** A created type replaces the form by its profile, so back skips the finished form. */
@Composable
internal fun newStationTypeEntry(backStack: SnapshotStateList<NavKey>) = Opaque {
    // On creation the form is popped before the profile is pushed, so [X, NewType] becomes [X,
    // StationType(prefix)]. The prefix from the form becomes the profile's route.
    NewStationTypeHost(
        onBack = { pop(backStack) },
        onCreated = { prefix ->
            pop(backStack)
            push(backStack, StationTypeRoute(prefix))
        },
    )
}

/**
 * Only the station id is taken from the key; back pops this entry.
 */
@Composable
internal fun manualSessionEntry(key: ManualSessionRoute, backStack: SnapshotStateList<NavKey>) =
    Opaque { DesktopManualSessionScreen(stationId = key.stationId, onBack = { pop(backStack) }) }

/**
 * Station type profile and edit routes pass their key to the content built from the stack.
 */
@Composable
internal fun stationTypeEntry(key: StationTypeRoute, backStack: SnapshotStateList<NavKey>) = StationTypeEntry(backStack)(key)

@Composable
internal fun editStationTypeEntry(key: EditStationTypeRoute, backStack: SnapshotStateList<NavKey>) = EditStationTypeEntry(backStack)(key)
