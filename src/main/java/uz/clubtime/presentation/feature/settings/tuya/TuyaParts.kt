/*
 * Shared Compose building blocks for the Tuya settings screens: a card, a button, a link-state
 * pill, user-facing failure text, a sheet that assigns a plug to a station, and a host that turns
 * plug failures into snackbars. The visual pieces take their colours and shapes from AppTheme and
 * Dimens. The assignment sheet finds the station already linked to the device by comparing station
 * tuyaDeviceId values with the device id, and it reports the user's choice, or null for unlinking,
 * through one callback. The snackbar host collects failures from a Koin-injected PlugEventBus for
 * as long as it stays in composition.
 */
package uz.clubtime.presentation.feature.settings.tuya

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.data.tuya.PlugEventBus
import uz.clubtime.data.tuya.TuyaDevice
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.TuyaLinkState
import uz.clubtime.presentation.components.AppBottomSheet
import uz.clubtime.presentation.components.SnackbarController
import uz.clubtime.presentation.components.tint

/** Card container of the Tuya screens. */
@Composable
fun TuyaCard(content: @Composable ColumnScope.() -> Unit) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(Dimens.cardRadius)
    // The fill and the 1.dp hairline border both follow the clipped card shape, and the children
    // are spaced 10.dp apart.
    Column(
        Modifier.fillMaxWidth().clip(shape).background(c.surface).border(1.dp, c.hairline1, shape)
            .padding(Dimens.CardPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/** Button of the Tuya screens: filled accent when [primary], a quiet surface otherwise; [busy] shows a spinner. */
@Composable
fun TuyaButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    busy: Boolean = false,
) {
    val c = AppTheme.colors
    // The foreground is onButton for a primary button, which sits on the accent fill, and the
    // normal text colour for a quiet one.
    val fg = if (primary) c.onButton else c.text
    // A disabled primary button keeps its accent fill at 40% alpha, while a quiet one keeps
    // surface2 either way. Clicks are off while disabled or busy, so a busy button cannot be
    // tapped again.
    Box(
        modifier.heightIn(min = 48.dp).clip(RoundedCornerShape(14.dp))
            .background(if (primary) c.accent.copy(alpha = if (enabled) 1f else 0.4f) else c.surface2)
            .clickable(enabled = enabled && !busy, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the text while busy and uses the foreground colour. Disabled text
        // is drawn at half alpha.
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = fg, strokeWidth = 2.dp)
        else Text(text, color = if (enabled) fg else fg.copy(alpha = 0.5f), style = AppTheme.type.bodyStrong)
    }
}

/** The link state as a coloured pill. */
@Composable
fun StatusPill(st: TuyaLinkState) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    // Both API_NOT_SUBSCRIBED and BAD_KEYS show the offline label in the over colour, and UNKNOWN
    // shows a muted dash.
    val (label, color) = when (st) {
        TuyaLinkState.OK -> s.tuyaOnline to c.free
        TuyaLinkState.NO_DEVICES -> s.tuyaNoDevices to c.approaching
        TuyaLinkState.PLAN_EXPIRED -> s.msgSubExpired to c.approaching
        TuyaLinkState.NETWORK -> s.networkError to c.over
        TuyaLinkState.API_NOT_SUBSCRIBED, TuyaLinkState.BAD_KEYS -> s.tuyaOffline to c.over
        TuyaLinkState.UNKNOWN -> "—" to c.muted
    }
    // The 99.dp corner radius turns the text into a capsule, and its background is drawn from the
    // same colour through tint(14).
    Text(
        label, color = color, style = AppTheme.type.caption,
        modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(color.tint(14))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** Text of a failure for the user. */
fun TuyaFailure.text(s: Strings): String = when (this) {
    // NeedLogin asks the user to connect and ServerUnreachable shows the network error. A Tuya
    // failure shows its own detail, or the generic error when the detail is blank.
    TuyaFailure.NeedLogin -> s.welcomeConnectPrompt
    TuyaFailure.ServerUnreachable -> s.networkError
    is TuyaFailure.Tuya -> detail.ifBlank { s.errorGeneric }
}

/** Picks the station for [device]; [onPick] gets null to unlink it from its station. */
@Composable
fun StationAssignSheet(
    device: TuyaDevice,
    stations: List<Station>,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    // The id of the first station linked to this device, or null when none is.
    val linkedId = stations.firstOrNull { it.tuyaDeviceId == device.id }?.id
    // Built once, from the linked id and the callbacks, and then called for each index below with
    // the list item scope as receiver.
    val row = StationAssignRow(stations, linkedId, AppTheme.colors, { onPick(it) }, onDismiss, device, s)
    AppBottomSheet(title = device.name, onDismiss = onDismiss) {
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 480.dp),
            contentPadding = PaddingValues(horizontal = Dimens.screenHPadding, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are keyed by station id, so ids must be unique: LazyColumn rejects duplicate
            // keys.
            items(stations.size, key = { stations[it].id }) { i -> row(this, i) }
            // The unlink button appears only while the device is linked. It sends null and then
            // closes the sheet.
            if (linkedId != null) {
                item(key = "unlink") {
                    TuyaButton(s.tuyaUnlink, onClick = { onPick(null); onDismiss() }, Modifier.fillMaxWidth(), primary = false)
                }
            }
        }
    }
}

/** Shows plug-command failures ([PlugEventBus]) as error snackbars. */
@Composable
fun PlugErrorHost(snackbarController: SnackbarController) {
    val s = LocalStrings.current
    val bus: PlugEventBus = koinInject()
    // Restarts, cancelling the running collection, whenever the bus or the strings change, so
    // messages follow the current language. Otherwise it collects until the host leaves
    // composition.
    LaunchedEffect(bus, s) {
        // Each failure becomes one error snackbar, formatted as "<station>: <on or off failure
        // text> (<message>)", with the on or off text chosen by f.on.
        bus.failures.collect { f ->
            snackbarController.showText("${f.stationName}: ${if (f.on) s.lampOnFailed else s.lampOffFailed} (${f.message})", isError = true)
        }
    }
}
