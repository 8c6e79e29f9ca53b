/*
 * Small building blocks for the desktop report screens: a selectable range chip, a bar receipt
 * card, a load-more button, a weighted table cell and an HH:mm formatter. They take only values
 * and callbacks. Selection state, paging counts and receipt data stay with the caller.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatClock
import uz.clubtime.core.util.formatMoney
import uz.clubtime.presentation.feature.expenses.expensePayLabel
import uz.clubtime.presentation.feature.reports.BarReceipt

/** Report range chip (today, week, month, all, custom). */
@Composable
internal fun DeskRangeChip(label: String, selected: Boolean, onClick: () -> Unit, icon: ImageVector? = null) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(10.dp)
    // Selected chips are filled and outlined in the accent colour, and unselected ones use the
    // surface with a hairline border. clickable precedes padding, so the whole padded chip is the
    // tap area.
    Row(
        Modifier.clip(shape).background(if (selected) c.accent else c.surface)
            .border(1.dp, if (selected) c.accent else c.hairline1, shape)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Icon and text share one colour, so both switch together on selection.
        val fg = if (selected) c.onButton else c.text2
        if (icon != null) Icon(icon, contentDescription = null, tint = fg, modifier = Modifier.size(15.dp))
        Text(label, color = fg, style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold), maxLines = 1)
    }
}

/** One bar receipt in the reports grid: time, station or counter, pay method, lines and total. */
@Composable
internal fun DeskReceiptCard(r: BarReceipt, tz: TimeZone, strings: Strings, modifier: Modifier) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier.clip(shape).background(c.surface).border(1.dp, c.hairline1, shape).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted title takes the leftover width. A receipt without a station name is
            // labelled with the bar title.
            Text(hm(r.ts, tz) + " · " + (r.stationName ?: strings.navBar), color = c.text, style = AppTheme.type.bodyStrong, modifier = Modifier.weight(1f), maxLines = 1)
            // With no pay method, the label is left out.
            r.payMethod?.let { Text(expensePayLabel(it, strings), color = c.text2, style = AppTheme.type.caption) }
        }
        // Each line shows name × qty on the left and its amount on the right; two of "Tea" reads
        // "Tea × 2".
        r.lines.forEach { l ->
            Row {
                Text("${l.name} × ${l.qty}", color = c.text2, style = AppTheme.type.caption, modifier = Modifier.weight(1f), maxLines = 1)
                Text(formatMoney(l.amount), color = c.text2, style = AppTheme.type.caption)
            }
        }
        // The total is right-aligned across the card's full width.
        Text(formatMoney(r.total), color = c.free, style = AppTheme.type.mono.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.End)
    }
}

/** "Load more" under a list; [step] is how many rows one press adds. */
@Composable
internal fun DeskLoadMoreButton(step: Int, onClick: () -> Unit) {
    val c = AppTheme.colors
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        // With step 50 the button reads "+50". Clip and background precede clickable, so the
        // rounded, padded pill is the tap target.
        Text(
            "+$step", color = c.text, style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
            modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(c.surface2).clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 9.dp),
        )
    }
}

/** Weighted table cell of the desktop tables. */
@Composable
internal fun RowScope.RTd(text: String, weight: Float, color: Color, singleLine: Boolean = true, alignEnd: Boolean = false, bold: Boolean = false) {
    // Weight shares the row width with sibling cells; singleLine false lifts the line limit.
    Text(
        text,
        modifier = Modifier.weight(weight),
        color = color,
        style = AppTheme.type.body.copy(fontSize = 13.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal),
        maxLines = if (singleLine) 1 else Int.MAX_VALUE,
        textAlign = if (alignEnd) TextAlign.End else TextAlign.Start,
    )
}

/** HH:mm of [at] in [tz]. */
internal fun hm(at: Instant, tz: TimeZone): String = formatClock(at.toLocalDateTime(tz).time)
