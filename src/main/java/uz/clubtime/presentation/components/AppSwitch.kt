/*
 * Draws a toggle switch whose checked state belongs to the caller: a tap reports the flipped value
 * through onCheckedChange, and the track colour and thumb position animate toward whatever checked
 * value comes back. A clickable outer box with 4 dp padding wraps the track, which slides the
 * thumb sideways by an offset. When disabled, it ignores taps and draws at 40% opacity.
 */
package uz.clubtime.presentation.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import uz.clubtime.core.theme.AppTheme

// ============================================================
//  Switch
//  Pill track (46×28); a circular thumb slides left↔right.
// ============================================================

private val TrackW = 46.dp
private val TrackH = 28.dp
/**
 * With the thumb centred vertically in the 28 dp track, (28 − 22) / 2 = 3 dp is left above and
 * below, matching the 3 dp side inset used for the thumb offset.
 */
private val ThumbSize = 22.dp

@Composable
fun AppSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = AppTheme.colors

    val track by animateColorAsState(
        if (checked) c.accent else c.text2.copy(alpha = 0.3f), label = "switch-track",
    )
    // When checked, the offset is 46 − 22 − 3 = 21 dp, so the thumb ends at 43 dp and keeps a 3 dp
    // gap on the right, mirroring the 3 dp gap on the left when unchecked.
    val thumbX by animateDpAsState(
        if (checked) TrackW - ThumbSize - 3.dp else 3.dp, label = "switch-thumb",
    )

    // Remembered so the same source survives recomposition; with indication set to null, taps show
    // no ripple.
    val interaction = remember { MutableInteractionSource() }

    // 46×28 design + 4 dp padding = 54×36.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(99.dp))
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
            ) { onCheckedChange(!checked) }
            .padding(4.dp)
            .alpha(if (enabled) 1f else 0.4f),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .width(TrackW)
                .height(TrackH)
                .clip(RoundedCornerShape(99.dp))
                .background(track),
            contentAlignment = Alignment.CenterStart,
        ) {
            // CenterStart on the track centres the thumb vertically, so only the horizontal offset
            // moves it.
            Box(
                modifier = Modifier
                    .offset(x = thumbX)
                    .size(ThumbSize)
                    .clip(CircleShape)
                    .background(if (checked) c.onButton else c.text),
            )
        }
    }
}
