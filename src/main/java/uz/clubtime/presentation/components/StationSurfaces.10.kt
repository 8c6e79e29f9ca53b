package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.clubtime.core.theme.AppColors

// Labelled, clickable start button with a small drawn mark before the text.
@Composable
fun SurfaceStartButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    large: Boolean = false,
) = Box(
    modifier = modifier
        .clip(RoundedCornerShape(12.dp))
        .background(AppColors.Plate.button)
        .clickable(onClick = onClick)
        .padding(horizontal = if (large) 16.dp else 14.dp, vertical = if (large) 13.dp else 9.dp),
    contentAlignment = Alignment.Center,
) {
    // Content is centred by the parent Box, so Arrangement.Start only orders the mark, gap and
    // label left to right inside the Row.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The mark is an empty Box sized by width and height; drawBehind paints into that fixed
        // area, so its size must stay set or nothing is drawn.
        Box(
            modifier = Modifier
                .drawBehind { startButtonDrawBehind(this) }
                .width(if (large) 18.dp else 14.dp)
                .height(if (large) 18.dp else 14.dp),
        )
        // The large and small sizes change together: mark 18 vs 14 dp, gap 8 vs 7 dp, text 14.5 vs
        // 12 sp.
        Spacer(Modifier.width(if (large) 8.dp else 7.dp))
        Text(label, color = Color.White, fontSize = if (large) 14.5.sp else 12.sp, fontWeight = FontWeight.ExtraBold)
    }
}
