package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.minus
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.presentation.components.DeskClockInput

/** Card with a title above the date chips and clock input row. */
@Composable
private fun DeskTimeCard(
    title: String,
    date: LocalDate,
    today: LocalDate,
    clock: LocalTime,
    onDate: (LocalDate) -> Unit,
    onClock: (LocalTime) -> Unit,
    s: Strings,
) {
    val colors = AppTheme.colors
    // Clip and border share one shape so the surface fill does not bleed past the rounded outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.cardRadius))
            .background(colors.surface)
            .border(1.dp, colors.hairline1, RoundedCornerShape(Dimens.cardRadius))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, color = colors.text, style = AppTheme.type.bodyStrong)
        DeskDateTimeRow(date, today, clock, onDate, onClock, s)
    }
}

/** "Today" / "yesterday" chips on the left, clock input on the right. */
@Composable
private fun DeskDateTimeRow(
    date: LocalDate,
    today: LocalDate,
    clock: LocalTime,
    onDate: (LocalDate) -> Unit,
    onClock: (LocalTime) -> Unit,
    s: Strings,
) {
    // Subtracting a calendar period, not 24 hours, keeps yesterday correct across month and year
    // ends, e.g. 2024-03-01 gives 2024-02-29.
    val yesterday = today.minus(DatePeriod(days = 1))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Chips only ever set today or yesterday; a date further back leaves both unselected,
        // since selection compares the passed date exactly.
        DeskDayChip(s.todayWord, date == today, { onDate(today) })
        DeskDayChip(s.yesterday, date == yesterday, { onDate(yesterday) })
        // The weighted spacer takes the leftover width, pushing the clock input to the right edge
        // whatever the chip label lengths.
        Spacer(Modifier.weight(1f))
        // Clock changes go straight to onClock and never touch the date, so picking a day and a
        // time stay independent.
        DeskClockInput(clock, onClock)
    }
}
