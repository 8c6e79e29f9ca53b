/*
 * Draws one tappable settings row: an accent icon in a rounded tile, a title that takes the spare
 * width, an optional value text, and a chevron. The whole row is the click target, and its layout
 * keeps the value and chevron visible however long the title gets.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import uz.clubtime.core.theme.AppTheme

/** Settings row: icon tile, [title], the current value ([subtitle], blank for none) and a chevron. */
@Composable
internal fun NavRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // A minimum height of 56dp lets the row grow with larger text. Clip comes before background
    // and clickable so the fill and ripple share the rounded corners, and padding comes last so
    // the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A 34dp tile with a 19dp icon centred inside it.
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(colors.surface2),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = colors.accent, modifier = Modifier.size(19.dp))
        }
        // With weight 1f and an ellipsis, a long title is shortened and cut instead of pushing the
        // value and chevron off the row.
        Text(title, color = colors.text, style = AppTheme.type.bodyStrong, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // A blank subtitle, whitespace-only included, draws no text at all.
        if (subtitle.isNotBlank()) {
            // The subtitle has no weight, so the Row measures it first and the title gets only the
            // width left over.
            Text(subtitle, color = colors.muted, style = AppTheme.type.caption, maxLines = 1)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = colors.muted)
    }
}
