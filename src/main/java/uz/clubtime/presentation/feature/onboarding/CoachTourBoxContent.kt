/*
 * Draws one step of a coach tour: a dimmed full-screen canvas with a see-through cutout over the
 * step's registered bounds, an accent outline with an expanding halo, and a card holding the step
 * text, progress dots and Skip, Next or Done buttons. The cutout rect comes from the registry
 * bounds grown by pad, or a zero-size point at screen centre when there are none, and is animated
 * so it slides between steps. The card's position is worked out from the animated hole and the
 * card's measured height, which onSizeChanged writes back into state. Next writes the shared index
 * state, while Skip and Done call onDone.
 */
package uz.clubtime.presentation.feature.onboarding

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateRectAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme

/**
 * The coach-mark overlay: a dimmed full-screen with a transparent spotlight punched over
 * the registered rect ([CoachRegistry.bounds]) — animated between spots — an accent ring + a soft
 * pulsing halo around it, and a tutorial card placed beside the hole with Skip + step dots +
 * Next / Done.
 */
@Composable
internal fun BoxWithConstraintsScope.CoachTourBoxContent(
    step: CoachStep,
    colors: AppColorPalette,
    density: Density,
    registry: CoachRegistry,
    pad: Float,
    steps: List<CoachStep>,
    index: MutableState<Int>,
    strings: Strings,
    onDone: () -> Unit,
) {
    val screenW = constraints.maxWidth.toFloat()
    val screenH = constraints.maxHeight.toFloat()
    val target = step.target
    // A null target and a target with no registered bounds both leave raw null, which centres the
    // card and draws no cutout.
    val raw = if (target != null) registry.bounds[target] else null
    val targetRect = if (raw != null) {
        // Each side grows by pad, so a 100×40 rect with pad 8 becomes 116×56.
        Rect(raw.left - pad, raw.top - pad, raw.right + pad, raw.bottom + pad)
    } else {
        // A zero-size rect at screen centre lets the hole shrink to, or grow from, a point when a
        // step has no anchor.
        Rect(Offset(screenW / 2, screenH / 2), Size.Zero)
    }
    // Any change of targetRect animates over 420 ms instead of jumping.
    val hole by animateRectAsState(targetRect, tween(420, easing = FastOutSlowInEasing))
    val infinite = rememberInfiniteTransition()
    // pulse climbs from 0 to 1 every 1400 ms and then restarts, driving both the halo's growth and
    // its fade.
    val pulse by infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Restart),
    )
    val ring = colors.accent
    Canvas(Modifier.fillMaxSize()) {
        val r = with(density) { 14.dp.toPx() }
        val path = Path().apply {
            // With even-odd filling, the round rect inside the full-screen rect is left unfilled,
            // which makes the transparent hole.
            fillType = PathFillType.EvenOdd
            addRect(Rect(0f, 0f, size.width, size.height))
            // The width guard skips the cutout and rings while the hole is a point or nearly one,
            // for example at the centre placeholder.
            if (hole.width > 1f) addRoundRect(RoundRect(hole, CornerRadius(r)))
        }
        drawPath(path, Color.Black.copy(alpha = 0.66f))
        if (hole.width > 1f) {
            drawRoundRect(
                color = ring, topLeft = hole.topLeft, size = hole.size,
                cornerRadius = CornerRadius(r), style = Stroke(width = 2.5f * density.density),
            )
            // Growth is in pixels. At pulse 0.5 and density 2, grow is 14 px and the halo alpha is
            // (1 − 0.5) × 0.55 = 0.275.
            val grow = pulse * 14f * density.density
            drawRoundRect(
                color = ring.copy(alpha = (1f - pulse) * 0.55f),
                topLeft = Offset(hole.left - grow, hole.top - grow),
                size = Size(hole.width + 2 * grow, hole.height + 2 * grow),
                cornerRadius = CornerRadius(r + grow), style = Stroke(width = 2f * density.density),
            )
        }
    }

    // Place the card to the right of a small hole near the left edge, else above/below it — clamped.
    var cardSize by remember { mutableStateOf(IntSize.Zero) }
    val margin = with(density) { 14.dp.toPx() }
    // The card is 340 dp wide at most, capped so it keeps a margin on both sides. For example, at
    // density 2 on a 600 px screen, min(680, 600 − 56) gives 544.
    val cardW = minOf(with(density) { 340.dp.toPx() }, screenW - 2 * margin)
    val cw = cardW
    // Height is 0 until onSizeChanged first reports, so the first placement treats the card as
    // flat and corrects itself on the next composition.
    val ch = cardSize.height.toFloat()
    val pos = when {
        raw == null -> IntOffset(((screenW - cw) / 2).toInt(), ((screenH - ch) / 2).toInt()) // no anchor — centre
        // Side placement needs all three tests: the card fits right of the hole, the hole is under
        // 30% of the screen width, and the hole starts in the left 30%. On a 1080 px screen that
        // means width and left both below 324.
        hole.right + margin + cw <= screenW && hole.width < screenW * 0.3f && hole.left < screenW * 0.3f ->
            IntOffset((hole.right + margin).toInt(), (hole.center.y - ch / 2).coerceAtMost(screenH - ch - margin).coerceAtLeast(margin).toInt())
        // A hole in the lower half gets the card above it, never above the top margin. Otherwise
        // the card goes below the hole, pulled up if needed so it stays on screen.
        hole.center.y > screenH / 2 ->
            IntOffset((hole.center.x - cw / 2).coerceIn(margin, screenW - cw - margin).toInt(), (hole.top - margin - ch).coerceAtLeast(margin).toInt())
        else ->
            IntOffset((hole.center.x - cw / 2).coerceIn(margin, screenW - cw - margin).toInt(), (hole.bottom + margin).coerceAtMost(screenH - ch - margin).coerceAtLeast(margin).toInt())
    }
    // On the last step the Skip button is hidden and the main button reads Done and calls onDone
    // instead of advancing.
    val last = index.value == steps.lastIndex
    Column(
        Modifier
            .offset { pos }
            .width(with(density) { cardW.toDp() })
            .onSizeChanged { cardSize = it }
            .clip(RoundedCornerShape(20.dp))
            .background(colors.surface)
            .border(1.dp, colors.hairline2, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(step.title, Modifier.weight(1f), color = colors.text, style = AppTheme.type.cardTitle.copy(fontWeight = FontWeight.Bold))
            // The counter is 1-based, so index 0 of 5 steps shows "1 / 5".
            Text("${index.value + 1} / ${steps.size}", color = colors.muted, style = AppTheme.type.microLabel)
        }
        Text(step.body, color = colors.text2, style = AppTheme.type.body)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // The current step's dot is a 16 dp pill. The current and earlier dots use the
                // accent colour and later dots use the hairline colour.
                steps.indices.forEach { i ->
                    Box(Modifier.size(width = if (i == index.value) 16.dp else 6.dp, height = 6.dp).clip(CircleShape)
                        .background(if (i <= index.value) colors.accent else colors.hairline2))
                }
            }
            // Skip ends the tour by calling the same onDone callback as Done.
            if (!last) Text(
                strings.obSkip,
                Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onDone).padding(horizontal = 10.dp, vertical = 8.dp),
                color = colors.text2, style = AppTheme.type.body.copy(fontWeight = FontWeight.SemiBold),
            )
            Box(
                Modifier.clip(RoundedCornerShape(12.dp)).background(colors.text)
                    .clickable { if (last) onDone() else index.value++ }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                Text(if (last) strings.obDone else strings.obNext, color = colors.onButton, style = AppTheme.type.body.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold))
            }
        }
    }
}
