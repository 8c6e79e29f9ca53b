/*
 * Draws one station group's dashboard card in the same rounded, bordered layout as the bar card,
 * tinted by the group's station type. A header with the type icon and group prefix sits above a
 * busy/free caption. Below come the recorded amount in large type and, when open sessions exist,
 * the amount they would bill now.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import uz.clubtime.domain.model.StationType
import uz.clubtime.presentation.components.accentColor
import uz.clubtime.presentation.components.icon

/**
 * Dashboard card of one station group: busy and free stations, the amount recorded today and the
 * amount the open sessions would bill now.
 */
@Composable
internal fun DeskCatalogCard(type: StationType, prefix: String, band: Int, free: Int, real: Long, expected: Long, m: Modifier) {
    val s = localStrings.current
    val colors = AppTheme.colors
    // The type's accent tints both the icon and the expected-amount line.
    val ac = type.accentColor(colors)
    val shape = RoundedCornerShape(18.dp)
    Column(
        m.clip(shape).background(colors.surface).border(1.dp, colors.hairline1, shape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(type.icon, null, tint = ac)
            // maxLines 1 truncates a long prefix instead of growing the header.
            Text(prefix, style = AppTheme.type.cardTitle, color = colors.text, maxLines = 1)
        }
        // With band 3 and free 2 this reads "<busy> 3 · <free> 2".
        Text("${s.busy} $band · ${s.freeCount} $free", style = AppTheme.type.caption, color = colors.text2)
        Text(formatMoney(real), style = AppTheme.type.heroNumber, color = colors.text)
        Text("${s.cashRealised}", style = AppTheme.type.caption, color = colors.text2)
        // Hidden at zero, so a group with no open session shows only what was recorded.
        if (expected > 0) Text("${s.cashExpected}: ${formatMoney(expected)}", style = AppTheme.type.caption, color = ac)
    }
}
