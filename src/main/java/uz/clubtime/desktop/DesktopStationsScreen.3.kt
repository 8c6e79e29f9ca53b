package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.domain.model.StationType
import uz.clubtime.presentation.components.accentColor
import uz.clubtime.presentation.components.getIcon
import uz.clubtime.presentation.components.tint

// Draws one clickable station-group header with its icon, title, counts and expand indicator.
@Composable
private fun DeskGroupHeader(
    type: StationType, prefix: String, band: Int, free: Int,
    expanded: Boolean, onToggle: () -> Unit
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val accent = accentColor(type, c)
    // The clip comes before clickable so the click ripple stays inside the rounded shape. The
    // padding comes after clickable, so the inset area still responds to clicks.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onToggle).padding(horizontal = 2.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(tint(accent, 16)), Alignment.Center
        ) {
            // A null content description leaves the icon without an accessibility label; the title
            // text next to it carries the meaning.
            Icon(getIcon(type), null, Modifier.size(19.dp), tint = accent)
        }
        Column(Modifier.weight(1f)) {
            // maxLines = 1 keeps a long prefix from growing the header's height.
            Text(prefix, color = c.text, maxLines = 1, style = AppTheme.type.bodyStrong.copy(fontSize = 15.sp, fontWeight = FontWeight.ExtraBold))
            // When band is 0 the busy part is dropped and only the free count shows. With band = 3
            // and free = 5 the line reads "3 busy · 5 free", using the localized labels.
            val sub = if (band > 0) "${band} ${s.busy} · ${free} ${s.freeCount}" else "${free} ${s.freeCount}"
            Text(sub, color = c.text2, style = AppTheme.type.caption.copy(fontSize = 11.sp))
        }
        // This only reflects the expanded flag. The header never flips it itself; the caller must
        // update expanded in onToggle.
        Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, Modifier.size(20.dp), tint = c.muted)
    }
}
