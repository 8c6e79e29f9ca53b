/*
 * Draws the dashboard bar card as a rounded, bordered column. It has a header row with the bar
 * icon and title, the recorded total in large type, and a caption with the pieces count. A
 * highlighted open amount is added only when there is one.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney

/** Dashboard bar card: recorded bar total and pieces sold, and the amount still open on tables. */
@Composable
internal fun DeskBarCatalogCard(barRecorded: Long, barQty: Int, barOpen: Long, m: Modifier) {
    val s = localStrings.current
    val colors = AppTheme.colors
    // One shape feeds both clip and border, so the fill and the outline share the 18 dp corners.
    val shape = RoundedCornerShape(18.dp)
    // Clip precedes background so the fill follows the rounded corners. Padding comes last, so the
    // content sits inside the border.
    Column(
        m.clip(shape).background(colors.surface).border(1.dp, colors.hairline1, shape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.LocalBar, null, tint = colors.accent)
            Text(s.navBar, style = AppTheme.type.cardTitle, color = colors.text)
        }
        Text(formatMoney(barRecorded), style = AppTheme.type.heroNumber, color = colors.text)
        // With barQty 12 this reads "<realised> · 12 <pieces>" in the current language.
        Text("${s.cashRealised} · $barQty ${s.pieces}", style = AppTheme.type.caption, color = colors.text2)
        // The open amount sits on running tables' tabs and is not yet paid.
        if (barOpen > 0) Text("${s.openNow}: ${formatMoney(barOpen)}", style = AppTheme.type.caption, color = colors.approaching)
    }
}
