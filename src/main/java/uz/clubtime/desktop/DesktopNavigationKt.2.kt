package uz.clubtime.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.StockLock
import uz.clubtime.core.util.titleCased
import uz.clubtime.data.remote.dto.ControlStatusDto
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.ControlState
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.Tariff
import uz.clubtime.presentation.components.SnackbarController
import uz.clubtime.presentation.feature.stations.StationTypesEvent
import uz.clubtime.presentation.feature.stations.StationTypesState
import uz.clubtime.presentation.feature.stations.StationTypesViewModel
import uz.clubtime.presentation.navigation.BottomTab

private var MutableState<BottomTab>.currentTab
    get() = value
    private set(value) { this.value = value }

private var MutableState<Boolean>.tabSwitched
    get() = value
    set(value) { this.value = value }

/**
 * Tabni almashtiradi va tab almashgani belgisini qo'yadi.
 */
private fun goTab(
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
    tab: BottomTab,
) {
    // The flag is set before the tab changes, so it is already true when the new tab is observed.
    tabSwitched.tabSwitched = true
    currentTab.currentTab = tab
}

/**
 * Klaviatura orqali tab qadamlash ishlovchisini o'rnatadi: stepTabs ro'yxati
 * bo'yicha delta qadam siljiydi, effekt tugaganda ishlovchi olib tashlanadi.
 */
private fun DisposableEffectScope.tabStepEffect(
    currentTab: MutableState<BottomTab>,
    tabSwitched: MutableState<Boolean>,
    tabStacks: MutableMap<BottomTab, SnapshotStateList<String>>,
    stepTabs: List<BottomTab>,
    overlayCount: MutableState<Int>,
): DisposableEffectResult {
    // Returning false leaves the key unconsumed. That happens while any overlay is open, while the
    // stations panel is open, or while an inner screen is stacked.
    DesktopKeys.setTabStepHandler { delta ->
        if (overlayCount.value != 0) return@setTabStepHandler false
        // Stansiyalar paneli ochiq bo'lsa — tab almashtirilmaydi.
        if (DesktopKeys.stationsPanelOpen) return@setTabStepHandler false
        // getValue throws if the current tab has no stack, so every tab that can be current needs
        // an entry in tabStacks.
        val stack = tabStacks.getValue(currentTab.currentTab)
        if (stack.size != 1) return@setTabStepHandler false // stekda ichki ekran ochiq
        // A current tab missing from stepTabs gives indexOf -1, which is treated as the first step
        // tab (index 0).
        val i = stepTabs.indexOf(currentTab.currentTab).coerceAtLeast(0)
        // stepTabs must not be empty, because coerceIn(0, -1) throws. The clamp keeps edges in
        // place: with 4 tabs at index 3 and delta +1, next stays 3, so no switch happens but the
        // key is still consumed.
        val next = (i + delta).coerceIn(0, stepTabs.lastIndex)
        if (next != i) goTab(tabSwitched, currentTab, stepTabs[next])
        true // chegara bo'lsa ham yutamiz
    }
    // Clears the global handler so key steps never reach the state of a disposed effect.
    return onDispose { DesktopKeys.setTabStepHandler(null) }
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
private fun onAskTakeControlConfirm(
    askTakeControl: MutableState<Boolean>,
    scope: CoroutineScope,
    control: ControlManager,
    snackbarController: SnackbarController,
) {
    // The dialog closes before the request starts, so it stays closed whatever the result.
    askTakeControl.askTakeControl = false
    scope.launch { control.takeControl().onFailure {
        snackbarController.show(it.message.orEmpty())
    } }
}

/** Demo-rejimda yoki prefs'da app-level PIN sozlanganini bir joyda aniqlaydi. */
private fun appPinConfigured(lockPrefs: AppPreferences): Boolean =
    StockLock.demoAppPin != null || lockPrefs.appPinHash.isNotBlank()

private var MutableState<Boolean>.appLocked
    get() = value
    private set(v) { value = v }

private val State<StationTypesState>.typesState
    get() = value

private var MutableState<String?>.pendingName
    get() = value
    set(v) { value = v }

/** Yangi tur yuborilganda — SubmitNewType hodisasi, so'ng tur nomi kutilayotgan sifatida saqlanadi. */
private fun StationTypesViewModel.onNewTypeSubmit(
    pendingTypeName: MutableState<String?>,
    name: String,
    type: StationType,
    rate: Long,
    vip: Long?,
    designId: String,
    tariffs: List<Tariff>,
) {
    onEvent(StationTypesEvent.SubmitNewType(name, type, rate, designId))
    // Stored title-cased, not as typed.
    pendingTypeName.pendingName = name.titleCased()
}

/** Tahrirlash saqlanganda — RenameType hodisasi, so'ng yangi nom (bo'shliqsiz) qaytariladi. */
private fun StationTypesViewModel.onEditTypeSave(
    prefix: String,
    onRenamed: (String) -> Unit,
    name: String,
    type: StationType,
    rate: Long,
    vip: Long?,
    designId: String,
    tariffs: List<Tariff>,
) {
    onEvent(StationTypesEvent.RenameType(prefix, name, type, rate, designId, tariffs))
    // The callback gets the trimmed name, while RenameType gets the name exactly as entered.
    onRenamed(name.trim())
}
