package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uz.clubtime.core.theme.AppTheme

/** App-styled selectable chip; a selected chip fills with [activeColor] (the accent by default). */
@Composable
fun FilterChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    activeColor: Color? = null,
) {
    val colors = AppTheme.colors
    val active = activeColor ?: colors.accent
    val shape = RoundedCornerShape(12.dp)
    Text(
        text,
        color = if (selected) colors.onButton else colors.text2,
        style = AppTheme.type.caption.copy(fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold),
        maxLines = 1,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) active else colors.surface2)
            .border(1.dp, if (selected) active else colors.hairline1, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}
