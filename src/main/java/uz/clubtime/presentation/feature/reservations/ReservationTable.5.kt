package uz.clubtime.presentation.feature.reservations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.domain.model.Station
import uz.clubtime.presentation.components.accentColor
import uz.clubtime.presentation.components.getIcon
import uz.clubtime.presentation.components.tint

@Composable
fun StationBadge(
    name: String,
    station: Station?,
    compact: Boolean = false
) {
    val colors = AppTheme.colors
    // A null station falls back to the muted color, so a badge without a station keeps the same
    // shape with neutral coloring.
    val accent = if (station != null) accentColor(station.type, colors) else colors.muted
    val radius = if (compact) 9.dp else 10.dp

    // Clip and border share one rounded shape and radius, so the tinted background stays inside
    // the border's rounded corners.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(radius))
            .background(tint(accent, 13))
            .border(1.dp, tint(accent, 30), RoundedCornerShape(radius))
            .padding(horizontal = if (compact) 7.dp else 10.dp, vertical = if (compact) 4.dp else 7.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no station there is no type to choose an icon from, so only the name is shown.
        if (station != null) {
            Icon(
                imageVector = getIcon(station.type),
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(if (compact) 12.dp else 15.dp)
            )
        }
        // Long names stay on a single line and end in an ellipsis rather than growing the badge
        // taller.
        Text(
            text = name,
            style = AppTheme.type.caption.copy(
                fontSize = if (compact) 11.sp else AppTheme.type.caption.fontSize,
                fontWeight = FontWeight.ExtraBold
            ),
            color = colors.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
