package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PauseCircleOutline
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.rememberNow
import uz.clubtime.domain.model.SessionState
import uz.clubtime.presentation.components.AppDialog
import uz.clubtime.presentation.components.CardAction
import uz.clubtime.presentation.components.deskFocusSurface
import uz.clubtime.presentation.components.DialogAction
import uz.clubtime.presentation.components.DialogActionStyle
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.ShiftClosedBanner
import uz.clubtime.presentation.components.SyncRefreshBox
import uz.clubtime.presentation.feature.reservations.RefreshButton
import uz.clubtime.presentation.feature.reservations.ReservationsHeaderButton
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.feature.stations.StationActionSheets
import uz.clubtime.presentation.feature.stations.StationsEvent
import uz.clubtime.presentation.feature.stations.StationsViewModel
import uz.clubtime.presentation.feature.stations.ViewMode
import uz.clubtime.presentation.feature.stations.groupStations

/**
 * Desktopning katlar ekrani: yuqorida sarlavha (joy yetsa), pul chizig'i, yangilash, bronlar,
 * Plitkalar/Zonalar toggle va sozlash tugmasi; smena yopiq bo'lsa banner; pastda kat guruhlari
 * yoki bo'sh holat. Obuna va smena bloklari dialog bilan ko'rsatiladi.
 */
@Composable
fun DesktopStationsScreen(
    onOpenFokus: (stationId: String) -> Unit = {},
    onGoDashboard: () -> Unit = {},
    onOpenSubscription: () -> Unit = {},
    /** Sarlavhadagi sozlash (Tune) tugmasi. */
    onOpenTypeSettings: () -> Unit = {},
    /** Bo'sh holatdagi kat turi qo'shish. */
    onAddType: () -> Unit = {},
    /** Sarlavhadagi bronlar tugmasi. */
    onOpenReservations: () -> Unit = {},
    selectedId: String? = null,
    modifier: Modifier = Modifier,
    vm: StationsViewModel = koinViewModel(),
) {
    // Ishga tushirishdagi system property'lar orqali sheet ochish — bir marta.
    LaunchedEffect(Unit) {
        System.getProperty("clubtime.startSheet")?.takeIf { it.isNotBlank() }?.let { id ->
            System.clearProperty("clubtime.startSheet")
            vm.onEvent(StationsEvent.ShowStart(id))
        }
        // `clubtime.sheet` — "KIND:stationId", ixtiyoriy "@secondsToWait" bilan: kutib keyin ochadi.
        System.getProperty("clubtime.sheet")?.takeIf { it.contains(':') }?.let { spec ->
            System.clearProperty("clubtime.sheet")
            val seq = spec.substringBefore('@')
            // A missing or non-numeric part after '@' gives null and opens at once; "START:7@3"
            // waits 3 seconds before opening the start sheet for station 7.
            val wait = spec.substringAfter('@', "").toLongOrNull()
            if (wait != null) delay(wait * 1000)
            // seq keeps only the part before '@', so the wait suffix never leaks into the station
            // id.
            val id = seq.substringAfter(':')
            // The kind is matched case-insensitively; an unknown kind is ignored without error,
            // and the id is everything after the first ':', so it may itself contain ':'.
            when (seq.substringBefore(':').uppercase()) {
                "START"    -> vm.onEvent(StationsEvent.ShowStart(id))
                "PLAN"     -> vm.onEvent(StationsEvent.ShowPlan(id))
                "EXTEND"   -> vm.onEvent(StationsEvent.ShowExtend(id))
                "TRANSFER" -> vm.onEvent(StationsEvent.ShowTransfer(id))
                "RENT"     -> vm.onEvent(StationsEvent.ShowRent(id))
                "CHECKOUT" -> vm.onEvent(StationsEvent.Action(id, CardAction.STOP))
                "REMINDER" -> vm.onEvent(StationsEvent.Action(id, CardAction.REMINDER))
            }
        }
    }
    val strings = LocalStrings.current
    val c = AppTheme.colors
    val s by vm.state.collectAsStateWithLifecycle()
    // Smena ochiqligi `ShiftManager`ning `startedAt` oqimidan keladi.
    val shiftManager = koinInject<ShiftManager>()
    val shiftStartedAt by shiftManager.startedAt.collectAsState()
    val shiftOpen = shiftStartedAt != null
    val now by rememberNow()
    CollectMessages(vm.events)
    // `clubtime.startRoute` = "PLITKA" bo'lsa plitka rejimi majburan yoqiladi.
    val tiles = s.viewMode == ViewMode.TILES ||
        System.getProperty("clubtime.startRoute") == "PLITKA"
    // Grouping is recomputed only when the stations or types list changes, not on every clock tick
    // from now.
    val groups = remember(s.stations, s.types) {
        groupStations(
            stations = s.stations,
            types = s.types,
        )
    }
    // Qo'lda yig'ilgan kat guruhlari holati.
    val collapsedTypes = remember { mutableStateMapOf<String, Boolean>() }
    Box(
        modifier
            .fillMaxSize()
            .deskFocusSurface(),
    ) {
        Column(Modifier.fillMaxSize()) {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Tor oynada sarlavha o'rniga bo'sh joy qoladi.
                val roomForTitle = maxWidth >= 1020.dp
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (roomForTitle) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                strings.navStations,
                                color = c.text,
                                maxLines = 1,
                                style = AppTheme.type.screenTitle,
                            )
                            // Every state other than FREE counts as busy; with 10 stations, 3
                            // running and 1 paused, this shows 4 busy and 6 free.
                            val busy = s.stations.count { it.state != SessionState.FREE }
                            val free = s.stations.size - busy
                            Text(
                                "$busy ${strings.busy} \u00b7 $free ${strings.freeCount}",
                                color = c.text2,
                                maxLines = 1,
                                style = AppTheme.type.caption,
                            )
                        }
                    } else {
                        // The weighted spacer keeps the buttons pushed to the right edge in the
                        // same place as when the title is shown.
                        Spacer(Modifier.weight(1f))
                    }
                    DeskMoneyStrip(onGoDashboard)
                    RefreshButton()
                    ReservationsHeaderButton(onOpenReservations)
                    DeskViewToggle(tiles) { vm.onEvent(StationsEvent.SetViewMode(it)) }
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(13.dp))
                            .background(c.text)
                            .clickable(onClick = onOpenTypeSettings),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.Tune,
                            strings.existingTitle,
                            Modifier.size(21.dp),
                            tint = c.onButton,
                        )
                    }
                }
            }
            // shiftOpen follows the startedAt flow of ShiftManager: a null start time means no
            // open shift and the banner shows.
            if (!shiftOpen) {
                Box(Modifier.padding(horizontal = 20.dp)) {
                    ShiftClosedBanner(onGoDashboard)
                }
                Spacer(Modifier.height(10.dp))
            }
            if (groups.isEmpty()) {
                // Before the first load finishes, an empty list shows nothing rather than the
                // empty state, so it does not flash on start.
                if (s.stationsLoaded) {
                    DeskStationsEmpty(onAddType, Modifier.weight(1f))
                }
            } else {
                SyncRefreshBox(Modifier.fillMaxSize()) {
                    // The available width is passed down so the group layout can choose its
                    // columns from it.
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        DeskStationGroups(
                            groups,
                            s,
                            tiles,
                            selectedId,
                            c,
                            now,
                            onOpenFokus,
                            vm,
                            collapsedTypes,
                            maxWidth,
                        )
                    }
                }
            }
        }
        // Obuna bloklangan: litsenziya eskirgan bo'lsa boshqa matn va ikonka.
        val licenseStale = !ServerClock.licenseFresh()
        if (s.subBlocked) {
            AppDialog(
                title = if (licenseStale) strings.licenseStaleTitle else strings.subExpiredTitle,
                body = if (licenseStale) strings.licenseStaleBody else strings.subExpiredBody,
                actions = listOf(
                    DialogAction(strings.cancel, onClick = { vm.onEvent(StationsEvent.DismissSubBlocked) }),
                    DialogAction(strings.subscription, style = DialogActionStyle.PRIMARY, onClick = {
                        vm.onEvent(StationsEvent.DismissSubBlocked)
                        onOpenSubscription()
                    }),
                ),
                onDismiss = { vm.onEvent(StationsEvent.DismissSubBlocked) },
                icon = if (licenseStale) Icons.Filled.WifiOff else Icons.Filled.Lock,
                tint = c.over,
            )
        }
        // Smena yopiq: ishni boshlash tugmasi dashboard'ga olib boradi.
        if (s.shiftBlocked) {
            AppDialog(
                title = strings.shiftClosedTitle,
                body = strings.shiftBlockedBody,
                actions = listOf(
                    DialogAction(strings.cancel, onClick = { vm.onEvent(StationsEvent.DismissShiftBlocked) }),
                    DialogAction(strings.startWork, style = DialogActionStyle.PRIMARY, onClick = {
                        vm.onEvent(StationsEvent.DismissShiftBlocked)
                        onGoDashboard()
                    }),
                ),
                onDismiss = { vm.onEvent(StationsEvent.DismissShiftBlocked) },
                icon = Icons.Filled.PauseCircleOutline,
                tint = c.approaching,
            )
        }
        // Kat harakat sheet'lari overlay ichida.
        DeskOverlayHost {
            // Hosted inside the overlay after the dialogs, so action sheets draw above the station
            // list.
            StationActionSheets(s, vm::onEvent)
        }
    }
}
