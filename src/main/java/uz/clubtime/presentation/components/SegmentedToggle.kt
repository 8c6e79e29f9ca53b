package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uz.clubtime.core.theme.AppTheme

/** Pill group where exactly one of [options] is selected; a tap on another one calls [onSelect]. */
@Composable
fun <T> SegmentedToggle(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(colors.surface2).padding(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (option in options) {
            val on = option == selected
            Text(
                label(option),
                color = if (on) colors.onButton else colors.text2,
                style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                maxLines = 1,
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (on) colors.accent else Color.Transparent)
                    .clickable(enabled = !on) { onSelect(option) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
}
