/*
 * Builds the desktop shell's page host and its stations tab. DesktopNavigationContent maps each
 * route type on the shared back stack to its screen through an entry provider and shows the top
 * entry with NavDisplay, with slide animations for push and pop and none when tabSwitched is set.
 * StationsTabContent keeps a selected station id and a panel width in saveable state, shows
 * DesktopStationsScreen under a tap scrim and slides DesktopNavigationPanel in from the right
 * edge. focusStationPanel moves keyboard focus once that slide has finished. backStack,
 * tabSwitched and currentTab are shared by every entry and by the goTab calls.
 */
package uz.clubtime.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.delay
import uz.clubtime.presentation.components.AppBackHandler
import uz.clubtime.presentation.components.DeskFocusFirst
import uz.clubtime.presentation.components.tapScrim
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.NewStationTypeRoute
import uz.clubtime.presentation.navigation.ReservationsRoute
import uz.clubtime.presentation.navigation.StationTypesRoute
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.draw.clipToBounds
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay
import uz.clubtime.ShellArgs
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.DeskContentMaxWidth
import uz.clubtime.presentation.navigation.AddCardRoute
import uz.clubtime.presentation.navigation.AutopayCardsRoute
import uz.clubtime.presentation.navigation.BarCategoriesRoute
import uz.clubtime.presentation.navigation.BarProductRoute
import uz.clubtime.presentation.navigation.BarProductsRoute
import uz.clubtime.presentation.navigation.BarReportRoute
import uz.clubtime.presentation.navigation.BarRoute
import uz.clubtime.presentation.navigation.BarStockRoute
import uz.clubtime.presentation.navigation.CardPreviewRoute
import uz.clubtime.presentation.navigation.ContactRoute
import uz.clubtime.presentation.navigation.DashboardRoute
import uz.clubtime.presentation.navigation.DebtorsRoute
import uz.clubtime.presentation.navigation.DevicesRoute
import uz.clubtime.presentation.navigation.EditStationTypeRoute
import androidx.navigation3.runtime.entry
import uz.clubtime.presentation.navigation.ExpensesRoute
import uz.clubtime.presentation.navigation.HelpRoute
import uz.clubtime.presentation.navigation.ManualSessionRoute
import uz.clubtime.presentation.navigation.MyCardsRoute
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
import uz.clubtime.presentation.navigation.SettingsRoute
import uz.clubtime.presentation.navigation.ShiftsRoute
import uz.clubtime.presentation.navigation.StationFokusRoute
import uz.clubtime.presentation.navigation.StationReportRoute
import uz.clubtime.presentation.navigation.StationReservationsRoute
import uz.clubtime.presentation.navigation.StationTypeRoute
import uz.clubtime.presentation.navigation.StationsRoute
import uz.clubtime.presentation.navigation.SyncRoute
import uz.clubtime.presentation.navigation.TuyaDevicesRoute
import uz.clubtime.presentation.navigation.TuyaRoute
import uz.clubtime.presentation.navigation.TuyaSetupRoute

/** Stansiyalar ekrani + o‘ng tomondan slide bo‘lib chiqadigan stansiya paneli. */
internal class StationsTabContent(
    private val backStack: SnapshotStateList<NavKey>,
    private val tabSwitched: MutableState<Boolean>,
    private val currentTab: MutableState<BottomTab>,
) {
    /**
     * As an operator, the instance is called like a composable function, so its remembered state
     * belongs to the caller's composition slot.
     */
    @Composable
    operator fun invoke() {
        // The initial selection is read from the clubtime.selectStation system property only when
        // no saved value exists; if the property is unset it is null and the panel starts closed.
        // Saveable state keeps the selection across saved-state restores.
        val selectedStationState = rememberSaveable { mutableStateOf<String?>(System.getProperty("clubtime.selectStation")) }
        var selectedStation by selectedStationState
        // -1f = default (ekran kengligidan hisoblanadi); musbat bo‘lsa — foydalanuvchi drag qilgan kenglik
        val panelDragWidthState = rememberSaveable { mutableStateOf(-1f) }
        // Only the value is read here; the state object itself is handed to DesktopNavigationPanel
        // below, which also gets the width computed from it.
        val panelDragWidth by panelDragWidthState
        val density = LocalDensity.current
        val windowInfo = LocalWindowInfo.current
        // containerSize is in pixels, so dividing by density gives dp; for example, 1920 px at
        // density 1.5 gives 1280 dp.
        val winWidthDp = windowInfo.containerSize.width / density.density
        // Any positive dragged width is used as is. Otherwise the 28% rule applies: 1280 dp gives
        // 358.4, raised to 400, and 2560 dp gives 716.8, lowered to 640.
        val panelWidth = if (panelDragWidth > 0f) {
            panelDragWidth
        } else {
            // Oyna kengligining 28%i, 400..640 dp oralig‘ida
            (winWidthDp * 0.28f).coerceIn(400f, 640f)
        }

        // Stansiya paneli ochiq bo‘lsa, orqaga qaytish uni yopadi.
        AppBackHandler(enabled = selectedStation != null) { selectedStation = null }
        // Tanlangan stansiya o‘zgarganda fokus panelga moslanadi.
        val focusManager = LocalFocusManager.current
        // Keyed on selectedStation, so each change restarts the effect. If the station changes
        // again within the 300 ms wait, the pending focus move is cancelled and replaced.
        LaunchedEffect(selectedStation) { focusStationPanel(focusManager, selectedStation) }
        // Runs after every successful composition, so DesktopKeys.stationsPanelOpen always tracks
        // whether a station is selected, including the value restored on first composition.
        SideEffect {
            DesktopKeys.stationsPanelOpen = selectedStation != null
        }
        // Ochiq panel shu composable bilan yo‘qoladi.
        DisposableEffect(Unit) { StationsPanelDisposable() }

        // The stations screen fills the box. The panel is a later child aligned to the right edge,
        // so it is drawn over the screen and over its scrim.
        Box(Modifier.fillMaxSize()) {
            // Panel ochiq bo‘lsa, tashqariga bosish (tapScrim) uni yopadi.
            DesktopStationsScreen(
                onOpenFokus = { selectedStation = it },
                onGoDashboard = { goTab(tabSwitched, currentTab, BottomTab.DASHBOARD) },
                onOpenSubscription = { goTab(tabSwitched, currentTab, BottomTab.SETTINGS) },
                onOpenTypeSettings = { backStack.push(StationTypesRoute) },
                onAddType = { backStack.push(NewStationTypeRoute) },
                onOpenReservations = { backStack.push(ReservationsRoute()) },
                selectedId = selectedStation,
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (selectedStation != null) Modifier.tapScrim { selectedStation = null } else Modifier),
            )

            // Panel yopilayotganda ham oxirgi stansiyaning detail ekrani ko‘rinib tursin
            // (AnimatedVisibility exit vaqtida tozalansa bo‘shliq paydo bo‘lib qolardi).
            val lastStationState = remember { mutableStateOf<String?>(null) }
            // Plain remember rather than saveable: this only needs to outlive the exit animation,
            // not a state restore.
            var lastStation by lastStationState
            // Written during composition and only with non-null values, so after selectedStation
            // becomes null the last id stays. The panel content can then keep showing that station
            // while it slides out.
            if (selectedStation != null) lastStation = selectedStation
            // The offset lambda returns the full panel width, so the panel enters from and leaves
            // past the right edge. The slide lasts 280 ms in and 220 ms out, and the fades are
            // shorter (200 and 160 ms).
            AnimatedVisibility(
                visible = selectedStation != null,
                modifier = Modifier.align(Alignment.CenterEnd),
                enter = slideInHorizontally(tween(280, easing = FastOutSlowInEasing)) { it } +
                    fadeIn(tween(200)),
                exit = slideOutHorizontally(tween(220, easing = FastOutSlowInEasing)) { it } +
                    fadeOut(tween(160)),
            ) {
                // Both the live selection state and lastStationState are passed, along with the
                // navigation state, so the panel can read the retained id and act on the shared
                // back stack and tabs.
                DesktopNavigationPanel(
                    panelDragWidthState,
                    panelWidth,
                    density,
                    selectedStationState,
                    lastStationState,
                    backStack,
                    tabSwitched,
                    currentTab,
                )
            }
        }
    }
}

/**
 * A selected station moves keyboard focus into the side panel once it has slid in; closing the
 * panel drops focus, so it does not stay on a control that is leaving.
 */
internal suspend fun focusStationPanel(focusManager: FocusManager, selectedStation: String?) {
    // A null selection means the panel is closing, so focus is cleared at once without waiting for
    // the exit slide.
    if (selectedStation == null) {
        focusManager.clearFocus()
    } else {
        // The panel's enter slide lasts 280 ms.
        delay(300)
        // Runs only after the 300 ms wait, 20 ms beyond the 280 ms enter slide, so the focus
        // request happens once the panel is in place.
        DeskFocusFirst.focusTopFirst()
    }
}

/**
 * The single page host for the desktop shell. Every route pushed onto backStack must have an entry
 * registered below to be shown, and the whole host is capped to DeskContentMaxWidth.
 */
@Composable
internal fun DesktopNavigationContent(
    backStack: SnapshotStateList<NavKey>,
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
    strings: Strings,
    args: ShellArgs,
) {
    // When the window is wider than DeskContentMaxWidth, the capped column is centred horizontally
    // and pinned to the top.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Each entry<T> registers a content lambda for one route class, and `it` is the route
        // instance that carries that route's arguments. The dashboard is registered through the
        // desktopNavigationDashboardEntry helper rather than inline.
        val entryProvider = entryProvider<NavKey> {
            desktopNavigationDashboardEntry(backStack, tabSwitched, currentTab)
            // ReservationsRoute is built with arguments (as in ReservationsRoute() above), so its
            // entry receives the route instance; parameterless routes just get backStack.
            entry<ReservationsRoute> { reservationsEntry(it, backStack) }
            entry<StationReservationsRoute> { stationReservationsEntry(it, backStack) }
            entry<ReservationEditRoute> { reservationEditEntry(it, backStack) }
            entry<ReservationHistoryRoute> { reservationHistoryEntry(backStack) }
            entry<NotificationsRoute> { notificationsEntry(backStack) }
            // Stations and bar entries also get tabSwitched and currentTab, so they can switch
            // tabs and not only push pages.
            entry<StationsRoute> { stationsEntry(backStack, tabSwitched, currentTab) }
            entry<BarRoute> { barEntry(backStack, tabSwitched, currentTab) }
            // strings is passed only to the bar stock, product and category entries.
            entry<BarStockRoute> { barStockEntry(it, strings, backStack) }
            entry<BarProductsRoute> { barProductsEntry(strings, backStack) }
            entry<BarProductRoute> { barProductEntry(it, strings, backStack) }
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
            entry<TuyaSetupRoute> { tuyaSetupEntry(it, backStack) }
            entry<TuyaDevicesRoute> { tuyaDevicesEntry(backStack) }
            // args reaches only the settings entry.
            entry<SettingsRoute> { settingsEntry(args, backStack) }
            entry<SyncRoute> { syncEntry(backStack) }
            entry<RejectedOpsRoute> { rejectedOpsEntry(backStack) }
            entry<PaywallRoute> { paywallEntry(it, backStack) }
            entry<AutopayCardsRoute> { autopayCardsEntry(it, backStack) }
            entry<AddCardRoute> { addCardEntry(backStack) }
            entry<MyCardsRoute> { myCardsEntry(backStack) }
            entry<PayMethodRoute> { payMethodEntry(it, backStack) }
            entry<PayProcessRoute> { payProcessEntry(it, backStack) }
            entry<PaymentHistoryRoute> { paymentHistoryEntry(backStack) }
            entry<CardPreviewRoute> { cardPreviewEntry(backStack) }
            entry<StationTypesRoute> { stationTypesEntry(backStack) }
            entry<NewStationTypeRoute> { newStationTypeEntry(backStack) }
            entry<ManualSessionRoute> { manualSessionEntry(it, backStack) }
            entry<StationTypeRoute> { stationTypeEntry(it, backStack) }
            entry<EditStationTypeRoute> { editStationTypeEntry(it, backStack) }
            // The station detail route also gets the tab state, like the stations entry.
            entry<StationFokusRoute> { stationFokusEntry(it, backStack, tabSwitched, currentTab) }
        }

        // The root entry is never popped.
        val onBack: () -> Unit = remember(backStack) {
            {
                // The size guard keeps the root entry. For example, [Dashboard, Bar, BarStock]
                // becomes [Dashboard, Bar], while [Dashboard] is left unchanged. Remembered per
                // backStack instance, so a new list gets a new callback.
                if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
            }
        }
        // The remembered transition lambdas read tabSwitched.value when they run, not when they
        // are created. Each animation therefore follows the flag's current value.
        NavDisplay(
            backStack = backStack,
            onBack = onBack,
            transitionSpec = remember {
                {
                    // When the change comes from a tab switch, the content swaps with no
                    // animation.
                    if (tabSwitched.value) {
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
            modifier = Modifier.widthIn(max = DeskContentMaxWidth).clipToBounds(),
            entryProvider = entryProvider,
        )
    }
}
