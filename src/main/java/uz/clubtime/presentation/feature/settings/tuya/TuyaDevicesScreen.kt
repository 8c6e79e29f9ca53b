/*
 * Renders the settings screen that lists Tuya devices, lets the user switch each one on or off and
 * binds a device to a station. The screen composable collects the view model state, sends a Load
 * event once on entry and shows a snackbar whenever the toggle failure in state changes. It
 * filters devices by a trimmed, case-insensitive name query and splits them into station-linked
 * and unassigned groups by matching each station's tuyaDeviceId. Rows report toggles as Toggle
 * events and open a station picker by setting the local assignFor state; a pick becomes an Assign
 * event. EmptyState and DeviceRow are the private building blocks the list and the no-devices case
 * draw with.
 */
package uz.clubtime.presentation.feature.settings.tuya

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.data.tuya.TuyaDevice
import uz.clubtime.domain.model.Station
import uz.clubtime.presentation.components.AppKeyboard
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.LocalSnackbarController
import uz.clubtime.presentation.components.accentColor
import uz.clubtime.presentation.components.icon
import uz.clubtime.presentation.components.tint

/**
 * Lists the Tuya devices split into station-linked and unassigned ones, with an optional search,
 * a power toggle per device and a sheet for binding a device to a station.
 */
@Composable
fun TuyaDevicesScreen(
    onBack: () -> Unit,
    vm: TuyaViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen does not react to state changes while it is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = LocalSnackbarController.current

    // The search text is held in composition rather than in the view model, so it is lost when the
    // screen leaves composition.
    var query by remember { mutableStateOf("") }
    // A non-null value means the station picker is open for that device; the sheet is drawn after
    // the main column, at the end of this function.
    var assignFor by remember { mutableStateOf<TuyaDevice?>(null) }

    // Keyed on Unit, so Load is sent only when the screen first enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.onEvent(TuyaEvent.Load) }
    CollectMessages(vm.events)

    val toggleFailure = state.toggleFailure
    // The effect restarts only when toggleFailure changes, so an equal failure value arriving
    // twice in a row shows one snackbar; the message is the failed-toggle prefix followed by the
    // pair's second component.
    LaunchedEffect(toggleFailure) {
        state.toggleFailure?.let { snackbar.showText("${s.tuyaToggleFailed}: ${it.second}", isError = true) }
    }

    val devices = state.devices
    val allStations = state.stations

    // Trimming means a query of only spaces shows every device, and " lamp " still matches a
    // device named "Desk Lamp".
    val queryClean = query.trim()
    val visibleDevices = if (queryClean.isBlank()) devices
    else devices.filter { it.name.contains(queryClean, ignoreCase = true) }

    // Partition the visible devices by binding; with duplicate bindings the last station wins.
    val assignedTo = allStations.filter { it.tuyaDeviceId != null }.associateBy { it.tuyaDeviceId!! }
    // The two lists come from visibleDevices, so both section counts follow the search filter; a
    // device id is either a key of assignedTo or it is not, so no device lands in both lists.
    val linked = visibleDevices.filter { it.id in assignedTo }
    val unassigned = visibleDevices.filter { it.id !in assignedTo }

    Column(modifier = Modifier.fillMaxSize().background(colors.bg)) {
        // The subtitle counts from the unfiltered device list: the total and how many report
        // online, e.g. 7 devices with 5 online.
        FullScreenHeader(
            title = s.tuyaDevicesSection, onBack = onBack,
            subtitle = s.tuyaDevicesCount(devices.size, devices.count { it.online }),
        ) {
            // The refresh button sends LoadDevices, which differs from the Load sent on entry;
            // while devicesLoading is true the icon becomes a spinner, but the box stays
            // clickable.
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape)
                    .clickable { vm.onEvent(TuyaEvent.LoadDevices) },
                contentAlignment = Alignment.Center,
            ) {
                if (state.devicesLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp), color = colors.text2, strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        Icons.Filled.Refresh, contentDescription = s.tuyaRefresh,
                        modifier = Modifier.size(20.dp), tint = colors.text2,
                    )
                }
            }
        }

        // Search is only shown once there are more than four devices.
        if (devices.size > 4) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.screenHPadding, vertical = 4.dp),
                placeholder = {
                    Text(s.tuyaSearchDevices, color = colors.muted, style = AppTheme.type.body)
                },
                leadingIcon = {
                    Icon(
                        Icons.Filled.Search, contentDescription = null,
                        modifier = Modifier.size(19.dp), tint = colors.muted,
                    )
                },
                keyboardOptions = AppKeyboard.plain,
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
        }

        when {
            // Branch order matters: the full-width spinner appears only while no devices have
            // arrived yet; a reload with devices already present keeps the list visible and shows
            // progress only in the header.
            devices.isEmpty() && state.devicesLoading -> Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(modifier = Modifier.size(22.dp), color = colors.text2, strokeWidth = 2.dp) }

            // Reached when the list is empty and nothing is loading; the failure text is passed
            // only if devicesFailure is set, otherwise EmptyState shows the generic empty copy.
            devices.isEmpty() -> EmptyState(
                failure = state.devicesFailure?.text(s),
                onRetry = { vm.onEvent(TuyaEvent.LoadDevices) },
            )

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = Dimens.screenHPadding, top = 6.dp, end = Dimens.screenHPadding, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // Header keys ("h-linked", "h-free", "none") and row keys prefixed "l-" or "f-"
                // keep every LazyColumn key distinct; a device that moves between sections gets a
                // new key and a new item.
                if (linked.isNotEmpty()) {
                    item(key = "h-linked") {
                        SectionLabel(s.tuyaSectionLinked(linked.size))
                    }
                    items(linked.size, key = { "l-${linked[it].id}" }) { idx ->
                        val d = linked[idx]
                        // The station comes from the same assignedTo map used for partitioning, so
                        // with two stations bound to one device the row shows the last of them in
                        // list order.
                        DeviceRow(
                            d = d,
                            station = assignedTo[d.id],
                            toggling = d.id in state.toggling,
                            onToggle = { on -> vm.onEvent(TuyaEvent.Toggle(d.id, on)) },
                            onAssign = { assignFor = d },
                            lan = state.localAvailable,
                        )
                    }
                }
                if (unassigned.isNotEmpty()) {
                    item(key = "h-free") {
                        SectionLabel(s.tuyaSectionUnassigned(unassigned.size))
                        // The unassigned header also carries the bind hint, so it appears once
                        // above the group as well as on each row.
                        Text(s.tuyaBind, color = colors.muted, style = AppTheme.type.caption)
                    }
                    items(unassigned.size, key = { "f-${unassigned[it].id}" }) { idx ->
                        val d = unassigned[idx]
                        DeviceRow(
                            d = d, station = null,
                            toggling = d.id in state.toggling,
                            onToggle = { on -> vm.onEvent(TuyaEvent.Toggle(d.id, on)) },
                            onAssign = { assignFor = d },
                            lan = state.localAvailable,
                        )
                    }
                }
                // Only reachable when the search filtered everything out.
                if (visibleDevices.isEmpty()) {
                    // Shown only when a non-empty device list is reduced to nothing by the search,
                    // e.g. the query "xyz" against devices that match none of it.
                    item(key = "none") {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 30.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Icon(
                                Icons.Filled.Lightbulb, contentDescription = null,
                                modifier = Modifier.size(30.dp), tint = colors.muted,
                            )
                            Text(
                                s.tuyaNoDevices, color = colors.muted, style = AppTheme.type.caption,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }

    // onPick only sends the Assign event and leaves assignFor unchanged; the sheet leaves
    // composition once onDismiss resets assignFor to null.
    assignFor?.let { device ->
        StationAssignSheet(
            device = device,
            stations = allStations,
            onPick = { stationId -> vm.onEvent(TuyaEvent.Assign(device.id, stationId)) },
            onDismiss = { assignFor = null },
        )
    }
}

/** A small section header used to group the device list. */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text, color = AppTheme.colors.muted, style = AppTheme.type.microLabel,
        modifier = Modifier.padding(start = 4.dp, top = 6.dp),
    )
}

/**
 * With a failure message the card shows the load-failed title and the message; without one it
 * shows the empty title and the no-devices text; Retry sends LoadDevices in both cases.
 */
@Composable
private fun EmptyState(failure: String?, onRetry: () -> Unit) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.screenHPadding, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TuyaCard {
            Text(
                if (failure != null) s.tuyaLoadFailed else s.tuyaEmptyTitle,
                color = colors.text, style = AppTheme.type.bodyStrong,
            )
            Text(
                failure ?: s.tuyaNoDevices, color = colors.text2, style = AppTheme.type.body,
            )
            TuyaButton(text = s.retry, onClick = onRetry, modifier = Modifier.fillMaxWidth())
        }
    }
}

/** One device: status, assigned station (or an "assign" affordance) and the power toggle. */
@Composable
private fun DeviceRow(
    d: TuyaDevice,
    station: Station?,
    toggling: Boolean,
    onToggle: (Boolean) -> Unit,
    onAssign: () -> Unit,
    lan: Boolean = false,
) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    // The whole row is the assign affordance (change/assign the station).
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.cardRadius))
            .background(colors.surface)
            .border(1.dp, colors.hairline1, RoundedCornerShape(Dimens.cardRadius))
            .clickable { onAssign() }
            .padding(horizontal = 13.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // on is a nullable Boolean; null, an unknown state, counts as off for the icon highlight
        // and the switch, while the state line below prints a dash for it.
        val lit = d.on == true
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp))
                .background(if (lit) colors.approaching.tint(18) else colors.surface2),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Lightbulb, contentDescription = null, modifier = Modifier.size(20.dp),
                tint = if (lit) colors.approaching else colors.muted,
            )
        }

        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Name, connectivity and the LAN badge on one line.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Text(
                    d.name, color = colors.text, style = AppTheme.type.bodyStrong, maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // The dot and the label below share one colour rule: colors.free when online,
                // colors.over when offline.
                Box(
                    modifier = Modifier.size(7.dp).clip(CircleShape)
                        .background(if (d.online) colors.free else colors.over),
                )
                Text(
                    if (d.online) s.tuyaOnline else s.tuyaOffline,
                    color = if (d.online) colors.free else colors.over,
                    style = AppTheme.type.caption,
                )
                // lan comes from the screen-wide localAvailable flag rather than from the device,
                // so the badge appears on every row or on none.
                if (lan) {
                    Text(
                        "LAN", color = colors.accent, style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                        modifier = Modifier.clip(RoundedCornerShape(6.dp))
                            .background(colors.accent.tint(12))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                    )
                }
            }

            // Station badge when assigned, the bind hint otherwise.
            if (station != null) {
                // Both the badge colour and its icon come from the station type through the
                // accentColor and icon extensions, so all stations of one type look the same.
                val badgeTint = station.type.accentColor(colors)
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(9.dp))
                        .background(badgeTint.tint(12))
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Icon(
                        station.type.icon, contentDescription = null,
                        modifier = Modifier.size(13.dp), tint = badgeTint,
                    )
                    Text(
                        station.name, color = badgeTint, maxLines = 1,
                        style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                    )
                }
            } else {
                Text(
                    s.tuyaBind, color = colors.accent, maxLines = 1,
                    style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                )
            }
            // The state line is three-way: on, off, or a dash when the device has not reported a
            // state.
            Text(
                when (d.on) { true -> s.tuyaStateOn; false -> s.tuyaStateOff; null -> "—" },
                color = colors.muted, style = AppTheme.type.caption,
            )
        }

        // A spinner replaces the switch while a toggle is in flight; the switch is only enabled
        // for online devices.
        if (toggling) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = colors.text2, strokeWidth = 2.dp)
            Spacer(modifier = Modifier.height(1.dp))
        } else {
            // checked follows d.on from state rather than local state, so the switch shows the new
            // position only after the view model updates the device; it is disabled for offline
            // devices.
            Switch(
                checked = lit, onCheckedChange = onToggle, enabled = d.online,
            )
        }
    }
}
