/*
 * Builds the desktop stations screen from StationsViewModel state. The screen has a header row
 * whose title appears only on wide windows, a money strip fed by its own ReportsViewModel, then a
 * banner while the shift is closed, then either the grouped station list or an empty state. User
 * choices go back to the view model as StationsEvent values through vm.onEvent. The subscription
 * and shift dialogs close by sending their Dismiss events. On first composition, JVM system
 * properties can open a station sheet; each property is cleared once read, so it acts a single
 * time. Whether the shift is open comes from ShiftManager.startedAt, not from the view model
 * state.
 */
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
import androidx.compose.runtime.rememberUpdatedState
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
import androidx.compose.foundation.border
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import uz.clubtime.core.i18n.localStrings
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.ui.unit.sp
import uz.clubtime.domain.model.StationType
import uz.clubtime.presentation.components.accentColor
import uz.clubtime.presentation.components.icon
import uz.clubtime.presentation.components.tint
import uz.clubtime.core.util.formatMoney
import uz.clubtime.presentation.feature.reports.ReportsViewModel
import androidx.compose.runtime.State
import kotlinx.datetime.Instant
import uz.clubtime.presentation.feature.reports.ReportsState
import uz.clubtime.presentation.feature.stations.StationsState
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextAlign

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
        // takeIf turns a blank value into null, so only a non-blank id triggers the event. The
        // property is cleared before the event is sent, so if this LaunchedEffect runs again after
        // the screen re-enters composition, the sheet does not reopen.
        System.getProperty("clubtime.startSheet")?.takeIf { it.isNotBlank() }?.let { id ->
            System.clearProperty("clubtime.startSheet")
            vm.onEvent(StationsEvent.ShowStart(id))
        }
        // `clubtime.sheet` — "KIND:stationId", ixtiyoriy "@secondsToWait" bilan: kutib keyin ochadi.
        System.getProperty("clubtime.sheet")?.takeIf { it.contains(':') }?.let { spec ->
            System.clearProperty("clubtime.sheet")
            // Example: "EXTEND:st7@3" gives seq "EXTEND:st7" and wait 3, so ShowExtend("st7") is
            // sent after 3000 ms. Without '@', substringAfter falls back to an empty string, which
            // toLongOrNull turns into null, so no delay runs.
            val seq = spec.substringBefore('@')
            // A wait part that is not a whole number also parses to null, and the sheet then opens
            // immediately instead of failing.
            val wait = spec.substringAfter('@', "").toLongOrNull()
            // The delay suspends inside the LaunchedEffect coroutine. If the screen leaves
            // composition before the wait ends, the coroutine is cancelled and no event is sent,
            // but the property is already gone.
            if (wait != null) delay(wait * 1000)
            // The id is everything after the first colon, so "PLAN:a:b" yields id "a:b" and ids
            // that contain colons stay intact.
            val id = seq.substringAfter(':')
            // The kind is upper-cased, so "start" and "START" match alike. An unknown kind matches
            // no branch and sends nothing. CHECKOUT and REMINDER reuse the card Action event with
            // a CardAction instead of a Show event.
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
    // Every new StationsState emission recomposes this function, while collection pauses when the
    // lifecycle is below started.
    val s by vm.state.collectAsStateWithLifecycle()
    // Smena ochiqligi `ShiftManager`ning `startedAt` oqimidan keladi.
    val shiftManager = koinInject<ShiftManager>()
    val shiftStartedAt by shiftManager.startedAt.collectAsState()
    // A null start time means no open shift; this flag alone drives the closed-shift banner below.
    val shiftOpen = shiftStartedAt != null
    val now by rememberNow()
    CollectMessages(vm.events)
    // `clubtime.startRoute` = "PLITKA" bo'lsa plitka rejimi majburan yoqiladi.
    val tiles = s.viewMode == ViewMode.TILES ||
        System.getProperty("clubtime.startRoute") == "PLITKA"
    // Keyed on stations and types only, so regrouping reruns when either changes, not when
    // unrelated fields such as viewMode or the dialog flags change.
    val groups = remember(s.stations, s.types) {
        groupStations(
            stations = s.stations,
            types = s.types,
        )
    }
    // Qo'lda yig'ilgan kat guruhlari holati.
    val collapsedTypes = remember { mutableStateMapOf<String, Boolean>() }
    // The column comes first and the dialogs and overlay host follow it in the same Box, so they
    // are stacked above the list content.
    Box(
        modifier
            .fillMaxSize()
            .deskFocusSurface(),
    ) {
        Column(Modifier.fillMaxSize()) {
            // BoxWithConstraints exposes maxWidth, which decides whether the title block fits in
            // the header.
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
                    // When the title is hidden, the weighted Spacer takes its slot, so the buttons
                    // stay pushed to the right edge either way.
                    if (roomForTitle) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                strings.navStations,
                                color = c.text,
                                maxLines = 1,
                                style = AppTheme.type.screenTitle,
                            )
                            // Every station whose state is not FREE counts as busy and the rest as
                            // free. For example, 12 stations with 5 non-FREE ones read "5 … · 7
                            // …".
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
                        Spacer(Modifier.weight(1f))
                    }
                    // Clicking the money strip calls onGoDashboard, which is passed in as the
                    // strip's onOpenReports.
                    DeskMoneyStrip(onGoDashboard)
                    RefreshButton()
                    ReservationsHeaderButton(onOpenReservations)
                    // The toggle receives the combined tiles flag, so while the startRoute
                    // property equals PLITKA it keeps showing tiles selected whatever SetViewMode
                    // sends.
                    DeskViewToggle(tiles) { vm.onEvent(StationsEvent.SetViewMode(it)) }
                    // This square button opens type settings. It is filled with the text color and
                    // its icon uses onButton so the icon contrasts with that fill.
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
            // The banner and its 10 dp gap appear together only while no shift start time is
            // known.
            if (!shiftOpen) {
                Box(Modifier.padding(horizontal = 20.dp)) {
                    ShiftClosedBanner(onGoDashboard)
                }
                Spacer(Modifier.height(10.dp))
            }
            // With no groups, the empty state waits for stationsLoaded, so before the first load
            // finishes the area below the header stays blank.
            if (groups.isEmpty()) {
                if (s.stationsLoaded) {
                    // weight(1f) inside the Column makes the empty state fill the height left
                    // under the header and banner.
                    DeskStationsEmpty(onAddType, Modifier.weight(1f))
                }
            } else {
                // StationListContent returns something that is then invoked with this
                // BoxWithConstraints receiver through (this). State and now are wrapped in
                // rememberUpdatedState, so the content reads their latest values through State
                // holders. collapsedTypes is the same remembered map on every recomposition, so
                // collapsed groups stay collapsed.
                SyncRefreshBox(Modifier.fillMaxSize()) {
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        StationListContent(
                            groups,
                            rememberUpdatedState(s),
                            tiles,
                            selectedId,
                            c,
                            rememberUpdatedState(now),
                            onOpenFokus,
                            vm,
                            collapsedTypes,
                        )(this)
                    }
                }
            }
        }
        // Obuna bloklangan: litsenziya eskirgan bo'lsa boshqa matn va ikonka.
        val licenseStale = !ServerClock.licenseFresh()
        // licenseStale picks the title, body and icon together. Cancel, outside dismissal and the
        // primary button all send DismissSubBlocked, and the primary button then calls
        // onOpenSubscription.
        if (s.subBlocked) {
            AppDialog(
                title = if (licenseStale) strings.licenseStaleTitle else strings.subExpiredTitle,
                message = if (licenseStale) strings.licenseStaleBody else strings.subExpiredBody,
                actions = listOf(
                    DialogAction(strings.cancel, onClick = { vm.onEvent(StationsEvent.DismissSubBlocked) }),
                    DialogAction(strings.subscription, style = DialogActionStyle.PRIMARY, onClick = {
                        vm.onEvent(StationsEvent.DismissSubBlocked)
                        onOpenSubscription()
                    }),
                ),
                onDismiss = { vm.onEvent(StationsEvent.DismissSubBlocked) },
                icon = if (licenseStale) Icons.Filled.WifiOff else Icons.Filled.Lock,
                accent = c.over,
            )
        }
        // Smena yopiq: ishni boshlash tugmasi dashboard'ga olib boradi.
        if (s.shiftBlocked) {
            // The shift dialog follows the same pattern as the subscription dialog. Its primary
            // button dismisses first and then navigates with onGoDashboard. The two flags are
            // checked separately, so both dialogs can be composed at the same time.
            AppDialog(
                title = strings.shiftClosedTitle,
                message = strings.shiftBlockedBody,
                actions = listOf(
                    DialogAction(strings.cancel, onClick = { vm.onEvent(StationsEvent.DismissShiftBlocked) }),
                    DialogAction(strings.startWork, style = DialogActionStyle.PRIMARY, onClick = {
                        vm.onEvent(StationsEvent.DismissShiftBlocked)
                        onGoDashboard()
                    }),
                ),
                onDismiss = { vm.onEvent(StationsEvent.DismissShiftBlocked) },
                icon = Icons.Filled.PauseCircleOutline,
                accent = c.approaching,
            )
        }
        // Kat harakat sheet'lari overlay ichida.
        DeskOverlayHost {
            // The sheets get the whole current state and the view model's event handler, so sheet
            // actions travel the same StationsEvent path as the rest of the screen.
            StationActionSheets(s, vm::onEvent)
        }
    }
}

// View-mode switch for the stations screen: DeskViewToggle lays out the tiles and focus
// segments, and DeskToggleSegment draws one selectable segment with its icon and label.
@Composable
private fun DeskViewToggle(tiles: Boolean, onSelect: (ViewMode) -> Unit) {
    val s = localStrings.current
    val c = AppTheme.colors
    Row(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(c.surface)
            .border(1.dp, c.hairline1, RoundedCornerShape(12.dp))
            .padding(3.dp),
    ) {
        // The two selected flags are opposites, so exactly one segment is highlighted. Each
        // segment sends its own fixed mode even if that mode is already active.
        DeskToggleSegment(icon = Icons.Filled.GridView, label = s.viewTiles, selected = tiles) { onSelect(ViewMode.TILES) }
        DeskToggleSegment(icon = Icons.Filled.ViewAgenda, label = s.viewFokus, selected = !tiles) { onSelect(ViewMode.FOKUS) }
    }
}

@Composable
private fun DeskToggleSegment(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit) {
    val c = AppTheme.colors
    // The icon and the label share one foreground color, so a segment changes color as a unit when
    // its selection flips.
    val fg = if (selected) c.text else c.muted
    Row(
        Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) c.surface2 else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label next to it already carries the
        // meaning.
        Icon(icon, contentDescription = null, tint = fg, modifier = Modifier.size(15.dp))
        Text(
            label,
            color = fg,
            style = AppTheme.type.caption.copy(fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold),
        )
    }
}

// Draws one clickable station-group header with its icon, title, counts and expand indicator.
@Composable
internal fun DeskGroupHeader(
    type: StationType, prefix: String, band: Int, free: Int,
    expanded: Boolean, onToggle: () -> Unit
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val accent = type.accentColor(c)
    // The whole header row is the click target. Expansion state stays with the caller, which
    // passes expanded in and receives onToggle.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onToggle).padding(horizontal = 2.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(accent.tint(16)), Alignment.Center
        ) {
            Icon(type.icon, null, Modifier.size(19.dp), tint = accent)
        }
        Column(Modifier.weight(1f)) {
            Text(prefix, color = c.text, maxLines = 1, style = AppTheme.type.bodyStrong.copy(fontSize = 15.sp, fontWeight = FontWeight.ExtraBold))
            // The busy count is shown only when band is above zero. For example, band 3 and free 5
            // give "3 … · 5 …", while band 0 and free 5 give just "5 …".
            val sub = if (band > 0) "${band} ${s.busy} · ${free} ${s.freeCount}" else "${free} ${s.freeCount}"
            Text(sub, color = c.text2, style = AppTheme.type.caption.copy(fontSize = 11.sp))
        }
        // The arrow points up while the group is expanded and down while it is collapsed.
        Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, Modifier.size(20.dp), tint = c.muted)
    }
}

/**
 * Empty state of the stations grid with an add-station call to action.
 */
@Composable
private fun DeskStationsEmpty(onAdd: () -> Unit, modifier: Modifier = Modifier) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    // The caller's modifier comes first, so the weight set by DesktopStationsScreen applies before
    // fillMaxSize and the padding.
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(88.dp).clip(RoundedCornerShape(24.dp)).background(colors.surface2),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.GridView, null, modifier = Modifier.size(40.dp), tint = colors.text2)
        }
        Text(
            s.stationsEmptyTitle,
            modifier = Modifier.padding(top = 20.dp),
            color = colors.text,
            textAlign = TextAlign.Center,
            style = AppTheme.type.screenTitle,
        )
        // fillMaxWidth(0.6f) caps the subtitle at 60 percent of the column width, so long text
        // wraps into a centered block.
        Text(
            s.homeWelcomeSubtitle,
            modifier = Modifier.padding(top = 10.dp).fillMaxWidth(0.6f),
            color = colors.text2,
            textAlign = TextAlign.Center,
            style = AppTheme.type.body,
        )
        // The button is built from a clickable Row with a fixed 46 dp height rather than a stock
        // button, matching the header's settings square in fill and icon tint.
        Row(
            Modifier
                .padding(top = 24.dp)
                .height(46.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(colors.text)
                .clickable(onClick = onAdd)
                .padding(horizontal = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Add, null, modifier = Modifier.size(19.dp), tint = colors.onButton)
            // The Row sets no spacing, so the two leading spaces in the text are what separate the
            // label from the icon.
            Text("  " + s.addStationCta, color = colors.onButton, style = AppTheme.type.bodyStrong)
        }
    }
}

/**
 * The strip resolves its own ReportsViewModel through koinViewModel unless one is passed in, and
 * reads only the shiftData part of its state.
 */
@Composable
private fun DeskMoneyStrip(
    onOpenReports: () -> Unit,
    reports: ReportsViewModel = koinViewModel(),
) {
    val s = localStrings.current
    val c = AppTheme.colors
    // Reading .value during composition subscribes this function to the collected state, so every
    // change to the reports state recomposes the strip.
    val d = reports.state.collectAsStateWithLifecycle().value.shiftData
    val shape = RoundedCornerShape(13.dp)
    Row(
        modifier = Modifier
            .clip(shape)
            .background(c.surface)
            .border(1.dp, c.hairline1, shape)
            .clickable(onClick = onOpenReports)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Recorded total, live estimate, and cash on hand (shown in the "over" color when negative).
        DeskMoneyCell(s.cashRealised, d.recordedTotal, c.text)
        DeskMoneyCell(s.cashExpected, d.liveTotal, c.approaching)
        // A negative cash value switches to the over color, while zero and positive values use the
        // free color. For example, -5000 renders in the over color.
        DeskMoneyCell(
            s.cashOnHand,
            d.cashLeft,
            if (d.cashLeft < 0) c.over else c.free,
        )
    }
}

@Composable
private fun DeskMoneyCell(label: String, value: Long, valueColor: Color) {
    Column(horizontalAlignment = Alignment.Start) {
        Text(
            label,
            color = AppTheme.colors.muted,
            maxLines = 1,
            style = AppTheme.type.microLabel.copy(letterSpacing = 0.6.sp),
        )
        // The value is a Long formatted by formatMoney; the label above it is muted, so the number
        // carries the accent color.
        Text(
            formatMoney(value),
            color = valueColor,
            maxLines = 1,
            style = AppTheme.type.mono.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold),
        )
    }
}

// Small helpers that read the current value of Compose state holders.

private fun readShiftStart(shiftStart: State<Instant?>): Instant? = shiftStart.value

/**
 * Each helper returns the holder's value at the moment of the call, so a read during composition
 * or inside a snapshot observer registers a dependency on that state.
 */
private fun readNow(now: State<Instant>): Instant = now.value

private fun readStationsState(state: State<StationsState>): StationsState = state.value

private fun readReportsState(state: State<ReportsState>): ReportsState = state.value
