package uz.clubtime.presentation.feature.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.presentation.components.tint

/** One share of the period summary: icon, label, amount, percent of the total and an optional sub line. */
@Composable
fun SplitCard(
    modifier: Modifier,
    icon: ImageVector,
    color: Color,
    label: String,
    amount: Long,
    percent: Int,
    sub: String? = null,
    subColor: Color? = null,
    onClick: (() -> Unit)? = null,
) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier
            .clip(shape)
            .background(c.surface)
            .border(1.dp, c.hairline1, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(28.dp).clip(RoundedCornerShape(9.dp)).background(color.tint(16)), contentAlignment = Alignment.Center) {
                Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(16.dp))
            }
            Text(label, color = c.text2, style = AppTheme.type.caption, maxLines = 1, modifier = Modifier.weight(1f))
            if (percent > 0) Text("$percent%", color = color, style = AppTheme.type.caption.copy(fontWeight = FontWeight.Bold))
        }
        ShrinkToFitText(formatMoney(amount), AppTheme.type.mono.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold), c.text)
        if (sub != null) Text(sub, color = subColor ?: c.muted, style = AppTheme.type.caption, maxLines = 1)
    }
}

/** Label on the left, value on the right, for the price-slice rows of the bar report. */
@Composable
fun SliceInfoRow(label: String, value: String, color: Color) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = AppTheme.colors.muted, style = AppTheme.type.caption, modifier = Modifier.weight(1f), maxLines = 1)
        Text(value, color = color, style = AppTheme.type.mono.copy(fontSize = 13.sp), maxLines = 1)
    }
}

/** Single-line text that shrinks its font until it fits the width it is given. */
@Composable
fun ShrinkToFitText(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier) {
    var scaled by remember(text, style) { mutableStateOf(style) }
    var ready by remember(text, style) { mutableStateOf(false) }
    Text(
        text,
        modifier = modifier.drawWithContent { if (ready) drawContent() },
        color = color,
        style = scaled,
        maxLines = 1,
        softWrap = false,
        onTextLayout = { r ->
            // Each overflow step takes 10% off the font size, down to 8 sp.
            if (r.didOverflowWidth && scaled.fontSize.value > 8f) scaled = scaled.copy(fontSize = scaled.fontSize * 0.9f)
            else ready = true
        },
    )
}
