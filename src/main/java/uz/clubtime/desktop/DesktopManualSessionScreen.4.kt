package uz.clubtime.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.daysUntil
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme

@Composable
private fun DeskSummaryLine(label: String, value: String, valueColor: Color) {
    val c = AppTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 lets the label take the free width, which pushes the value to the right edge.
        Text(label, color = c.text2, style = AppTheme.type.body, modifier = Modifier.weight(1f))
        Text(value, color = valueColor, style = AppTheme.type.mono.copy(fontWeight = FontWeight.SemiBold))
    }
}

/**
 * Zero-pads to HH:mm, so 9:05 becomes "09:05". Seconds are never shown.
 */
private fun deskHm(t: LocalTime): String =
    "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"

// Today and yesterday get words, older days a day/month label.
private fun deskDayLabel(date: LocalDate, today: LocalDate, s: Strings): String {
    // daysUntil(today) counts forward from date, so a past date gives a positive diff. A future
    // date gives a negative diff and falls through to the day/month label.
    val diff = date.daysUntil(today)
    return when (diff) {
        0 -> s.todayWord
        1 -> s.yesterday
        else -> s.dayMonth(date.dayOfMonth, date.monthNumber)
    }
}

private fun deskDuration(sec: Long, s: Strings): String {
    // Whole hours and leftover minutes, with seconds dropped. For example, 3725 becomes 1 h 2 m.
    // Negative input keeps its sign in both parts.
    val h = sec / 3600
    val m = (sec % 3600) / 60
    return "$h ${s.hoursShort} $m ${s.minutesShort}"
}
