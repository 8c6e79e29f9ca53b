/*
 * Shows a full-screen picker that loads the operator's Tuya devices through StationTypesViewModel
 * and lets the user attach one to a station or detach the current one. On entry it sends
 * LoadTuyaDevices once, then renders one of four states from the shared view-model state: a
 * spinner, an error line, an empty-list line, or the device list. A tap on a device or on the
 * unlink row reports the choice through onPick and then closes the sheet through onDismiss, in
 * that order.
 */
package uz.clubtime.presentation.feature.stations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.FullScreenOverlay

/**
 * Full-screen list of the operator's Tuya devices for attaching to a station.
 *
 * @param stationName station name shown as the sheet header.
 * @param currentDeviceId id of the device already attached to the station,
 *   or `null` to attach a new one. When non-null the list also offers
 *   an "Unlink" action that calls [onPick] with `null` (the underlying
 *   detach).
 * @param onPick invoked with the chosen device id (or `null` to detach).
 * @param onDismiss hosts the close path (back / dismiss gesture).
 */
@Composable
fun TuyaDevicePickerSheet(
    stationName: String,
    currentDeviceId: String?,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
    vm: StationTypesViewModel = koinViewModel(),
) {
    val strings = localStrings.current
    val colors = AppTheme.colors
    // Lifecycle-aware collection stops updates while the host is below STARTED, so the sheet
    // redraws only from the latest state once it is visible again.
    val state by vm.state.collectAsStateWithLifecycle()
    val loading = state.tuyaLoading
    val devices = state.tuyaDevices
    // A blank error message falls back to the "no devices" text.
    val error = state.tuyaError?.ifBlank { strings.tuyaNoDevices }

    // The Unit key runs the load once each time the sheet enters composition; recompositions
    // caused by state changes do not reload the list.
    LaunchedEffect(Unit) { vm.onEvent(StationTypesEvent.LoadTuyaDevices) }

    // The back path and the header's back arrow both go to the same onDismiss, so closing never
    // calls onPick.
    FullScreenOverlay(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.bg),
        ) {
            FullScreenHeader(
                title = stationName,
                subtitle = strings.tuyaDeviceLabel,
                onBack = onDismiss,
            )

            // Branch order sets priority: while loading, any devices or error already in state are
            // hidden; an error then hides the list even if devices are present.
            when {
                loading -> Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = colors.text2,
                        strokeWidth = 2.dp,
                    )
                }
                // A non-null error is shown even when it was blank, because the blank case was
                // already replaced with the no-devices text.
                error != null -> Text(
                    text = error,
                    modifier = Modifier.padding(
                        horizontal = Dimens.screenHPadding,
                        vertical = 12.dp,
                    ),
                    color = colors.text2,
                    style = AppTheme.type.caption,
                )
                // The unlink row lives only inside the list branch below, so with zero devices or
                // an error the sheet offers no detach action.
                devices.isEmpty() -> Text(
                    text = strings.tuyaNoDevices,
                    modifier = Modifier.padding(
                        horizontal = Dimens.screenHPadding,
                        vertical = 12.dp,
                    ),
                    color = colors.text2,
                    style = AppTheme.type.caption,
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(
                        start = Dimens.screenHPadding,
                        top = 4.dp,
                        end = Dimens.screenHPadding,
                        bottom = 24.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    // Rows are keyed by device id, which Compose requires to be unique within the
                    // list; two devices sharing an id would throw.
                    items(
                        count = devices.size,
                        key = { devices[it].id },
                    ) { index ->
                        val device = state.tuyaDevices[index]
                        // With currentDeviceId null, no row can match a non-null id, so nothing is
                        // highlighted when attaching for the first time.
                        val selected = device.id == currentDeviceId
                        // A selected row swaps its colours, using the text colour as the
                        // background and the screen background for its text, which the two Texts
                        // below mirror.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(Dimens.r_btn))
                                .background(if (selected) colors.text else colors.surface1)
                                .clickable {
                                    // Tapping the device that is already attached still calls
                                    // onPick with its id; the caller receives the same value it
                                    // passed in.
                                    onPick(device.id)
                                    // Dismiss follows the pick so the caller sees the choice
                                    // before the sheet is removed.
                                    onDismiss()
                                }
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Online status dot in a fixed-width slot so the
                            // text of every row starts at the same offset.
                            Text(
                                text = if (device.online) "●" else "○",
                                modifier = Modifier.width(16.dp),
                                color = if (device.online) colors.accent else colors.text2,
                                style = AppTheme.type.caption,
                                textAlign = TextAlign.Center,
                            )
                            // Weight gives the text column all width left after the status dot, so
                            // maxLines = 1 clips long names and ids instead of pushing the row
                            // wider.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Text(
                                    text = device.name,
                                    color = if (selected) colors.bg else colors.text,
                                    style = AppTheme.type.body,
                                    maxLines = 1,
                                )
                                // The subtitle is the device id, so every row shows a second line.
                                Text(
                                    text = device.id,
                                    color = if (selected) colors.bg else colors.text2,
                                    style = AppTheme.type.caption,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    // The detach row appears only when the station already has a device, and it is
                    // placed after every device row.
                    if (currentDeviceId != null) {
                        // This string key shares the key space with device ids, so a device whose
                        // id were exactly "unlink" would collide with it.
                        item(key = "unlink") {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(Dimens.r_btn))
                                    .background(colors.surface1)
                                    .clickable {
                                        // Passing null is the detach signal; like a device tap, it
                                        // is followed by closing the sheet.
                                        onPick(null)
                                        onDismiss()
                                    }
                                    .padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // Weight on the single label lets it fill the row, so the whole
                                // row width stays a tap target with the label starting at the left
                                // padding.
                                Text(
                                    text = strings.tuyaUnlink,
                                    modifier = Modifier.weight(1f),
                                    color = colors.text,
                                    style = AppTheme.type.body,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
