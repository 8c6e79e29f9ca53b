package uz.clubtime.presentation.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.random.Random
import uz.clubtime.core.theme.AppTheme

private const val LIFE_NANOS = 2_400_000_000L // how long one ring lives
private const val SPAWN_MIN_MS = 260L         // random interval between new rings
private const val SPAWN_MAX_MS = 780L

/**
 * Faint, irregular rain ripples over the backdrop.
 *
 * - Each ring appears at a random position, then expands and fades.
 * - Rings spawn at random intervals, a few at a time.
 * - Each ring carries a delayed inner echo and a short-lived impact dot.
 *
 * Spawning and pruning happen in one LaunchedEffect frame loop; the draw
 * pass only derives each ring's size and alpha from its age.
 */
@Composable
fun RainRipples(
    modifier: Modifier = Modifier,
    color: Color = AppTheme.colors.text,
) {
    val drops = remember { mutableStateListOf<Drop>() }
    // Frame time is state so each frame invalidates the Canvas and ages every ring, even when no
    // ring is added or removed.
    val frameTime = remember { mutableLongStateOf(0L) }

    LaunchedEffect(Unit) {
        // Seeded → identical spawn sequence on every launch.
        val rnd = Random(0)
        // Zero makes the first frame spawn a ring immediately, since frame times are never below
        // it.
        var nextSpawnAt = 0L
        while (true) {
            withFrameNanos { t ->
                frameTime.longValue = t
                if (t >= nextSpawnAt) {
                    drops += Drop(
                        x = rnd.nextFloat(),
                        y = rnd.nextFloat(),
                        born = t,
                        maxRadiusDp = 36f + rnd.nextFloat() * 58f,
                    )
                    // Next gap is 260 ms plus a random 0 to 519 ms, converted to nanos; nextLong's
                    // bound is exclusive, so SPAWN_MAX_MS itself is never reached.
                    nextSpawnAt = t + (SPAWN_MIN_MS + rnd.nextLong(SPAWN_MAX_MS - SPAWN_MIN_MS)) * 1_000_000L
                }
                // Pruning in the same frame as spawning keeps the list bounded to roughly
                // LIFE_NANOS divided by the spawn gap, about three to nine rings.
                drops.removeAll { t - it.born > LIFE_NANOS }
            }
        }
    }

    Canvas(modifier) {
        drops.forEach { d ->
            val p = ((frameTime.longValue - d.born).toFloat() / LIFE_NANOS).coerceIn(0f, 1f)
            // Ease-out example: at p = 0.5 the radius is already 75% of max.
            val e = 1f - (1f - p) * (1f - p) // ease-out
            val center = Offset(d.x * size.width, d.y * size.height)
            val maxR = d.maxRadiusDp.dp.toPx()

            // Outer ring — the raindrop's splash wavefront.
            drawCircle(
                color = color.copy(alpha = 0.16f * (1f - p)),
                radius = maxR * e,
                center = center,
                style = Stroke(width = (0.4f + 1.6f * (1f - p)).dp.toPx()),
            )
            // Inner echo — starts as the outer ring passes ~18%, so the
            // drop reads as a splash rather than one blob.
            if (p > 0.18f) {
                // Remaps 0.18..1 onto 0..1, so the echo finishes fading exactly when the outer
                // ring dies.
                val q = ((p - 0.18f) / 0.82f).coerceIn(0f, 1f)
                val eq = 1f - (1f - q) * (1f - q)
                drawCircle(
                    color = color.copy(alpha = 0.10f * (1f - q)),
                    radius = maxR * 0.62f * eq,
                    center = center,
                    style = Stroke(width = 1.dp.toPx()),
                )
            }
            // The impact point itself, fading the instant after landing.
            if (p < 0.12f) {
                // Dot alpha falls linearly from full at landing to zero at p = 0.12.
                val dot = 1f - p / 0.12f
                drawCircle(
                    color = color.copy(alpha = 0.22f * dot),
                    radius = 2.dp.toPx(),
                    center = center,
                )
            }
        }
    }
}
