/*
 * Shows content as layers over the screen: FullScreenOverlay fills the screen and slides in from
 * below, and SheetScreen slides up a sheet with rounded top corners over a dimmed backdrop. Both
 * clear focus on first composition. When LocalFullScreenOverlayCount provides a state, each one
 * adds one to it while in composition, so the provider can count the open layers. SheetScreen
 * drives its backdrop and offset from one progress value, and it calls onDismiss only after the
 * closing animation ends at 0.
 */
package uz.clubtime.presentation.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import uz.clubtime.core.theme.AppTheme

/** Необязательный счётчик открытых полноэкранных слоёв; оверлеи увеличивают его,
 *  пока находятся в композиции. */
val LocalFullScreenOverlayCount = compositionLocalOf<MutableState<Int>?> { null }

/** Полноэкранный оверлей — аналог [SheetScreen], только снизу подъезжает
 *  весь экран, а не лист. */
@Composable
fun FullScreenOverlay(
    onDismiss: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    AppBackHandler(true, onDismiss)
    // Снимаем фокус при открытии оверлея.
    val focusManager = LocalFocusManager.current
    LaunchedEffect(Unit) { focusManager.clearFocus(true) }
    val overlayCount = LocalFullScreenOverlayCount.current
    // Keyed on the counter state, so if the provider swaps it, the old one is decremented and the
    // new one incremented, which keeps both balanced; with two layers open the value is 2, and
    // disposing one leaves 1.
    DisposableEffect(overlayCount) {
        overlayCount?.let { it.value += 1 }
        onDispose { overlayCount?.let { it.value -= 1 } }
    }
    // Появление: затухание и сдвиг снизу на 1/14 высоты.
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    // The state starts false with target true, so the enter animation runs on the first
    // composition. With ExitTransition.None the overlay vanishes at once when it leaves
    // composition. At a height of 1400 px, it/14 starts the slide 100 px low.
    AnimatedVisibility(
        visibleState = visibleState,
        enter = fadeIn(animationSpec = tween(200)) +
            slideInVertically(
                initialOffsetY = { it / 14 },
                animationSpec = tween(280, easing = FastOutSlowInEasing),
            ),
        exit = ExitTransition.None,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.bg)
                .tapScrim()
                .deskFocusSurface(true, true),
            content = content,
        )
    }
}

/** Нижний лист: выезжает снизу на всю ширину с отступом сверху, по центру —
 *  хэндл-планка, под листом — затемнение фона, зависящее от прогресса. */
@Composable
fun SheetScreen(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
) {
    // Starting false and flipping in a LaunchedEffect gives animateFloatAsState a change from 0 to
    // 1 to animate; starting true would show the sheet at full progress with no slide.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }

    // Дисмисс — ТОЛЬКО когда progress финиширует в 0, чтобы анимация закрытия доиграла.
    val progress by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(if (shown) 300 else 220, easing = FastOutSlowInEasing),
        label = "sheet",
        finishedListener = { if (it == 0f) onDismiss() },
    )
    // Remembered so one lambda serves back, scrim tap and content; it only lowers shown, and the
    // finishedListener calls onDismiss once progress reaches 0, so a second call changes nothing.
    val close = remember { { shown = false } }
    AppBackHandler(true, close)

    // Снимаем фокус при открытии листа.
    val focusManager = LocalFocusManager.current
    LaunchedEffect(Unit) { focusManager.clearFocus(true) }
    val overlayCount = LocalFullScreenOverlayCount.current
    DisposableEffect(overlayCount) {
        overlayCount?.let { it.value += 1 }
        onDispose { overlayCount?.let { it.value -= 1 } }
    }
    // The backdrop alpha follows progress: at 0.5 it is 0.45 × 0.5 = 0.225, and it fades as the
    // sheet closes.
    Box(Modifier.fillMaxSize()) {
        // Затемнение под листом, по progress; тап по нему закрывает лист.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f * progress))
                .tapScrim(close),
        )
        // The translate comes after the top padding and before clip and background, so the rounded
        // shape moves with the sheet; at progress 0 it sits one full height below its padded
        // place.
        Column(
            Modifier
                .fillMaxSize()
                .padding(top = 10.dp)
                .androidxGraphicsTranslate(progress)
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(AppTheme.colors.bg)
                .tapScrim()
                .deskFocusSurface(true, true)
                .imePadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 38 × 4 dp handle bar is centred by the column's horizontal alignment.
            Box(
                Modifier
                    .padding(top = 8.dp, bottom = 2.dp)
                    .size(38.dp, 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(AppTheme.colors.hairline2),
            )
            // Content receives close, so its own close action runs the same animated exit as back
            // and a scrim tap.
            content(close)
        }
    }
}

/** Сдвигает слой вниз на (1 - progress) его высоты. */
private fun Modifier.androidxGraphicsTranslate(progress: Float): Modifier =
    graphicsLayer { translationY = (1f - progress) * size.height }
