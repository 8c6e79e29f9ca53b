/*
 * Draws a rounded surface card whose border is painted after its children, so the stroke lies on
 * top of the content. An infinite transition drives a 0-to-1 pulse that sets the border's alpha
 * and width while approaching is true. When over is true, a faint accent outline is drawn after
 * the border. The tint helper maps a percent to alpha, so 40 gives 0.4.
 */
package uz.clubtime.presentation.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens

/**
 * A rounded surface card with a hairline border.
 *
 *  - [approaching] — the border slowly pulses in the [accent] colour and
 *    grows thicker with the pulse.
 *  - [over] — a faint [accent] outline is drawn over the border.
 */
@Composable
fun StateCard(
    accent: Color,
    modifier: Modifier = Modifier,
    approaching: Boolean = false,
    over: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(Dimens.cardRadius)

    val pulse = rememberInfiniteTransition(label = "approach")
    // With approaching false, the initial and target values are both 0, so the value stays at 0
    // and the border is static. With Reverse, the value runs 0 to 1 over 2,200 ms and then back.
    val approachAlpha by pulse.animateFloat(
        initialValue = 0f,
        targetValue = if (approaching) 1f else 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2_200),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "approachAlpha",
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .drawWithContent {
                // Drawing the content first lets the strokes below paint over the children.
                drawContent()
                val hairline = if (approaching) {
                    // The alpha runs from 0.15 when the pulse is 0 up to 0.15 + 0.35 = 0.50 at its
                    // peak.
                    accent.copy(alpha = 0.15f + 0.35f * approachAlpha)
                } else {
                    colors.hairline1
                }
                // Multiplying by density turns dp into pixels, so the width swings from 1dp to
                // 2dp; at density 3 that is 3px to 6px.
                val strokePx = if (approaching) (1f + approachAlpha) * density else density
                drawRoundRect(
                    color = hairline,
                    cornerRadius = CornerRadius(Dimens.cardRadius.toPx(), Dimens.cardRadius.toPx()),
                    style = Stroke(width = strokePx),
                )
                // The outline is drawn after the main border at 10% accent alpha with a 1dp
                // stroke, so both can show at once.
                if (over) {
                    drawRoundRect(
                        color = accent.copy(alpha = 0.10f),
                        cornerRadius = CornerRadius(Dimens.cardRadius.toPx(), Dimens.cardRadius.toPx()),
                        style = Stroke(width = density),
                    )
                }
            }
            .padding(start = 15.dp, top = 16.dp, end = 15.dp, bottom = 13.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/** This colour at [percent]% opacity. */
fun Color.tint(percent: Int): Color = copy(alpha = percent / 100f)
