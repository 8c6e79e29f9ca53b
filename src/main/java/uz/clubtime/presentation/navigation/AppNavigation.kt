/*
 * Builds the app's root navigation shell, keeping one back stack per bottom tab and showing the
 * stack of the current tab. Deep links, diagnostic start routes and paywall requests all land here
 * and are turned into a tab switch plus a push onto that tab's stack. The tab stacks, current tab,
 * tabSwitched flag and overlay counter are created once in AppNavigation and handed to
 * AppBottomBar and AppNavigationBody. The snackbar controller and overlay counter also reach every
 * screen below through composition locals. The same root hosts the club-control dialogs, the
 * blocked-subscription dialog and a PIN lock that covers the whole window, while push and goTab
 * are the shared helpers for adding routes and switching tabs.
 */
package uz.clubtime.presentation.navigation

import uz.clubtime.domain.model.StationType
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.notify.DeepLinkBus
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.core.util.StockLock
import uz.clubtime.core.util.titleCased
import uz.clubtime.data.remote.dto.ControlStatusDto
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.presentation.components.AppSnackbarHost
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.LocalFullScreenOverlayCount
import uz.clubtime.presentation.components.LocalSnackbarController
import uz.clubtime.presentation.components.ObserverSheet
import uz.clubtime.presentation.components.TakeControlDialog
import uz.clubtime.presentation.components.rememberSnackbarController
import uz.clubtime.presentation.feature.settings.tuya.PlugErrorHost
import uz.clubtime.presentation.feature.stations.NewStationTypeScreen
import uz.clubtime.presentation.feature.stations.StationTypesEvent
import uz.clubtime.presentation.feature.stations.StationTypesViewModel
import uz.clubtime.presentation.feature.stations.groupStations

/**
 * Adds the route unless it already equals the top entry, so a double tap cannot stack the same
 * screen twice; only the top is compared, so [A, B] plus B stays [A, B] while [A, B] plus A
 * becomes [A, B, A].
 */
internal fun push(stack: MutableList<NavKey>, route: NavKey) {
    if (stack.lastOrNull() != route) stack.add(route)
}

/** The same push, in the form the route contents call it. */
@JvmName("pushOnto")
internal fun MutableList<NavKey>.push(route: NavKey) = push(this, route)

/**
 * Root composable; every piece of navigation state lives in remember blocks here, so it survives
 * recomposition but not leaving the composition.
 */
@Composable
fun AppNavigation(
    language: AppLanguage,
    themeMode: ThemeMode,
    onLanguageChange: (AppLanguage) -> Unit,
    onThemeChange: (ThemeMode) -> Unit,
    showLogout: Boolean = true,
    onLogout: ((purge: Boolean) -> Unit)? = {},
) {
    // Strings for the current language, passed down explicitly to the bar and body as well as read
    // here for dialog texts.
    val s = LocalStrings.current
    // Каждая вкладка — свой back stack. Стартовая вкладка — из диагностики (по умолчанию Станции).
    val tabStacks = remember { BottomTab.entries.associateWith { mutableStateListOf<NavKey>(it.route) } }
    // diagStartTab returns a tab name; valueOf throws on an unknown name, and runCatching turns
    // that into STATIONS, so "BAR" opens Bar while any unmatched value opens Stations.
    val currentTab = remember {
        mutableStateOf(runCatching { BottomTab.valueOf(uz.clubtime.core.util.diagStartTab()) }
            .getOrDefault(BottomTab.STATIONS))
    }

    // Следим, открыт ли в стеке Бара какой-либо экран склада
    val gateBarStack = tabStacks.getValue(BottomTab.BAR)
    // The Bar stack is a snapshot list, so this flow re-runs on every push or pop and emits only
    // when the answer changes; each time no stock-related route remains, StockLock.unlocked is
    // cleared, including on the first emission if none is present at start.
    LaunchedEffect(Unit) {
        snapshotFlow {
            gateBarStack.any {
                it is BarStockRoute || it is BarProductsRoute ||
                    it is BarCategoriesRoute || it is BarProductRoute
            }
        }.collect { inGate ->
            if (!inGate) StockLock.unlocked = false
        }
    }

    // Роль manager не видит вкладку Отчёты; если открыта — откатываемся на Станции
    val isManager = uz.clubtime.core.util.ClubRole.isManager()
    // Keyed on isManager so a role change re-runs it; without the fallback a manager could be left
    // on a tab that visibleTabs no longer shows.
    LaunchedEffect(isManager) {
        if (isManager && currentTab.value == BottomTab.REPORTS) {
            currentTab.value = BottomTab.STATIONS
        }
    }
    val visibleTabs = BottomTab.entries.filter { !(isManager && it == BottomTab.REPORTS) }

    // Read from currentTab.value during composition, so changing the tab recomposes with the other
    // tab's stack while each stack keeps its own history.
    val backStack = tabStacks.getValue(currentTab.value)

    // Отслеживаем верхний маршрут текущей вкладки
    LaunchedEffect(Unit) {
        // Reads both currentTab and the stack inside the snapshot, so it emits on a tab switch as
        // well as on a push or pop within the tab; any exception from setActiveTop is swallowed.
        snapshotFlow { tabStacks.getValue(currentTab.value).lastOrNull() }.collect { top ->
            runCatching { uz.clubtime.core.util.TabContentCache.setActiveTop(top) }
        }
    }

    val snackbarHostState = remember { SnackbarHostState() }
    // One controller wraps the host state; the host itself is drawn separately at the top of the
    // window.
    val snackbarController = rememberSnackbarController(snackbarHostState)

    // Центральный обработчик ошибок plug-команд
    PlugErrorHost(snackbarController)
    // true ⇒ последний переход сделан переключением вкладки
    val tabSwitched = remember { mutableStateOf(false) }
    // Счётчик открытых полноэкранных оверлеев — пока он не ноль, нижний бар скрыт
    val fullScreenOverlayCount = remember { mutableStateOf(0) }

    // Выбранное уведомление → вкладка Станции с этой станцией в фокусе
    val deepLinks: DeepLinkBus = koinInject()
    val openStationId by deepLinks.openStation.collectAsState()
    // Keyed on the station id, so each new id re-runs this: switch to Stations, push the focus
    // route onto that tab's own stack, then acknowledge the request through consume.
    LaunchedEffect(openStationId) {
        val sid = openStationId ?: return@LaunchedEffect
        currentTab.value = BottomTab.STATIONS
        push(tabStacks.getValue(BottomTab.STATIONS), StationFokusRoute(sid))
        deepLinks.consume()
    }
    // Диагностический стартовый маршрут: сразу открыть нужный экран
    LaunchedEffect(Unit) {
        // Each branch switches the tab first and pushes onto that tab's stack by name rather than
        // onto backStack, which still holds the stack of the tab shown at composition time;
        // unmatched values do nothing.
        when (uz.clubtime.core.util.diagStartRoute()) {
            "PAYWALLDEMO", "PAYWALLONCEDEMO", "AUTOPAYMANAGEDEMO" -> {
                currentTab.value = BottomTab.SETTINGS
                push(tabStacks.getValue(BottomTab.SETTINGS), PaywallRoute())
            }
            "AUTOPAYCARDSDEMO" -> {
                currentTab.value = BottomTab.SETTINGS
                push(tabStacks.getValue(BottomTab.SETTINGS), AutopayCardsRoute("standart"))
            }
            "ADDCARDDEMO", "CARDOTPDEMO" -> {
                currentTab.value = BottomTab.SETTINGS
                push(tabStacks.getValue(BottomTab.SETTINGS), AddCardRoute)
            }
            "MYCARDSDEMO" -> {
                currentTab.value = BottomTab.SETTINGS
                push(tabStacks.getValue(BottomTab.SETTINGS), MyCardsRoute)
            }
            "PAYHISTORYDEMO" -> {
                currentTab.value = BottomTab.SETTINGS
                push(tabStacks.getValue(BottomTab.SETTINGS), PaymentHistoryRoute)
            }
            "DEBTORS" -> {
                currentTab.value = BottomTab.REPORTS
                push(tabStacks.getValue(BottomTab.REPORTS), DebtorsRoute)
            }
            "SHIFTS" -> {
                currentTab.value = BottomTab.REPORTS
                push(tabStacks.getValue(BottomTab.REPORTS), ShiftsRoute)
            }
            "RESERVATIONHISTORY" -> {
                currentTab.value = BottomTab.REPORTS
                push(tabStacks.getValue(BottomTab.REPORTS), ReservationHistoryRoute)
            }
            "HISTORY" -> {
                currentTab.value = BottomTab.REPORTS
                push(tabStacks.getValue(BottomTab.REPORTS), ReportHistoryRoute)
            }
        }
    }
    // Запрос каталога аренды → чистый корень вкладки «Бар» и переход на неё.
    val openRentals by deepLinks.openRentalCatalog.collectAsState()
    LaunchedEffect(openRentals) {
        if (openRentals) {
            val bar = tabStacks.getValue(BottomTab.BAR)
            // Pops until only the root route is left, so [root, X, Y] becomes [root] before Bar is
            // shown; nothing is consumed here, so the effect runs again only when the value
            // changes.
            while (bar.size > 1) bar.removeAt(bar.lastIndex)
            currentTab.value = BottomTab.BAR
        }
    }
    // Запрос paywall → Настройки → экран подписки (с промокодом, если он есть).
    // Если paywall уже на вершине стека — не дублируем.
    val openPaywall by deepLinks.openPaywall.collectAsState()
    LaunchedEffect(openPaywall) {
        // A null value means no request.
        val reason = openPaywall ?: return@LaunchedEffect
        currentTab.value = BottomTab.SETTINGS
        val settings = tabStacks.getValue(BottomTab.SETTINGS)
        // A blank reason becomes a null promo code; the type check is stricter than push's
        // equality, so PaywallRoute(null) on top also blocks a PaywallRoute with a code.
        if (settings.lastOrNull() !is PaywallRoute) push(settings, PaywallRoute(reason.ifBlank { null }))
        deepLinks.consumePaywall()
    }

    // Контроль над клубом: ControlManager и связанные диалоги
    val controlManager: ControlManager = koinInject()
    val controlState by controlManager.state.collectAsState()
    // Status passed to TakeControlDialog; it may still be null when the dialog opens.
    val pendingTakeControl = remember { mutableStateOf<ControlStatusDto?>(null) }
    val showTakeControlDialog = remember { mutableStateOf(false) }
    val showObserverSheet = remember { mutableStateOf(false) }
    // Coroutines launched from the dialogs run in this scope and are cancelled when AppNavigation
    // leaves the composition.
    val controlScope = rememberCoroutineScope()

    // Синхронизация заблокирована из-за подписки → диалог «Подписка завершена».
    val syncStatus: SyncStatus = koinInject()
    val showSubscriptionBlocked = remember { mutableStateOf(false) }
    // Collects for as long as AppNavigation is composed; each signal reopens the dialog even if it
    // was dismissed before.
    LaunchedEffect(Unit) { syncStatus.subBlocked.collect { showSubscriptionBlocked.value = true } }
    if (showSubscriptionBlocked.value) {
        AlertDialog(
            onDismissRequest = { showSubscriptionBlocked.value = false },
            confirmButton = {
                TextButton(onClick = { showSubscriptionBlocked.value = false }) {
                    Text(s.subBlockedOk)
                }
            },
            title = { Text(s.subBlockedTitle) },
            text = { Text(s.subBlockedBody) },
        )
    }

    // ControlManager сигналит о попытке записи без контроля — показываем sheet.
    LaunchedEffect(Unit) {
        // Every blocked write attempt reported by ControlManager reopens the sheet.
        controlManager.blocked.collect { showObserverSheet.value = true }
    }
    if (showObserverSheet.value) {
        ObserverSheet(
            controllerName = controlState.controllerName,
            onTakeControl = {
                showObserverSheet.value = false
                controlScope.launch { takeControlNow(controlManager, pendingTakeControl, showTakeControlDialog) }
            },
            onDismiss = { showObserverSheet.value = false },
            staleSelf = controlState.staleSelf,
        )
    }
    // Shown only once something has set the flag; confirming closes it before the claim request
    // starts.
    if (showTakeControlDialog.value) {
        TakeControlDialog(
            status = pendingTakeControl.value,
            onConfirm = {
                showTakeControlDialog.value = false
                controlScope.launch { requestControlClaim(controlManager, snackbarController) }
            },
            onDismiss = { showTakeControlDialog.value = false },
        )
    }

    // Ежедневный опрос обратной связи.
    uz.clubtime.presentation.components.DailyFeedbackPrompt()
    // Хост запросов на передачу контроля.
    uz.clubtime.presentation.components.ControlClaimHost()
    // Проверка системных даты и времени.
    uz.clubtime.presentation.components.ClockGuardHost()

    // Нижний бар — только на корне вкладки и без открытых оверлеев.
    val onRootTab = backStack.size == 1 && fullScreenOverlayCount.value == 0
    // Children draw in order: content, then snackbars, then the PIN lock last, so the lock covers
    // everything including the snackbars and bottom bar.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                AnimatedVisibility(
                    visible = onRootTab,
                    enter = slideInVertically(tween(260, easing = FastOutSlowInEasing)) { it } + fadeIn(tween(200)),
                    exit = slideOutVertically(tween(220, easing = FastOutSlowInEasing)) { it } + fadeOut(tween(160)),
                ) {
                    // Receives the mutable tab state itself, so tab taps change currentTab and
                    // tabSwitched directly.
                    AppBottomBar(
                        visibleTabs = visibleTabs,
                        tabStacks = tabStacks,
                        currentTab = currentTab,
                        tabSwitched = tabSwitched,
                        s = s,
                    )
                }
            },
            containerColor = AppTheme.colors.bg_0d7,
        ) { innerPadding ->
            // Snackbar-контроллер и счётчик оверлеев доступны всем экранам ниже.
            CompositionLocalProvider(
                LocalSnackbarController provides snackbarController,
                LocalFullScreenOverlayCount provides fullScreenOverlayCount,
            ) {
                // Gets the same mutable state objects as the bottom bar, plus the sheet flag so
                // screens can open the observer sheet.
                AppNavigationBody(
                    innerPadding = innerPadding,
                    backStack = backStack,
                    controlState = controlState,
                    showObserverSheet = showObserverSheet,
                    tabSwitched = tabSwitched,
                    currentTab = currentTab,
                    s = s,
                    language = language,
                    themeMode = themeMode,
                    onLanguageChange = onLanguageChange,
                    onThemeChange = onThemeChange,
                    showLogout = showLogout,
                    onLogout = onLogout,
                )
            }
        }

        // Снекбары — поверх контента и bottom bar, вверху окна под статус-баром.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Placed outside the Scaffold so messages sit above both the content and the bottom
            // bar.
            AppSnackbarHost(snackbarHostState)
        }

        // Системный «назад» на корне вкладки, отличной от «Станций», → на вкладку «Станции».
        uz.clubtime.presentation.components.AppBackHandler(
            enabled = fullScreenOverlayCount.value == 0 &&
                backStack.size == 1 && currentTab.value != BottomTab.STATIONS,
        ) {
            // Goes through goTab so this switch is flagged the same way as a tab tap.
            goTab(tabSwitched, currentTab, BottomTab.STATIONS)
        }

        // Блокировка приложения PIN-кодом: при старте — если истёк интервал автоблокировки.
        val appPrefs: AppPreferences = koinInject()
        // Computed once: locked when the session is not already unlocked, a PIN is set, and either
        // autoLockMinutes <= 0, no activity was recorded, or enough time passed; with 5 minutes
        // and 6 minutes away, 360000 >= 300000 locks, and with 0 minutes every cold start locks.
        val pinLocked = remember {
            mutableStateOf(
                if (!uz.clubtime.core.util.StockLock.appUnlocked && appPrefs.appPinHash.isNotBlank()) {
                    val mins = appPrefs.autoLockMinutes
                    val active = appPrefs.lastActiveMs
                    mins <= 0 || active == 0L ||
                        Clock.System.now().toEpochMilliseconds() - active >= mins * 60_000L
                } else false
            )
        }
        val observer = LocalLifecycleOwner.current
        // Keyed on the lifecycle owner so the observer moves to a new owner, and it is removed on
        // dispose so no callbacks outlive the composition.
        DisposableEffect(observer) {
            val obs = androidx.lifecycle.LifecycleEventObserver { _, event ->
                when (event) {
                    // свёрнули — засекаем время ухода в фон
                    androidx.lifecycle.Lifecycle.Event.ON_STOP ->
                        appPrefs.lastActiveMs = Clock.System.now().toEpochMilliseconds()
                    // вернулись — блокируем, если с ухода в фон прошло не меньше интервала автоблокировки
                    androidx.lifecycle.Lifecycle.Event.ON_START -> {
                        val mins = appPrefs.autoLockMinutes
                        // Unlike the start check, this requires mins > 0 and a recorded time, so a
                        // zero interval never relocks on return; with 1 minute and 30 s away,
                        // 30000 < 60000 leaves it open.
                        if (!pinLocked.value && mins > 0 && appPrefs.appPinHash.isNotBlank() &&
                            appPrefs.lastActiveMs > 0 &&
                            Clock.System.now().toEpochMilliseconds() -
                            appPrefs.lastActiveMs >= mins * 60_000L) {
                            // Both session flags are cleared, so the stock gate must also be
                            // passed again after the PIN.
                            uz.clubtime.core.util.StockLock.appUnlocked = false
                            uz.clubtime.core.util.StockLock.unlocked = false
                            pinLocked.value = true
                        }
                    }
                    else -> Unit
                }
            }
            observer.lifecycle.addObserver(obs)
            onDispose { observer.lifecycle.removeObserver(obs) }
        }
        // While locked the lock screen sits over the app; only its unlock callback clears the
        // flag.
        if (pinLocked.value) {
            uz.clubtime.presentation.components.AppPinLockScreen(
                onUnlocked = { pinLocked.value = false },
            )
        }
    }
}

/**
 * Fills the whole area with the app background so a screen beneath does not show through a
 * transparent one.
 */
@Composable
internal fun Opaque(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(AppTheme.colors.bg_0d7)) { content() }
}

/**
 * Exhaustive when over BottomTab, so a new tab will not compile until it gets a label here.
 */
internal fun tabLabel(tab: BottomTab, s: Strings): String = when (tab) {
    BottomTab.DASHBOARD -> s.navDashboard
    BottomTab.STATIONS -> s.navStations
    BottomTab.BAR -> s.navBar
    BottomTab.REPORTS -> s.navReports
    BottomTab.SETTINGS -> s.navSettings
}

/**
 * Creates a station type through StationTypesViewModel and reports the name once the new type
 * shows up in state.
 */
@Composable
internal fun NewStationTypeHost(
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
) {
    val vm = koinViewModel<StationTypesViewModel>()
    val state by vm.state.collectAsState()
    CollectMessages(vm.events)

    // name create-типа пишется асинхронно; запоминаем введённый и ждём его появления в state,
    // чтобы затем авто-выбрать новый тип через onCreated
    var pendingName by remember { mutableStateOf<String?>(null) }
    // Re-runs whenever the pending name or the type list changes; the first type whose name
    // matches ignoring case clears the pending name before onCreated, so the callback fires only
    // once.
    LaunchedEffect(pendingName, state.types) {
        val p = pendingName ?: return@LaunchedEffect
        if (state.types.any { it.name.equals(p, ignoreCase = true) }) {
            pendingName = null
            onCreated(p)
        }
    }

    // A missing type falls back to BILLIARD; the fourth and sixth arguments are ignored on create.
    NewStationTypeScreen(
        error = state.newTypeError,
        designs = state.designs,
        onCreate = { name, type, rate, _, designId, _ ->
            vm.onEvent(StationTypesEvent.SubmitNewType(name, type ?: StationType.BILLIARD, rate, designId))
            pendingName = titleCased(name)
        },
        onBack = onBack,
    )
}

/**
 * Edits the type of the station group whose prefix matches, filling the form from that group.
 */
@Composable
internal fun EditStationTypeHost(
    prefix: String,
    onBack: () -> Unit,
    onRenamed: (String) -> Unit,
) {
    val vm = koinViewModel<StationTypesViewModel>()
    val state by vm.state.collectAsState()
    CollectMessages(vm.events)

    // тип группы — со всеми станциями префикса
    val group = groupStations(state.stations, state.types).firstOrNull { it.prefix == prefix }
    // Until a matching group exists nothing is shown, and the early return keeps the form from
    // opening with empty values.
    if (group == null) {
        // группы нет: ждём загрузки станций, а если её так и нет — возвращаемся назад
        val loaded = state.stationsLoaded
        // Restarts when stationsLoaded changes; once stations are loaded and still no group
        // matches, it leaves via onBack.
        LaunchedEffect(loaded) { if (state.stationsLoaded) onBack() }
        return
    }

    // A null type keeps the group's type; the rename is sent first and the caller gets the trimmed
    // name.
    NewStationTypeScreen(
        error = state.newTypeError,
        designs = state.designs,
        onCreate = { name, type, rate, _, designId, tariffs ->
            vm.onEvent(StationTypesEvent.RenameType(prefix, name, type ?: group.type, rate, designId, tariffs))
            onRenamed(name.trim())
        },
        onBack = onBack,
        initialName = group.prefix,
        initialType = group.type,
        initialRate = group.rate,
        initialDesignId = group.designId,
        // станции одного типа — один тариф; берём с первой
        initialTariffs = group.stations.firstOrNull()?.tariffs.orEmpty(),
    )
}

/**
 * Raises tabSwitched before changing the tab, so anything that reacts to the new tab already sees
 * the flag set.
 */
internal fun goTab(tabSwitched: MutableState<Boolean>, currentTab: MutableState<BottomTab>, tab: BottomTab) {
    // Сначала помечаем переход как переключение вкладки, затем меняем вкладку.
    tabSwitched.value = true
    currentTab.value = tab
}

/** The same tab switch, in the form the route contents call it. */
@JvmName("goTabFrom")
internal fun MutableState<Boolean>.goTab(currentTab: MutableState<BottomTab>, tab: BottomTab) = goTab(this, currentTab, tab)
