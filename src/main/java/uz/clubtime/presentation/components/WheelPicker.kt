/*
 * Builds scroll-wheel pickers on top of a snapping LazyColumn. WheelColumn draws one column,
 * styles each row by its distance from the centered row, and reports the centered index when
 * scrolling stops. WheelDurationPicker and WheelDatePicker place several columns side by side over
 * a highlight band drawn at the vertical center. Each column reports only an index, and the
 * wrapper turns it back into a value and passes it with the other fields, unchanged, to onChange.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.distinctUntilChanged
import uz.clubtime.core.theme.AppTheme
import kotlin.math.abs

/**
 * Default row height and row count; WheelDatePicker also uses them to size its box and highlight
 * band.
 */
private val ItemHeight = 40.dp
private const val VisibleCount = 5

@Composable
fun WheelColumn(
    count: Int,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    itemHeight: Dp = ItemHeight,
    visibleCount: Int = VisibleCount,
    label: (Int) -> String,
) {
    // selectedIndex sets only the starting scroll position; after that the list state keeps the
    // position.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
    val snap = rememberSnapFlingBehavior(lazyListState = state)

    // Index of the item whose center is closest to the viewport center.
    val centerIndex by remember {
        derivedStateOf {
            val info = state.layoutInfo
            // Each item's center is its offset plus half its size, and the row closest to this
            // midpoint counts as selected; with no visible items, selectedIndex is used instead.
            val viewportCenter = (info.viewportStartOffset + info.viewportEndOffset) / 2
            info.visibleItemsInfo
                .minByOrNull { abs((it.offset + it.size / 2) - viewportCenter) }
                ?.index ?: selectedIndex
        }
    }
    // The effect below runs for the whole life of the state, so it reads the newest onSelect
    // through this wrapper and does not restart when the callback changes.
    val latest by rememberUpdatedState(onSelect)
    // Report the centered item once scrolling has settled.
    LaunchedEffect(state) {
        // isScrollInProgress starts as false, so the collector calls onSelect once at launch with
        // the starting center before any scrolling happens.
        snapshotFlow { state.isScrollInProgress }
            .distinctUntilChanged()
            .collect { scrolling -> if (!scrolling) latest(centerIndex) }
    }

    LazyColumn(
        state = state,
        horizontalAlignment = Alignment.CenterHorizontally,
        flingBehavior = snap,
        contentPadding = PaddingValues(vertical = itemHeight * (visibleCount / 2)),
        modifier = modifier.height(itemHeight * visibleCount),
    ) {
        items(count) { i ->
            val distance = abs(i - centerIndex)
            Box(
                modifier = Modifier.fillMaxWidth().height(itemHeight),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label(i),
                    style = when (distance) {
                        0 -> AppTheme.type.h3
                        1 -> AppTheme.type.subtitle
                        else -> AppTheme.type.body
                    },
                    color = when (distance) {
                        0 -> AppTheme.colors.textPrimary
                        1 -> AppTheme.colors.textSecondary
                        else -> AppTheme.colors.textTertiary
                    },
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
fun WheelDurationPicker(
    hours: Int,
    minutes: Int,
    onChange: (hours: Int, minutes: Int) -> Unit,
    hourUnit: String,
    minuteUnit: String,
    modifier: Modifier = Modifier,
    maxHours: Int = 12,
    minuteStep: Int = 5,
) {
    val c = AppTheme.colors
    val itemH = 30.dp
    val visible = 3

    // Three 30dp rows give a 90dp box, and the 30dp band below lines up with the middle row.
    Box(modifier = modifier.fillMaxWidth().height(itemH * visible)) {
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(itemH)
                .background(c.surface, RoundedCornerShape(10.dp)),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // With a step of 5 this gives 0, 5, …, 55, which is 12 rows; the step must be
            // positive, or building the progression throws.
            val minuteValues = (0..59 step minuteStep).toList()
            WheelColumn(
                count = maxHours + 1,
                selectedIndex = hours.coerceIn(0, maxHours),
                onSelect = { h -> onChange(h, minutes) },
                label = { "$it $hourUnit" },
                itemHeight = itemH,
                visibleCount = visible,
                modifier = Modifier.width(110.dp),
            )
            WheelColumn(
                count = minuteValues.size,
                selectedIndex = minuteValues.indexOf(minutes).coerceAtLeast(0),
                onSelect = { m -> onChange(hours, minuteValues[m]) },
                label = { "${minuteValues[it]} $minuteUnit" },
                itemHeight = itemH,
                visibleCount = visible,
                modifier = Modifier.width(110.dp),
            )
        }
    }
}

@Composable
fun WheelDatePicker(
    day: Int,
    month: Int,
    year: Int,
    years: List<Int>,
    onChange: (day: Int, month: Int, year: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Uses the file defaults, 5 rows of 40dp, which makes the box 200dp with a 40dp band at its
    // center.
    Box(modifier = modifier.fillMaxWidth().height(ItemHeight * VisibleCount)) {
        Box(
            Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(ItemHeight)
                .background(colors.surface2, RoundedCornerShape(10.dp)),
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            WheelColumn(
                31,
                (day - 1).coerceIn(0, 30),
                { d -> onChange(d + 1, month, year) },
                label = { (it + 1).toString().padStart(2, '0') },
                modifier = Modifier.width(64.dp),
            )
            WheelColumn(
                12,
                (month - 1).coerceIn(0, 11),
                { m -> onChange(day, m + 1, year) },
                label = { (it + 1).toString().padStart(2, '0') },
                modifier = Modifier.width(64.dp),
            )
            WheelColumn(
                years.size,
                years.indexOf(year).coerceAtLeast(0),
                { y -> onChange(day, month, years[y]) },
                label = { years[it].toString() },
                modifier = Modifier.width(88.dp),
            )
        }
    }
}
