/*
 * Picks a two-color gradient for a session plate from its state and VIP flag, turns that pair into
 * a linear brush, and supplies small composables used on plates: a pill label, a segmented
 * progress line, a free-place dot and an icon button. plateColors returns null for states that
 * draw no plate, so callers check it before calling plateBrush. The composables share no state;
 * each reads its colors and text styles from AppColors and AppTheme.
 */
package uz.clubtime.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.clubtime.core.theme.AppColors
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.domain.model.SessionState

/**
 * APPROACHING takes the VIP pair whatever isVip is, and only RUNNING looks at the flag; every
 * state not listed falls to the else branch and yields null.
 */
fun plateColors(state: SessionState, isVip: Boolean): Pair<Color, Color>? = when (state) {
    SessionState.OVER -> AppColors.Plate.overStart to AppColors.Plate.overEnd
    SessionState.APPROACHING -> AppColors.Plate.vipStart to AppColors.Plate.vipEnd
    SessionState.PAUSED -> AppColors.Plate.pausedStart to AppColors.Plate.pausedEnd
    SessionState.RUNNING -> if (isVip) {
        AppColors.Plate.vipStart to AppColors.Plate.vipEnd
    } else {
        AppColors.Plate.activeStart to AppColors.Plate.activeEnd
    }
    else -> null // остальные состояния плашку не рисуют
}

/**
 * With no start or end offsets given, the gradient runs diagonally across whatever area the brush
 * fills.
 */
fun plateBrush(colors: Pair<Color, Color>) =
    Brush.linearGradient(listOf(colors.first, colors.second))

@Composable
fun PlateChip(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    mono: Boolean = false,      // моноширинный шрифт, крупнее отступы
    small: Boolean = false,     // мелкий жирный текст
) {
    // Clipping comes before background so the fill takes the pill shape, and padding comes after
    // it so the spacing sits inside the colored area.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(99.dp))
            .background(AppColors.Plate.chip)
            .padding(
                horizontal = when {
                    mono -> 11.dp
                    else -> 8.dp
                },
                vertical = when {
                    mono -> 5.dp
                    else -> 3.dp
                },
            ),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(12.dp), AppColors.Plate.onPlate)
        }
        // When both mono and small are true, mono wins because `when` takes the first matching
        // branch.
        val style = when {
            mono -> AppTheme.type.mono.copy(fontSize = 12.sp)
            small -> AppTheme.type.caption.copy(fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp)
            else -> AppTheme.type.microLabel.copy(letterSpacing = 0.5.sp)
        }
        Text(text, color = AppColors.Plate.onPlate, maxLines = 1, style = style)
    }
}

/**
 * Линия прогресса: прошедшее время — прогресс-цветом, за ним доля [barFraction] —
 * другим цветом, остаток — фоном трека. [barFraction] обрезается так, чтобы
 * сумма долей не превышала 1.
 */
@Composable
fun PlateProgress(timeFraction: Float, modifier: Modifier = Modifier, barFraction: Float = 0f, height: Int = 6) {
    // Both fractions are clamped before use, e.g. timeFraction 0.7 with barFraction 0.5 gives t =
    // 0.7, b = 0.3 and rest = 0, so the bar never overruns the track.
    val t = timeFraction.coerceIn(0f, 1f)
    val b = barFraction.coerceIn(0f, 1f - t)
    val rest = 1f - t - b
    Row(
        modifier
            .fillMaxWidth()
            .height(height.dp)
            .clip(CircleShape)
            .background(AppColors.Plate.track),
    ) {
        // Compose rejects a non-positive weight, so each segment is added only when its share is
        // above zero. The empty rest box keeps the first two segments at their true proportion of
        // the full width; without it they would stretch to fill the row.
        if (t > 0f) Box(Modifier.weight(t).fillMaxHeight().background(AppColors.Plate.progress))
        if (b > 0f) Box(Modifier.weight(b).fillMaxHeight().background(AppColors.Plate.progressBar))
        if (rest > 0f) Box(Modifier.weight(rest).fillMaxHeight())
    }
}

/** Индикатор свободного места: точка с кольцом-подсветкой. */
@Composable
fun FreeDot(modifier: Modifier = Modifier) {
    val c = AppTheme.colors
    // The 17dp glow box with a centered 9dp dot leaves a 4dp ring of freeGlow on each side.
    Box(
        modifier.size(17.dp).clip(CircleShape).background(c.freeGlow),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(9.dp).clip(CircleShape).background(c.free))
    }
}

/** Горизонтальная кнопка с иконкой и подписью; при [busy] показывает индикатор загрузки и не нажимается. */
@Composable
fun MonoButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    minHeight: Int = 42,
    bg: Color? = null,
    fg: Color? = null,
    radius: Int = 13,
    fontSize: Int = 12,
    busy: Boolean = false,
) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(radius.dp)

    // The height is fixed at minHeight. Clip comes before background and clickable so the fill and
    // the press area follow the rounded shape, and padding comes last so the whole button stays
    // tappable.
    Row(
        modifier = modifier
            .height(minHeight.dp)
            .clip(shape)
            .deskRingRadius(radius.dp)
            .background(bg ?: c.text)
            .clickable(enabled = !busy, onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While busy, an 18dp spinner in the foreground color takes the place of both icon and
        // label, and clicks are disabled above.
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp), color = fg ?: c.onButton, strokeWidth = 2.dp)
        } else {
            Icon(icon, null, Modifier.size(18.dp), fg ?: c.onButton)
            Text(label, color = fg ?: c.onButton, maxLines = 1,
                style = AppTheme.type.caption.copy(fontSize = fontSize.sp, fontWeight = FontWeight.ExtraBold))
        }
    }
}
