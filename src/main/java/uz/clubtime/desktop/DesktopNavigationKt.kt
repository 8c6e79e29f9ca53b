/*
 * Builds the desktop shell as one composable that keeps a snapshot-state back stack per tab, with
 * a side rail and a content column. Start-up routes come from system properties and are pushed
 * once. Tab switches, Esc pops and deep links then edit those stacks. The composable shares its
 * MutableState objects with the small top-level helpers, which write them directly: goTab, the
 * tab-step handler and the take-control confirm. It also layers the observer/take-control dialogs,
 * the subscription-blocked dialog and a PIN lock screen over the content. The lock screen is
 * driven by a polling loop that compares the last pointer activity with the auto-lock window.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import uz.clubtime.ShellArgs
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.notify.DeepLinkBus
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.ClubRole
import uz.clubtime.core.util.StockLock
import uz.clubtime.data.remote.dto.ControlStatusDto
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.presentation.components.AppPinLockScreen
import uz.clubtime.presentation.components.AppSnackbarHost
import uz.clubtime.presentation.components.ClockGuardHost
import uz.clubtime.presentation.components.ControlClaimHost
import uz.clubtime.presentation.components.LocalFullScreenOverlayCount
import uz.clubtime.presentation.components.LocalSnackbarController
import uz.clubtime.presentation.components.ObserverBanner
import uz.clubtime.presentation.components.ObserverSheet
import uz.clubtime.presentation.components.TakeControlDialog
import uz.clubtime.presentation.components.rememberSnackbarController
import uz.clubtime.presentation.feature.settings.tuya.PlugErrorHost
import uz.clubtime.presentation.navigation.AddCardRoute
import uz.clubtime.presentation.navigation.AutopayCardsRoute
import uz.clubtime.presentation.navigation.BarCategoriesRoute
import uz.clubtime.presentation.navigation.BarProductRoute
import uz.clubtime.presentation.navigation.BarProductsRoute
import uz.clubtime.presentation.navigation.BarReportRoute
import uz.clubtime.presentation.navigation.BarStockRoute
import uz.clubtime.presentation.navigation.AppNavigationLockCollector
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.CardPreviewRoute
import uz.clubtime.presentation.navigation.DebtorsRoute
import uz.clubtime.presentation.navigation.ExpensesRoute
import uz.clubtime.presentation.navigation.ManualSessionRoute
import uz.clubtime.presentation.navigation.MyCardsRoute
import uz.clubtime.presentation.navigation.NewStationTypeRoute
import uz.clubtime.presentation.navigation.PayMethodRoute
import uz.clubtime.presentation.navigation.PaymentHistoryRoute
import uz.clubtime.presentation.navigation.PaywallRoute
import uz.clubtime.presentation.navigation.ReportHistoryRoute
import uz.clubtime.presentation.navigation.ReservationEditRoute
import uz.clubtime.presentation.navigation.ReservationHistoryRoute
import uz.clubtime.presentation.navigation.ReservationsRoute
import uz.clubtime.presentation.navigation.ShiftsRoute
import uz.clubtime.presentation.navigation.StationFokusRoute
import uz.clubtime.presentation.navigation.StationReportRoute
import uz.clubtime.presentation.navigation.StationTypeRoute
import uz.clubtime.presentation.navigation.StationTypesRoute
import uz.clubtime.presentation.navigation.TuyaDevicesRoute
import uz.clubtime.presentation.navigation.TuyaRoute
import uz.clubtime.presentation.navigation.TuyaSetupRoute
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import uz.clubtime.core.util.titleCased
import uz.clubtime.data.sync.ControlState
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.TariffRule
import uz.clubtime.presentation.components.SnackbarController
import uz.clubtime.presentation.feature.stations.StationTypesEvent
import uz.clubtime.presentation.feature.stations.StationTypesState
import uz.clubtime.presentation.feature.stations.StationTypesViewModel

/**
 * Only the top entry is compared, using equals. With stack [A, B], pushing B leaves it unchanged,
 * while pushing A gives [A, B, A], because a duplicate deeper in the stack is allowed.
 */
internal fun push(list: MutableList<NavKey>, route: NavKey) {
    if (list.lastOrNull() != route) list.add(route)
}

/** The same push, in the form the route contents call it. */
@JvmName("pushOnto")
internal fun MutableList<NavKey>.push(route: NavKey) = push(this, route)

/**
 * Desktop app shell: per-tab back stacks with a side rail, start-up routes taken
 * from system properties, deep links, the control/observer overlays, the
 * subscription-blocked dialog and the app PIN auto-lock.
 */
@Composable
fun DesktopNavigation(args: ShellArgs) {
    // The same Strings instance is used for the dialog texts here and is passed down to the
    // content.
    val s: Strings = LocalStrings.current
    // Each tab gets its own snapshot list, seeded with the tab's root route. Remembering the map
    // keeps every stack alive across tab switches. The pop paths below (Esc, rail re-click, rental
    // deep link) never remove the last entry, so every stack stays at size one or more.
    val tabStacks = remember {
        BottomTab.entries.associateWith { tab -> mutableStateListOf<NavKey>(tab.route) }
    }
    val initialTab = remember {
        // The property is matched case-insensitively against the enum names, so "bar" selects BAR.
        // Any unknown value falls back to STATIONS, as does a missing property.
        val prop = System.getProperty("clubtime.startTab")
        if (prop != null) {
            BottomTab.entries.firstOrNull { it.name.equals(prop, ignoreCase = true) } ?: BottomTab.STATIONS
        } else {
            BottomTab.STATIONS
        }
    }
    // The state object is kept, not just the delegate, so goTab and tabStepEffect can write the
    // selected tab from outside this composable.
    val currentTabState = remember { mutableStateOf(initialTab) }
    var currentTab by currentTabState

    val barStack = tabStacks.getValue(BottomTab.BAR)
    LaunchedEffect(Unit) {
        // The flow emits true while any bar editing route sits anywhere on the Bar stack.
        // snapshotFlow only emits when this boolean changes, so the collector sees each transition
        // once.
        snapshotFlow {
            barStack.any {
                it is BarStockRoute || it is BarProductsRoute ||
                    it is BarCategoriesRoute || it is BarProductRoute
            }
        }.collect(AppNavigationLockCollector)
    }

    // This remember block runs only on first composition, so the start-up routes are pushed
    // exactly once; its result is discarded. Independent prefix checks come first, then a when
    // over the whole uppercased value, then the TUYASETUP prefix. For example, "MANUAL=7" pushes
    // ManualSessionRoute("7") onto Stations.
    remember {
        val startRoute = System.getProperty("clubtime.startRoute")
        if (startRoute != null && startRoute.startsWith("MANUAL=")) {
            tabStacks.getValue(BottomTab.STATIONS).add(
                ManualSessionRoute(startRoute.removePrefix("MANUAL="))
            )
        }
        if (startRoute != null && startRoute.startsWith("TYPE=")) {
            tabStacks.getValue(BottomTab.STATIONS).add(
                StationTypeRoute(startRoute.removePrefix("TYPE="))
            )
        }
        if (startRoute != null && startRoute.startsWith("SELECT=")) {
            // SELECT= pushes no route. It only copies the station id into another system property,
            // which other code can read.
            System.setProperty("clubtime.selectStation", startRoute.removePrefix("SELECT="))
        }
        // For "RESERVATIONEDIT=id=42" the Dashboard stack becomes root, Reservations, then an edit
        // of "42". Placing the list underneath means going back from the editor lands on it.
        if (startRoute != null && startRoute.startsWith("RESERVATIONEDIT=")) {
            val spec = startRoute.removePrefix("RESERVATIONEDIT=")
            val dash = tabStacks.getValue(BottomTab.DASHBOARD)
            dash.add(ReservationsRoute())
            // "id=42" edits an existing reservation; any other spec opens a new one for the station
            // id given (blank: none).
            dash.add(
                if (spec.startsWith("id=")) ReservationEditRoute(reservationId = spec.removePrefix("id="))
                else ReservationEditRoute(stationId = spec.ifBlank { null })
            )
        }
        // The whole value is compared, so prefixed forms such as "MANUAL=7" or "TUYASETUP=2" match
        // no branch and fall into else. A bare "RESERVATIONEDIT" with no '=' also reaches the
        // branch here rather than the prefix check above, which needs the '='.
        when (startRoute?.uppercase()) {
            "PAYWALL", "PAYWALLDEMO", "PAYWALLONCEDEMO", "AUTOPAYMANAGEDEMO" ->
                tabStacks.getValue(BottomTab.SETTINGS).add(PaywallRoute())
            "AUTOPAYCARDSDEMO" -> tabStacks.getValue(BottomTab.SETTINGS)
                .add(AutopayCardsRoute("standart"))
            "HISTORYBAR" -> {
                // This case pushes the same route as HISTORY, and additionally records "BAR" in
                // clubtime.historyTab before the screen is created.
                System.setProperty("clubtime.historyTab", "BAR")
                tabStacks.getValue(BottomTab.REPORTS).add(ReportHistoryRoute)
            }
            "EXPENSES" -> tabStacks.getValue(BottomTab.REPORTS).add(ExpensesRoute)
            "RESERVATIONHISTORY" -> tabStacks.getValue(BottomTab.REPORTS).add(ReservationHistoryRoute)
            "NEWTYPE" -> tabStacks.getValue(BottomTab.STATIONS).add(NewStationTypeRoute)
            "TYPES" -> tabStacks.getValue(BottomTab.STATIONS).add(StationTypesRoute)
            "SHIFTS" -> tabStacks.getValue(BottomTab.REPORTS).add(ShiftsRoute)
            "STATIONREPORT" -> tabStacks.getValue(BottomTab.REPORTS).add(StationReportRoute)
            "BARREPORT" -> tabStacks.getValue(BottomTab.REPORTS).add(BarReportRoute)
            "DEBTORS" -> tabStacks.getValue(BottomTab.REPORTS).add(DebtorsRoute)
            "ADDCARDDEMO" -> tabStacks.getValue(BottomTab.SETTINGS).add(AddCardRoute)
            "MYCARDSDEMO" -> tabStacks.getValue(BottomTab.SETTINGS).add(MyCardsRoute)
            "PAYMETHODDEMO" -> tabStacks.getValue(BottomTab.SETTINGS).add(
                PayMethodRoute("standart", null, 0L, 150_000L)
            )
            "PAYHISTORYDEMO" -> tabStacks.getValue(BottomTab.SETTINGS).add(PaymentHistoryRoute)
            "STOCK" -> tabStacks.getValue(BottomTab.BAR).add(BarStockRoute())
            "STOCKLOW" -> tabStacks.getValue(BottomTab.BAR).add(BarStockRoute("LOW"))
            "PRODUCTS" -> tabStacks.getValue(BottomTab.BAR).add(BarProductsRoute)
            "CATEGORIES" -> tabStacks.getValue(BottomTab.BAR).add(BarCategoriesRoute)
            "HISTORY" -> tabStacks.getValue(BottomTab.REPORTS).add(ReportHistoryRoute)
            "CARDPREVIEW" -> tabStacks.getValue(BottomTab.STATIONS).add(CardPreviewRoute)
            "RESERVATIONS" -> tabStacks.getValue(BottomTab.DASHBOARD).add(ReservationsRoute())
            "RESERVATIONEDIT" -> {
                val dash = tabStacks.getValue(BottomTab.DASHBOARD)
                dash.add(ReservationsRoute())
                dash.add(ReservationEditRoute())
            }
            "TUYA" -> tabStacks.getValue(BottomTab.SETTINGS).add(TuyaRoute)
            "CARDOTPDEMO" -> tabStacks.getValue(BottomTab.SETTINGS).add(AddCardRoute)
            "TUYADEVICES" -> {
                val settings = tabStacks.getValue(BottomTab.SETTINGS)
                settings.add(TuyaRoute)
                settings.add(TuyaDevicesRoute)
            }
            else -> {}
        }
        // The step is parsed from the text after the first '='. "TUYASETUP=2" gives 2. "TuyaSetup"
        // has no '=', so the default "0" is used and gives 0. "TUYASETUP=x" fails toIntOrNull and
        // also gives 0.
        if (startRoute != null && startRoute.uppercase().startsWith("TUYASETUP")) {
            val step = startRoute.substringAfter("=", "0").toIntOrNull() ?: 0
            val settings = tabStacks.getValue(BottomTab.SETTINGS)
            settings.add(TuyaRoute)
            settings.add(TuyaSetupRoute(step))
        }
    }

    // currentTab is state read during composition, so a tab change recomposes and picks up that
    // tab's stack here.
    val backStack = tabStacks.getValue(currentTab)
    LaunchedEffect(Unit) {
        // The tab is read inside the snapshot block, so the collector receives a new top route
        // both when the current stack changes and when the tab switches.
        snapshotFlow { tabStacks.getValue(currentTab).lastOrNull() }.collect(ScreenAnalyticsCollector)
    }

    val snackbarHostState = remember { SnackbarHostState() }
    // One controller serves both PlugErrorHost and, through LocalSnackbarController, all content
    // below.
    val snackbarController = rememberSnackbarController(snackbarHostState)
    PlugErrorHost(snackbarController)

    // Tab-switch flag handed to the content; cleared whenever the current tab changes.
    val tabSwitchedState = remember { mutableStateOf(false) }
    var tabSwitched by tabSwitchedState
    // goTab sets the flag before changing the tab. This effect restarts only after the switch has
    // composed, so the content sees true on the first composition of the new tab and false
    // afterwards.
    LaunchedEffect(currentTab) { tabSwitched = false }

    // Managers don't get the Reports tab; its stack is kept.
    val isManager = ClubRole.isManager()
    LaunchedEffect(isManager) {
        if (isManager && currentTab == BottomTab.REPORTS) currentTab = BottomTab.STATIONS
    }

    // This list is rebuilt on every composition. The DisposableEffect keyed on it compares by
    // contents, so it restarts only when the role actually adds or removes Reports.
    val visibleTabs = BottomTab.entries.filter { !(isManager && it == BottomTab.REPORTS) }

    // Open full-screen overlays are counted through LocalFullScreenOverlayCount. Any value above
    // zero disables both keyboard paths below, and every change clears focus.
    val overlayCount = remember { mutableStateOf(0) }

    // Keyboard shortcuts: Ctrl+Tab / Ctrl+Shift+Tab step through the tabs, Esc pops the
    // current stack; both are off while a full-screen overlay is open.
    DisposableEffect(Unit) {
        // The AWT dispatcher sees every key event in the application before the focused component
        // does. Returning true consumes the event; only KEY_PRESSED is handled, so releases and
        // typed events pass through.
        val dispatcher = KeyEventDispatcher { e ->
            if (e.id != KeyEvent.KEY_PRESSED || overlayCount.value > 0) return@KeyEventDispatcher false
            when {
                e.keyCode == KeyEvent.VK_TAB && e.isControlDown && visibleTabs.isNotEmpty() -> {
                    val index = visibleTabs.indexOf(currentTab)
                    // Ctrl+Tab wraps around at the ends. With 5 visible tabs, Shift from index 0
                    // gives -1, and floorMod(-1, 5) = 4 selects the last tab.
                    val next = if (e.isShiftDown) index - 1 else index + 1
                    goTab(tabSwitchedState, currentTabState, visibleTabs[Math.floorMod(next, visibleTabs.size)])
                    true
                }
                e.keyCode == KeyEvent.VK_ESCAPE -> {
                    val stack = tabStacks.getValue(currentTab)
                    // The root route is never popped. Returning false at the root lets Esc reach
                    // other handlers, such as dialogs.
                    if (stack.size > 1) {
                        stack.removeAt(stack.lastIndex)
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
        val keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        keyboardFocusManager.addKeyEventDispatcher(dispatcher)
        // Removing the dispatcher on dispose ensures it does not outlive this composition.
        onDispose { keyboardFocusManager.removeKeyEventDispatcher(dispatcher) }
    }
    // Plain Tab/Shift+Tab from main's key hook step the tabs while the current tab is at its root.
    DisposableEffect(visibleTabs) {
        // This installs DesktopKeys.tabStepHandler. Unlike Ctrl+Tab, that path clamps at the first
        // and last tab instead of wrapping.
        tabStepEffect(currentTabState, tabSwitchedState, tabStacks, visibleTabs, overlayCount)
    }

    val focusMgr = LocalFocusManager.current
    LaunchedEffect(Unit) {
        // snapshotFlow also emits the starting value, so focus is cleared once at start and then
        // on every overlay open or close.
        snapshotFlow { overlayCount.value }.collect {
            focusMgr.clearFocus()
        }
    }

    val deepLinkBus = koinInject<DeepLinkBus>()
    val openStationId by deepLinkBus.openStation.collectAsState()
    // A new station id switches to Stations and pushes its focus route, unless that route is
    // already on top. The bus is then consumed, so the effect does not act again for the same
    // event.
    LaunchedEffect(openStationId) {
        val stationId = openStationId ?: return@LaunchedEffect
        currentTab = BottomTab.STATIONS
        push(tabStacks.getValue(BottomTab.STATIONS), StationFokusRoute(stationId))
        deepLinkBus.consume()
    }
    val openRentals by deepLinkBus.openRentalCatalog.collectAsState()
    LaunchedEffect(openRentals) {
        // The Bar stack is popped down to its root before switching to Bar, so the root Bar screen
        // is shown. The effect reacts only to changes of this flag.
        if (openRentals) {
            val barList = tabStacks.getValue(BottomTab.BAR)
            while (barList.size > 1) barList.removeAt(barList.lastIndex)
            currentTab = BottomTab.BAR
        }
    }
    val paywallPromo by deepLinkBus.openPaywall.collectAsState()
    LaunchedEffect(paywallPromo) {
        val promo = paywallPromo ?: return@LaunchedEffect
        currentTab = BottomTab.SETTINGS
        val settingsStack = tabStacks.getValue(BottomTab.SETTINGS)
        // The type check stops a second paywall stacking on top even when the promo differs. push
        // alone would accept it, because routes with different promos are not equal. A blank promo
        // becomes null.
        if (settingsStack.lastOrNull() !is PaywallRoute) {
            push(settingsStack, PaywallRoute(promo.ifBlank { null }))
        }
        deepLinkBus.consumePaywall()
    }

    val control = koinInject<ControlManager>()
    val controlState by control.state.collectAsState()
    // These are held as state objects so the take-control check and onAskTakeControlConfirm can
    // write them from coroutines and callbacks.
    val takeControlStatusState = remember { mutableStateOf<ControlStatusDto?>(null) }
    val askTakeControlState = remember { mutableStateOf(false) }
    val askTakeControl by askTakeControlState
    // The sheet starts open only when the start route is exactly "OBSERVER"; this comparison is
    // case-sensitive, unlike the when above.
    var showObserverSheet by remember {
        mutableStateOf(System.getProperty("clubtime.startRoute") == "OBSERVER")
    }
    val controlScope = rememberCoroutineScope()

    val syncStatus = koinInject<SyncStatus>()
    var showSubBlocked by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Every emission reopens the dialog, for as long as this composable is in the composition.
        syncStatus.subBlocked.collect { showSubBlocked = true }
    }
    if (showSubBlocked) {
        AlertDialog(
            onDismissRequest = { showSubBlocked = false },
            confirmButton = {
                TextButton(onClick = { showSubBlocked = false }) {
                    Text(s.subBlockedTitle)
                }
            },
            title = { Text(s.subBlockedTitle) },
            text = { Text(s.subBlockedBody) },
        )
    }

    LaunchedEffect(Unit) {
        // Each emission from control.blocked reopens the observer sheet.
        control.blocked.collect { showObserverSheet = true }
    }
    if (askTakeControl) {
        TakeControlDialog(
            status = takeControlStatusState.value,
            onConfirm = { onAskTakeControlConfirm(askTakeControlState, controlScope, control, snackbarController) },
            onDismiss = { askTakeControlState.value = false },
        )
    }

    ControlClaimHost()
    ClockGuardHost()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.bg)
            .pointerInput(Unit) {
                // Any pointer activity counts as user activity for the auto-lock.
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees each pointer event before the children do, and the
                        // event is not consumed, so clicks still reach the content. The timestamp
                        // written here feeds the auto-lock loop below.
                        awaitPointerEvent(PointerEventPass.Initial)
                        StockLock.lastActivityMs = System.currentTimeMillis()
                    }
                }
            }
    ) {
        val deskAccent = AppTheme.colors.accent
        val deskOnAccent = AppTheme.colors.text
        val deskIndication = remember(deskAccent, deskOnAccent) {
            DeskIndication(deskAccent, deskOnAccent)
        }
        val baseDensity = LocalDensity.current
        val deskDensity = remember(baseDensity) {
            // Only fontScale changes, while density stays the same, so text grows ×1.18 but dp
            // sizes do not. For example, fontScale 1.0 becomes 1.18.
            Density(baseDensity.density, baseDensity.fontScale * 1.18f)
        }
        // Desktop-wide type scale: all text inside the desktop shell renders ×1.18.
        CompositionLocalProvider(
            LocalSnackbarController provides snackbarController,
            LocalFullScreenOverlayCount provides overlayCount,
            LocalIndication provides deskIndication,
            LocalDensity provides deskDensity,
        ) {
            Row(modifier = Modifier.fillMaxSize()) {
                SideRail(
                    currentTab,
                    { tab ->
                        if (tab == currentTab) {
                            val stack = tabStacks.getValue(tab)
                            while (stack.size > 1) stack.removeAt(stack.lastIndex)
                        } else {
                            goTab(tabSwitchedState, currentTabState, tab)
                        }
                    },
                )
                Box(
                    Modifier
                        .fillMaxHeight()
                        .width(1.dp)
                        .background(AppTheme.colors.hairline1),
                )
                Column(modifier = Modifier.weight(1f)) {
                    TopStatusBar()
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(AppTheme.colors.hairline1),
                    )
                    // The banner shows whenever this client is not the controller; tapping it
                    // opens the observer sheet.
                    if (!controlState.isController) {
                        ObserverBanner(
                            controllerName = controlState.controllerName,
                            onClick = { showObserverSheet = true },
                        )
                    }
                    val desktopContentDensity = deskDensity
                    CompositionLocalProvider(LocalDensity provides desktopContentDensity) {
                        DesktopNavigationContent(
                            backStack = backStack,
                            tabSwitched = tabSwitchedState,
                            currentTab = currentTabState,
                            strings = s,
                            args = args,
                        )
                    }
                }
            }
        }
        // Drawn after the Row inside the same Box, the snackbar host sits above the content at the
        // top center.
        Box(modifier = Modifier.align(Alignment.TopCenter).padding(horizontal = 16.dp, vertical = 8.dp)) {
            AppSnackbarHost(snackbarHostState)
        }
    }

    // The sheet is composed outside the shell's CompositionLocalProvider, so it derives its own
    // ×1.18 font scale from the base density.
    if (showObserverSheet) {
        val obsBase = LocalDensity.current
        val obsDensity = remember(obsBase) {
            Density(obsBase.density, obsBase.fontScale * 1.18f)
        }
        CompositionLocalProvider(LocalDensity provides obsDensity) {
            // The sheet closes before the status fetch starts. The fetch runs in controlScope, so
            // it is cancelled if this composable leaves the composition.
            ObserverSheet(
                controllerName = controlState.controllerName,
                onTakeControl = {
                    showObserverSheet = false
                    controlScope.launch {
                        // Fetches the lock's status at click time for the dialog.
                        DesktopNavigationTakeControlCheck(control, takeControlStatusState, askTakeControlState)
                    }
                },
                onDismiss = { showObserverSheet = false },
                staleSelf = controlState.staleSelf,
            )
        }
    }

    val lockPrefs = koinInject<AppPreferences>()
    // Locked at start unless the last recorded activity is still inside the auto-lock window.
    var appLocked by remember {
        mutableStateOf(
            if (appPinConfigured(lockPrefs) && !StockLock.appUnlocked) {
                val mins = lockPrefs.autoLockMinutes
                val last = lockPrefs.lastActiveMs
                // With mins = 5 and the last activity 3 minutes ago, 180000 < 300000, so the app
                // starts unlocked and appUnlocked is set. A window of zero or less, or no recorded
                // activity (0), forces the lock.
                val mustLock = mins <= 0 || last == 0L || System.currentTimeMillis() - last >= mins * 60_000L
                if (!mustLock) StockLock.appUnlocked = true
                mustLock
            } else {
                false
            }
        )
    }
    LaunchedEffect(Unit) {
        // Activity is stamped at start so the first poll does not compare against a stale or zero
        // timestamp.
        StockLock.lastActivityMs = System.currentTimeMillis()
        while (true) {
            // The loop polls every 3 seconds, so the lock can engage up to about 3 seconds after
            // the window runs out. The window is re-read each pass, so a changed setting takes
            // effect on the next poll.
            delay(3_000L)
            val mins = lockPrefs.autoLockMinutes
            if (
                !appLocked &&
                mins > 0 && appPinConfigured(lockPrefs) &&
                System.currentTimeMillis() - StockLock.lastActivityMs >= mins * 60_000L
            ) {
                // Both StockLock flags are cleared together with showing the lock screen.
                StockLock.appUnlocked = false
                StockLock.unlocked = false
                appLocked = true
            }
            // While unlocked, the last activity is persisted so the start-up check on the next
            // launch can decide whether the window is still open.
            if (StockLock.lastActivityMs > 0L && !appLocked) {
                lockPrefs.lastActiveMs = StockLock.lastActivityMs
            }
        }
    }
    // The lock screen is composed last, so it covers the shell and any dialogs. Its callback only
    // clears appLocked.
    if (appLocked) {
        val lockBase = LocalDensity.current
        val lockDensity = remember(lockBase) {
            Density(lockBase.density, lockBase.fontScale * 1.18f)
        }
        CompositionLocalProvider(LocalDensity provides lockDensity) {
            AppPinLockScreen({ appLocked = false })
        }
    }

}

/**
 * The setter is private, so outside this file the tab is written only through goTab.
 */
private var MutableState<BottomTab>.currentTab
    get() = value
    private set(value) { this.value = value }

private var MutableState<Boolean>.tabSwitched
    get() = value
    set(value) { this.value = value }

/**
 * Tabni almashtiradi va tab almashgani belgisini qo'yadi.
 */
internal fun goTab(
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
    tab: BottomTab,
) {
    // The flag is set before the tab so both change together. The LaunchedEffect keyed on
    // currentTab in DesktopNavigation clears the flag again.
    tabSwitched.tabSwitched = true
    currentTab.currentTab = tab
}

/**
 * Klaviatura orqali tab qadamlash ishlovchisini o'rnatadi: stepTabs ro'yxati
 * bo'yicha delta qadam siljiydi, effekt tugaganda ishlovchi olib tashlanadi.
 */
internal fun DisposableEffectScope.tabStepEffect(
    currentTab: MutableState<BottomTab>,
    tabSwitched: MutableState<Boolean>,
    tabStacks: Map<BottomTab, SnapshotStateList<NavKey>>,
    stepTabs: List<BottomTab>,
    overlayCount: MutableState<Int>,
): DisposableEffectResult {
    // There is one global handler slot, which is overwritten each time the effect restarts. It
    // returns false, leaving the key unconsumed, while an overlay or the stations panel is open or
    // while the stack is deeper than its root.
    DesktopKeys.tabStepHandler = step@{ delta: Int ->
        if (overlayCount.value != 0) return@step false
        // Stansiyalar paneli ochiq bo'lsa — tab almashtirilmaydi.
        if (DesktopKeys.stationsPanelOpen) return@step false
        val stack = tabStacks.getValue(currentTab.currentTab)
        if (stack.size != 1) return@step false // stekda ichki ekran ochiq
        // A current tab missing from stepTabs is treated as index 0.
        val i = stepTabs.indexOf(currentTab.currentTab).coerceAtLeast(0)
        // Stepping clamps at the ends. With three tabs at index 2 and delta +1, next stays 2 and
        // nothing changes, yet the key is still consumed.
        val next = (i + delta).coerceIn(0, stepTabs.lastIndex)
        if (next != i) goTab(tabSwitched, currentTab, stepTabs[next])
        true // chegara bo'lsa ham yutamiz
    }
    return TabStepHandlerDisposable()
}

// Delegat holatlar uchun o'qish/yozish
private val State<String?>.openStationId
    get() = value

private val State<Boolean>.openRentals
    get() = value

private val State<String?>.paywallPromo
    get() = value

private val State<ControlState>.controlState
    get() = value

private var MutableState<ControlStatusDto?>.takeControlStatus
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.askTakeControl
    get() = value
    private set(v) { value = v }

private var MutableState<Boolean>.showObserverSheet
    get() = value
    private set(v) { value = v }

private var MutableState<Boolean>.showSubBlocked
    get() = value
    private set(v) { value = v }

/** Take-over tasdiqlanganda — dialogni yopib, control olishni ishga tushiradi. */
internal fun onAskTakeControlConfirm(
    askTakeControl: MutableState<Boolean>,
    scope: CoroutineScope,
    control: ControlManager,
    snackbarController: SnackbarController,
) {
    // The dialog closes before the request is sent. force = true is passed, and a failure shows
    // its message as an error snackbar, or an empty text when the message is null. Success shows
    // nothing here.
    askTakeControl.askTakeControl = false
    scope.launch { control.takeControl(force = true).onFailure {
        snackbarController.showText(it.message.orEmpty(), isError = true)
    } }
}

/** Demo-rejimda yoki prefs'da app-level PIN sozlanganini bir joyda aniqlaydi. */
internal fun appPinConfigured(lockPrefs: AppPreferences): Boolean =
    StockLock.demoAppPin != null || lockPrefs.appPinHash.isNotBlank()

/**
 * The setter is private, so this file's code alone can write the lock flag through this accessor.
 */
private var MutableState<Boolean>.appLocked
    get() = value
    private set(v) { value = v }

private val State<StationTypesState>.typesState
    get() = value

private var MutableState<String?>.pendingName
    get() = value
    set(v) { value = v }

/** Yangi tur yuborilganda — SubmitNewType hodisasi, so'ng tur nomi kutilayotgan sifatida saqlanadi. */
internal fun StationTypesViewModel.onNewTypeSubmit(
    pendingTypeName: MutableState<String?>,
    name: String,
    type: StationType,
    rate: Long,
    vip: Long?,
    designId: String,
    tariffs: List<TariffRule>,
) {
    // The event is sent first, then the title-cased name is stored in pendingTypeName. vip and
    // tariffs are accepted but are not part of this event.
    onEvent(StationTypesEvent.SubmitNewType(name, type, rate, designId))
    pendingTypeName.pendingName = name.titleCased()
}

/** Tahrirlash saqlanganda — RenameType hodisasi, so'ng yangi nom (bo'shliqsiz) qaytariladi. */
internal fun StationTypesViewModel.onEditTypeSave(
    prefix: String,
    onRenamed: (String) -> Unit,
    name: String,
    type: StationType,
    rate: Long,
    vip: Long?,
    designId: String,
    tariffs: List<TariffRule>,
) {
    // onRenamed runs as soon as onEvent returns and receives the trimmed name, so "  VIP " is
    // passed as "VIP".
    onEvent(StationTypesEvent.RenameType(prefix, name, type, rate, designId, tariffs))
    onRenamed(name.trim())
}
