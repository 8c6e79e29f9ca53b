/*
 * Two dashboard tiles share a rounded 16 dp surface with a hairline border and 16 dp padding. One
 * is a generic label and value tile with an optional footer. The other shows the hours and minutes
 * since the shift started, with a close-shift button.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.Instant
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.feature.reports.SheetButton

/** Dashboard KPI tile: small label, large value, optional footer line (in [sub] colour when given). */
@Composable
fun DeskKpiCard(label: String, value: String, color: Color, m: Modifier, foot: String? = null, sub: Color? = null) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(16.dp)
    Column(
        m.clip(shape).background(c.surface).border(1.dp, c.hairline1, shape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The label is uppercased with widened letter spacing and kept to one line.
        Text(label.uppercase(), color = c.muted, style = AppTheme.type.microLabel.copy(letterSpacing = 0.6.sp), maxLines = 1)
        Text(value, color = color, style = AppTheme.type.mono.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold), maxLines = 1)
        // Without sub, the footer uses the free colour.
        if (foot != null) Text(foot, color = sub ?: c.free, style = AppTheme.type.caption, maxLines = 1)
    }
}

/** Current shift: elapsed time since [startedAt], with "close shift" (asks the view model). */
@Composable
fun DeskShiftKpiCard(startedAt: Instant, now: Instant, onYakunla: () -> Unit, m: Modifier) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    // A start later than now yields 0 instead of a negative duration.
    val min = (now - startedAt).inWholeMinutes.coerceAtLeast(0)
    val shape = RoundedCornerShape(16.dp)
    Column(
        m.clip(shape).background(c.surface).border(1.dp, c.hairline1, shape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(s.shiftOpen.uppercase(), color = c.free, style = AppTheme.type.microLabel.copy(letterSpacing = 0.6.sp), maxLines = 1)
        // 135 minutes shows as "2 <h> 15 <min>". There is no day part, so 26 hours shows as 26 h.
        Text("${min / 60} ${s.hoursShort} ${min % 60} ${s.minutesShort}", color = c.text, style = AppTheme.type.mono.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold), maxLines = 1)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The callback goes to SheetButton under the close-shift label; the tile itself does
            // not close the shift.
            SheetButton(s.closeShift, onYakunla)
        }
    }
}
