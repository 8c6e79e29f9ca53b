package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.clubtime.core.theme.AppTheme

@Composable
private fun DeskDayChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = AppTheme.colors
    // A 99.dp corner radius exceeds half the chip's height, so the corners clamp into a full pill
    // shape at any label length.
    val shape = RoundedCornerShape(99.dp)
    // Clip comes before background and clickable so the fill and the press ripple both stay inside
    // the rounded shape; padding comes last so the whole padded area is clickable.
    Row(
        Modifier.clip(shape)
            .background(if (selected) c.text else c.surface2)
            .border(1.dp, if (selected) c.text else c.hairline1, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            label,
            color = if (selected) c.onButton else c.text2,
            style = AppTheme.type.caption.copy(
                fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            ),
        )
    }
}

@Composable
private fun DeskManualPayCard(
    modifier: Modifier,
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(c.surface2)
            .border(
                if (selected) 1.5.dp else 1.dp,
                if (selected) c.text else c.hairline1,
                shape,
            )
            .clickable(onClick = onClick)
            .padding(vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            icon,
            null,
            modifier = Modifier.size(20.dp),
            tint = if (selected) c.text else c.text2,
        )
        Text(
            label,
            color = if (selected) c.free else c.text2,
            style = AppTheme.type.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
        )
    }
}
