/*
 * Renders the linked-devices settings screen from DevicesViewModel state and sends user actions
 * back as DevicesEvent values. DevicesScreen collects the state, fires Load once, and shows a
 * spinner, an empty message or one DeviceCard per device. DeviceCard picks which single action, if
 * any, a device offers, and CardActionButton draws it. Forgetting first passes through a
 * confirmation dialog held in local state, while the take-control dialog's visibility and status
 * come entirely from view model state. minutesSince turns lastSeenAt into the minute count for the
 * "seen ago" line.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.datetime.Clock
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.data.remote.dto.DeviceRowDto
import uz.clubtime.presentation.components.AppDialog
import uz.clubtime.presentation.components.DialogAction
import uz.clubtime.presentation.components.DialogActionStyle
import uz.clubtime.presentation.components.ScreenScaffold
import uz.clubtime.presentation.components.TakeControlDialog

/** Devices manager: lists linked devices. */
@Composable
fun DevicesScreen(onBack: () -> Unit, vm: DevicesViewModel = koinViewModel()) {
    val s = LocalStrings.current
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // updates are not observed in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    // null = no device awaiting forget confirmation; set on trash-button click, cleared on dismiss/confirm.
    var confirmForget by remember { mutableStateOf<DeviceRowDto?>(null) }

    // The Unit key runs this once per entry into composition, so recompositions do not reload, but
    // leaving and re-entering the screen loads again.
    LaunchedEffect(Unit) { vm.onEvent(DevicesEvent.Load) }

    ScreenScaffold(s.devicesTitle, onBack) {
        Text(s.devicesSubtitle, color = AppTheme.colors.muted, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(bottom = 12.dp))
        // The error line sits above the list and shows for as long as the view model keeps
        // forgetFailed set.
        if (state.forgetFailed) {
            Text(s.deviceForgetControllerError, color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 12.dp))
        }
        when {
            // Checking loaded first means the list, still empty before loading finishes, shows the
            // spinner rather than the empty message.
            !state.loaded -> CircularProgressIndicator(Modifier.size(28.dp))
            state.devices.isEmpty() -> Text(s.devicesEmpty, color = AppTheme.colors.muted)
            else -> Column(Modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each onForget lambda captures its own d, so the dialog targets the tapped
                // device. PrepareTakeControl carries no id because only the isMe card offers that
                // button.
                state.devices.forEach { d ->
                    DeviceCard(
                        device = d,
                        onForget = { confirmForget = d },
                        onTakeControl = { vm.onEvent(DevicesEvent.PrepareTakeControl) },
                    )
                }
            }
        }
    }

    // Forget confirmation dialog.
    confirmForget?.let { d ->
        AppDialog(
            title = s.deviceForgetTitle,
            message = s.deviceForgetBody(d.name.ifBlank { s.deviceThis }),
            onDismiss = { confirmForget = null },
            icon = Icons.Default.DeleteOutline,
            accent = MaterialTheme.colorScheme.error,
            actions = listOf(
                DialogAction(s.cancel) { confirmForget = null },
                DialogAction(s.delete, style = DialogActionStyle.DANGER) {
                    // Clearing confirmForget closes the dialog right away, and d, captured by let,
                    // still supplies the id for the event.
                    confirmForget = null
                    vm.onEvent(DevicesEvent.Forget(d.deviceId))
                },
            ),
        )
    }

    // The dialog stays up while takeDialogOpen is true, so confirm and dismiss close it only
    // through a state change made by the view model.
    if (state.takeDialogOpen) {
        TakeControlDialog(
            status = state.takeStatus,
            onConfirm = { vm.onEvent(DevicesEvent.TakeControl) },
            onDismiss = { vm.onEvent(DevicesEvent.DismissTakeControl) },
        )
    }
}

@Composable
private fun DeviceCard(
    device: DeviceRowDto,
    onForget: () -> Unit,
    onTakeControl: () -> Unit,
) {
    val s = LocalStrings.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(AppTheme.colors.surface2)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The controller gets an accent check icon, and every other device gets a muted phone
            // icon.
            Icon(
                imageVector = if (device.isController) Icons.Default.CheckCircle else Icons.Default.PhoneAndroid,
                contentDescription = null, modifier = Modifier.size(22.dp),
                tint = if (device.isController) AppTheme.colors.accent else AppTheme.colors.muted
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A blank name falls back to the first 8 characters of deviceId, so "1234567890"
                // shows as "12345678". take does not throw, so a shorter id is shown whole.
                Text(device.name.ifBlank { device.deviceId.take(8) }, color = AppTheme.colors.text,
                    style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                if (device.isMe) {
                    Text(s.deviceThis, color = AppTheme.colors.accent, style = MaterialTheme.typography.labelSmall)
                }
                // Role label and age share one line, for example the observer label, " · ", then
                // seenAgo(5) for a device last seen five minutes ago.
                Text(
                    text = "${if (device.isController) s.deviceController else s.deviceObserver} · " +
                        s.seenAgo(minutesSince(device.lastSeenAt)),
                    color = AppTheme.colors.muted, style = MaterialTheme.typography.bodySmall
                )
                // Null or blank versions are dropped and the app version gets a "v" prefix.
                // osVersion "Android 14" with appVersion "2.1" gives "Android 14 · v2.1", only
                // "2.1" gives "v2.1", and neither hides the line.
                val techParts = listOfNotNull(
                    device.osVersion?.takeIf { it.isNotBlank() },
                    device.appVersion?.takeIf { it.isNotBlank() }?.let { "v$it" },
                )
                if (techParts.isNotEmpty()) {
                    Text(
                        text = techParts.joinToString(" · "),
                        color = AppTheme.colors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Controller cards get no action row. Among the others, the current device can take
        // control and other devices can be forgotten, so the controller is never offered for
        // forgetting here.
        if (!device.isController) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                if (device.isMe) {
                    CardActionButton(
                        label = s.takeControl,
                        icon = Icons.Default.SwapHoriz,
                        tint = AppTheme.colors.accent,
                        onClick = onTakeControl,
                    )
                } else {
                    CardActionButton(
                        label = s.deviceForget,
                        icon = Icons.Default.DeleteOutline,
                        tint = AppTheme.colors.muted,
                        onClick = onForget,
                    )
                }
            }
        }
    }
}

@Composable
private fun CardActionButton(
    label: String,
    icon: ImageVector,
    tint: Color,
    onClick: () -> Unit,
) {
    // Clip comes before background so the tinted fill is rounded. Clickable comes before padding
    // so the whole padded pill is the touch target. The tint is used at 12% for the fill, 28% for
    // the border and fully for the icon and text.
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(tint.copy(alpha = 0.12f))
            .border(1.dp, tint.copy(alpha = 0.28f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
        Text(label, color = tint, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge)
    }
}

/** Whole minutes since a unix-seconds timestamp; 0 for a non-positive value. */
private fun minutesSince(epochSeconds: Long): Long {
    // A zero or negative timestamp is treated as never seen and reported as 0 minutes.
    if (epochSeconds <= 0) return 0L
    val nowSeconds = Clock.System.now().epochSeconds
    // Integer division rounds down, so 150 seconds ago gives 2. A timestamp ahead of the device
    // clock would go negative and is clamped to 0.
    return ((nowSeconds - epochSeconds) / 60).coerceAtLeast(0)
}
