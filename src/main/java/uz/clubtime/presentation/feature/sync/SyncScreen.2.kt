package uz.clubtime.presentation.feature.sync

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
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
import androidx.compose.ui.unit.sp
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.components.tint

// Section row: tinted icon badge, title, and either a "done" mark or the pending count.
@Composable
private fun SectionRow(icon: ImageVector, accent: Color, title: String, pending: Int) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    // Only exactly zero counts as done; any other value, negative included, falls through to the
    // count badge and is shown as a number.
    val done = pending == 0
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 13.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(accent.tint(14)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description because the title next to it already names the
            // section.
            Icon(
                icon,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(19.dp),
            )
        }
        // Weight 1 makes the title take all leftover width, which pushes the done mark or badge to
        // the row's end edge and lets a long title shrink instead of them.
        Text(
            title,
            style = AppTheme.type.bodyStrong,
            color = c.text,
            modifier = Modifier.weight(1f),
        )
        if (done) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This check icon is also left undescribed, since the text beside it states the
                // same status.
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = c.free,
                    modifier = Modifier.size(17.dp),
                )
                Text(
                    s.syncAllDone,
                    style = AppTheme.type.caption,
                    color = c.free,
                )
            }
        } else {
            // A 99 dp corner radius is larger than half this badge's height, so the corners always
            // round into a pill whatever the digit count.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .background(c.approaching.tint(18))
                    .padding(horizontal = 11.dp, vertical = 4.dp),
            ) {
                // The monospaced style keeps every digit the same width, so the badge changes
                // width only when the number of digits changes.
                Text(
                    pending.toString(),
                    style = AppTheme.type.mono.copy(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    color = c.approaching,
                )
            }
        }
    }
}
