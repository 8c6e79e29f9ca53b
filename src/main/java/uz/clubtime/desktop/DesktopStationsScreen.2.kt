package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.feature.stations.ViewMode

// View-mode switch for the stations screen: DeskViewToggle lays out the tiles and focus
// segments, and DeskToggleSegment draws one selectable segment with its icon and label.
@Composable
private fun DeskViewToggle(tiles: Boolean, onSelect: (ViewMode) -> Unit) {
    val s = localStrings.current
    val c = AppTheme.colors
    // The outer padding of 3dp makes the 12dp outer corner enclose the 9dp inner segment corners
    // evenly.
    Row(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(c.surface)
            .border(1.dp, c.hairline1, RoundedCornerShape(12.dp))
            .padding(3.dp),
    ) {
        // The parent owns the mode: tapping a segment only calls onSelect, and the highlight
        // follows only when the caller passes a new tiles value, so tapping the already selected
        // segment still fires the callback.
        DeskToggleSegment(icon = Icons.Filled.GridView, label = s.viewTiles, selected = tiles) { onSelect(ViewMode.TILES) }
        // Selection is the negation of tiles, so exactly one of the two segments is highlighted at
        // any time.
        DeskToggleSegment(icon = Icons.Filled.ViewAgenda, label = s.viewFokus, selected = !tiles) { onSelect(ViewMode.FOKUS) }
    }
}

@Composable
private fun DeskToggleSegment(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit) {
    val c = AppTheme.colors
    // Icon and label share one colour so a segment reads as a single unit, selected or not.
    val fg = if (selected) c.text else c.muted
    Row(
        Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) c.surface2 else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label next to it already names the
        // segment for accessibility.
        Icon(icon, contentDescription = null, tint = fg, modifier = Modifier.size(15.dp))
        Text(
            label,
            color = fg,
            style = AppTheme.type.caption.copy(fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold),
        )
    }
}
