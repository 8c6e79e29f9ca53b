/*
 * Shows a confirmation dialog for taking control, built on AppDialog with a cancel action and a
 * confirm action. Its body lists info rows drawn from a nullable ControlStatusDto. Each row
 * appears only when its field is non-null, and count rows also need a value above zero. InfoRow
 * draws one row, and clockOf turns the seen timestamp into HH:mm.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PendingActions
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.data.remote.dto.ControlStatusDto

/** Asks to take control; shows the current controller and live status. */
@Composable
fun TakeControlDialog(status: ControlStatusDto?, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    // onDismiss is passed both to the cancel action and as a separate argument to AppDialog.
    AppDialog(
        s.takeControlTitle,
        s.observerExplain,
        listOf(
            DialogAction(s.takeControlCancel, onClick = onDismiss),
            DialogAction(s.takeControlConfirm, style = DialogActionStyle.PRIMARY, onClick = onConfirm),
        ),
        onDismiss,
        Icons.Filled.SwapHoriz,
    ) {
        // With a null status every safe call short-circuits, so no rows render.
        status?.deviceName?.let { InfoRow(Icons.Filled.PhoneAndroid, s.currentController(it), c.text2) }
        status?.seenAt?.let { InfoRow(Icons.Filled.Schedule, s.lastSyncedAt(clockOf(it)), c.text2) }
        // Zero or negative pending counts are hidden. A positive count uses the over colour with
        // strong styling, making it the only emphasised row.
        status?.pendingOps?.takeIf { it > 0 }?.let { InfoRow(Icons.Filled.PendingActions, s.pendingOpsWarning(it), c.over, strong = true) }
        status?.openStations?.takeIf { it > 0 }?.let { InfoRow(Icons.Filled.SportsEsports, s.openStationsMove(it), c.text2) }
    }
}

@Composable
private fun InfoRow(icon: ImageVector, text: String, tint: Color, strong: Boolean = false) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(12.dp)
    // A strong row gets its tint at 10% alpha as fill and 26% alpha as border. Other rows use the
    // plain surface2 fill.
    val bg = if (strong) Modifier.background(tint.copy(alpha = 0.10f), shape).border(1.dp, tint.copy(alpha = 0.26f), shape)
    else Modifier.background(c.surface2, shape)
    Row(
        Modifier.fillMaxWidth().then(bg).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon has no content description, so the text beside it carries the meaning.
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
        Text(text, color = if (strong) tint else c.text, style = AppTheme.type.body, fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal)
    }
}

fun clockOf(epochSeconds: Long): String {
    // The time is converted in the device's current zone, so epoch 0 at UTC+5 gives 05:00.
    val t = Instant.fromEpochSeconds(epochSeconds).toLocalDateTime(TimeZone.currentSystemDefault())
    // padStart keeps two digits each, so 9 hours 5 minutes becomes 09:05.
    return "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"
}
