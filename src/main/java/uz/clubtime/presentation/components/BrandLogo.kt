/*
 * Draws the app logo as a rounded accent tile holding a timer icon, followed by the wordmark in a
 * row. The gap, the corner radius and the icon size are all derived from logoSize, so one
 * parameter scales the whole mark.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.clubtime.core.theme.AppTheme

/** App logo: an accent tile with a timer mark ([logoSize] dp) and the wordmark ([wordmarkSize] sp). */
@Composable
fun BrandLogo(
    modifier: Modifier = Modifier,
    logoSize: Int = 30,
    wordmarkSize: Int = 17,
) {
    val colors = AppTheme.colors
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy((logoSize / 3).dp),
    ) {
        // Corners are 30% and the icon 62% of the tile; at the default 30 dp that is 9 dp corners
        // around an 18.6 dp icon.
        Box(
            Modifier.size(logoSize.dp).clip(RoundedCornerShape((logoSize * 0.3f).dp)).background(colors.accent),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Timer, contentDescription = null, tint = colors.onButton, modifier = Modifier.size((logoSize * 0.62f).dp))
        }
        // The wordmark takes its size from wordmarkSize in sp, separately from the tile, and stays
        // on one line.
        Text(
            "ClubTime",
            color = colors.text,
            style = AppTheme.type.bodyStrong.copy(fontSize = wordmarkSize.sp, fontWeight = FontWeight.ExtraBold),
            maxLines = 1,
        )
    }
}
