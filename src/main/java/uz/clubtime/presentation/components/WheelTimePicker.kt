package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.theme.AppTheme

private val RowH = 44.dp
private const val VISIBLE_ROWS = 3

/** Height of the highlighted selection band. */
val WheelBandHeight = RowH

/** Total height of [WheelTimePicker] (the fixed 3-row window). */
val WheelHeight = RowH * VISIBLE_ROWS

/** Time picker made of two snapping wheels ("06" ":" "00") for [value].
 *  [minTime]/[maxTime] constrain the selectable range; a minute outside the
 *  allowed range of the chosen hour is coerced back into it. [band] draws the
 *  highlighted selection band (the rounded surface2 pill) behind the wheels.
 *  [align] arranges the wheel row: Start, End, or centered otherwise. */
@Composable
fun WheelTimePicker(
    value: LocalTime, onChange: (LocalTime) -> Unit,
    modifier: Modifier = Modifier,
    maxTime: LocalTime? = null, minTime: LocalTime? = null,
    band: Boolean = true,
    align: Alignment.Horizontal = Alignment.CenterHorizontally,
) {
    val colors = AppTheme.colors
    val hourFirst = minTime?.hour ?: 0
    // maxOf keeps the range non-empty when maxTime's hour is before minTime's hour, so hourCount
    // is always at least 1.
    val hourLast = maxOf(hourFirst, maxTime?.hour ?: 23)
    val hourCount = hourLast - hourFirst + 1
    val hourSel = value.hour.coerceIn(hourFirst, hourLast)
    fun minuteBounds(h: Int): IntRange {
        // Only the boundary hours are clipped. Example with minTime 06:30: hour 6 allows 30..59,
        // and hour 7 allows 0..59.
        val lo = if (minTime != null && h <= minTime.hour) minTime.minute else 0
        val hi = if (maxTime != null && h >= maxTime.hour) maxTime.minute else 59
        // Never an empty range: at least the single minute lo..lo.
        return lo..maxOf(lo, hi)
    }

    // Computed from the coerced hour, not value.hour, so the minute wheel always matches the hour
    // row actually shown.
    val minuteRange = minuteBounds(hourSel)
    val minuteCount = minuteRange.let { it.last - it.first + 1 }
    Box(
        modifier.height(RowH * VISIBLE_ROWS),
        contentAlignment = Alignment.Center,
    ) {
        // selection band drawn first so the wheels sit over it
        if (band) Box(
            Modifier.fillMaxWidth().height(RowH)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surface2)
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = when (align) {
                Alignment.Start -> Arrangement.Start
                Alignment.End -> Arrangement.End
                else -> Arrangement.Center
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Wheel(
                count = hourCount, selected = hourSel - hourFirst,
                onSelect = { i ->
                    val h = i + hourFirst
                    onChange(LocalTime(h, value.minute.coerceIn(minuteBounds(h))))
                },
                modifier = Modifier.width(72.dp),
                label = { (it + hourFirst).toString().padStart(2, '0') },
            )
            Text(":", style = AppTheme.type.mono.copy(fontSize = 22.sp, fontWeight = FontWeight.Bold),
                color = colors.text2, modifier = Modifier.padding(horizontal = 4.dp))
            Wheel(
                count = minuteCount,
                selected = (value.minute - minuteRange.first).coerceIn(0, minuteCount - 1),
                onSelect = { onChange(LocalTime(hourSel, it + minuteRange.first)) },
                modifier = Modifier.width(72.dp),
                label = { (it + minuteRange.first).toString().padStart(2, '0') },
            )
        }
    }
}

/**
 * Snapping wheel: 3 visible rows, the selected row centered. [align] aligns
 * the row labels horizontally inside the column.
 */
@Composable
private fun Wheel(
    count: Int, selected: Int, onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    align: Alignment.Horizontal = Alignment.CenterHorizontally,
    label: (Int) -> String = { it.toString().padStart(2, '0') },
) {
    val colors = AppTheme.colors
    // Only the initial index is set here. Later changes to selected go through the LaunchedEffect
    // below.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = selected)
    // Derived so rows only recompose when the centred row changes, not on
    // every scroll pixel.
    val centre by remember { derivedStateOf { state.firstVisibleItemIndex } }

    // Report the settled row once scrolling stops, always through the latest
    // onSelect/count.
    val latestSelect by rememberUpdatedState(onSelect)
    // Index bounds come from the latest count, so a shrinking minute range cannot report a row
    // that no longer exists.
    val latestCount by rememberUpdatedState(count)
    LaunchedEffect(state) {
        // Pairing the scroll flag with the index makes the flow emit when scrolling stops even if
        // the index stayed the same, so a fling that settles back on its start row is still
        // reported.
        snapshotFlow { state.isScrollInProgress to state.firstVisibleItemIndex }
            .distinctUntilChanged()
            .collect { (scrolling, idx) ->
                if (!scrolling && idx in 0..latestCount - 1) latestSelect(idx)
            }
    }
    // Re-centre on `selected` when it changes from outside.
    LaunchedEffect(selected) {
        // Skipped while the user is scrolling so an outside update cannot yank the list
        // mid-gesture. The settled row is reported by the other effect anyway.
        if (!state.isScrollInProgress && state.firstVisibleItemIndex != selected) {
            state.scrollToItem(selected)
        }
    }
    LazyColumn(
        state = state,
        contentPadding = PaddingValues(vertical = RowH),
        horizontalAlignment = align,
        modifier = modifier.height(RowH * VISIBLE_ROWS),
        flingBehavior = rememberSnapFlingBehavior(state),
    ) {
        // Keys are the row indices, so rows stay stable when count changes.
        items(count, key = { it }) { i ->
            val centered = centre == i
            Box(
                Modifier.height(RowH).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                val style = if (centered) AppTheme.type.mono.copy(fontWeight = FontWeight.Bold)
                            else AppTheme.type.mono
                Text(label(i), style = style, color = if (centered) colors.text else colors.text2)
            }
        }
    }
}

/**
 * Date wheel over the last [maxDaysBack] days up to [today], backed by the same
 * [Wheel] as the time picker.
 *
 * [value] is shown at its index, coerced into range. Index→date is
 * `today - (count-1-i)`. [label] renders a row (e.g. "3 ЯНВ · ПЯТ") — passed
 * in so the formatter stays with the caller.
 */
@Composable
fun WheelDatePicker(
    value: LocalDate,
    today: LocalDate,
    onChange: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
    maxDaysBack: Int = 30,
    /** Draw this picker's own selection band. */
    band: Boolean = true,
    align: Alignment.Horizontal = Alignment.CenterHorizontally,
    label: (LocalDate) -> String,
) {
    val colors = AppTheme.colors
    // The window is inclusive of today, so 30 days back gives 31 rows.
    val count = maxDaysBack + 1
    // today sits at the last index (count-1); an older [value] reads at index
    // count-1-daysBehind, coerced in-range.
    val selectedIndex = (count - 1 - value.daysUntil(today)).coerceIn(0, count - 1)
    // selection band drawn first so the wheel sits over it
    Box(modifier.height(RowH * VISIBLE_ROWS), contentAlignment = Alignment.Center) {
        if (band) Box(
            Modifier.fillMaxWidth().height(RowH)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surface2)
        )
        Wheel(
            count = count,
            selected = selectedIndex,
            onSelect = { onChange(dateAt(today, count, it)) },
            modifier = Modifier.fillMaxWidth(),
            align = align,
        ) { label(dateAt(today, count, it)) }
    }
}

/** The wall-clock instant for [clock] not after [now]: today at that time if
 *  it is at or before [now], otherwise yesterday's. */
fun resolveBackwards(clock: LocalTime, now: Instant, tz: TimeZone): Instant {
    val today = now.toLocalDateTime(tz).date
    val candidate = LocalDateTime(today, clock).toInstant(tz)
    // When clock equals now's wall time, the result is today. Both the same-day candidate and the
    // fallback use the zone's local-to-instant rule, which matters near DST gaps and overlaps.
    return if (candidate <= now) candidate
    else LocalDateTime(today.minus(DatePeriod(days = 1)), clock).toInstant(tz)
}

/** The wall-clock instant for [clock] on [after]'s own calendar day, bumped a
 *  day only when it would fall before [after]. */
fun resolveForwards(clock: LocalTime, after: Instant, tz: TimeZone): Instant {
    val day = after.toLocalDateTime(tz).date
    val candidate = LocalDateTime(day, clock).toInstant(tz)
    // Equality counts as not before, so a clock matching after's wall time returns after's own
    // day.
    return if (candidate >= after) candidate
    else LocalDateTime(day.plus(DatePeriod(days = 1)), clock).toInstant(tz)
}

/** The i-th day of a `today-(count-1)..today` window (ascending). */
private fun dateAt(today: LocalDate, count: Int, i: Int): LocalDate =
    today.minus(DatePeriod(days = count - 1 - i))
