package uz.clubtime.presentation.feature.sync

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme

@Composable
private fun SectionDivider() {
    // The start padding of 62.dp keeps the one-pixel hairline clear of the leading area of the
    // row.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 62.dp)
            .height(1.dp)
            .background(AppTheme.colors.hairline1),
    )
}

// dd-MM HH:mm в системной временной зоне
private fun fmtStamp(ms: Long): String {
    // Epoch milliseconds are turned into wall-clock time in the device's current zone, so the same
    // stamp can read differently after the zone changes.
    val dt = Instant.fromEpochMilliseconds(ms)
        .toLocalDateTime(TimeZone.currentSystemDefault())
    // Each field goes through formatPart, so with zero padding a stamp reads like "05-03 09:07";
    // the year and seconds are left out, so stamps from different years can look the same.
    return "${formatPart(dt.dayOfMonth)}-${formatPart(dt.monthNumber)} ${formatPart(dt.hour)}:${formatPart(dt.minute)}"
}

/** Локализованный текст причины отклонения. */
private fun rejectReasonText(reason: String, s: Strings): String = when (reason) {
    "too_old" -> s.errTooOld(30)
    "in_future", "bad_range" -> s.errTimeRange
    "overlap" -> s.errOverlapBusy
    "session_mismatch" -> s.errSessionMismatch
    "void_closed" -> s.errVoidLate
    "void_has_bar" -> s.errVoidHasBar
    "void_edited" -> s.errVoidEdited
    "void_late" -> s.errVoidLate
    else -> reason
}

@Composable
private fun RowAction(icon: ImageVector, tintColor: Color, onClick: () -> Unit) {
    // The size of 34.dp is the tap target, while the icon inside is 18.dp.
    Box(
        Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The description is null, so screen readers get no label from this icon.
        Icon(icon, contentDescription = null, tint = tintColor, modifier = Modifier.size(18.dp))
    }
}
