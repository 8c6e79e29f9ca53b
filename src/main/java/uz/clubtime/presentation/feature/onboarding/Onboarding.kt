/*
 * Runs an onboarding overlay over the whole app: an intro screen, then a spotlight tour of the
 * bottom-nav tabs. Tabs tagged with coachTarget write their root-space bounds into a shared
 * CoachRegistry, which OnboardingHost supplies through LocalCoachRegistry. The host draws the app
 * content first, then adds the intro or the tour depending on the controller's phase. CoachTour
 * keeps only the steps whose tab has recorded bounds, cuts an animated hole in a scrim around the
 * current tab, and places a tooltip card above or below it. A tab can only register if it sits
 * inside the host, and it has bounds only after it has been laid out.
 */
package uz.clubtime.presentation.feature.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.navigation.BottomTab

/* ---------- coach targets (tab bar) ----------- */

val LocalCoachRegistry = staticCompositionLocalOf<CoachRegistry?> { null }

/**
 * Marks a bottom-nav tab as a coach-mark target. Inert when no [OnboardingHost]
 * is present (registry is null), so it's safe to apply unconditionally.
 */
@Composable
fun Modifier.coachTarget(id: String): Modifier {
    // With no registry provided, the modifier comes back unchanged and no position callback is
    // attached.
    val registry = LocalCoachRegistry.current ?: return this
    // The callback is remembered per registry and id, so each recomposition passes the same
    // lambda; every layout pass overwrites this id's entry with fresh root bounds.
    val onPositioned = remember<(LayoutCoordinates) -> Unit>(registry, id) {
        { c -> registry.bounds[id] = c.boundsInRoot() }
    }
    return this.onGloballyPositioned(onPositioned)
}

/**
 * Builds keys like "tab:STATIONS" from the enum name; tourSteps uses this same function, so step
 * targets match the registered keys.
 */
fun tabTarget(tab: BottomTab): String = "tab:${tab.name}"

/* ---------- host ----------- */

/**
 * Wraps the whole app and overlays the feature intro and the spotlight tour
 * according to the controller's current phase.
 */
@Composable
fun OnboardingHost(content: @Composable () -> Unit) {
    val controller: OnboardingController = koinInject()
    val registry = remember { CoachRegistry() }
    val phase by controller.phase.collectAsState()

    // Key Unit: runs once per host mount.
    LaunchedEffect(Unit) { controller.onSignedIn() }

    // Every coachTarget inside content writes to this one registry instance, which is the same one
    // CoachTour reads.
    CompositionLocalProvider(LocalCoachRegistry provides registry) {
        Box(Modifier.fillMaxSize()) {
            // The app itself renders first so its layout is measured; the overlay
            // draws on top and the coach marks read the registered bounds.
            content()

            // The intro fades in over 250 ms and out over 200 ms, and is shown only in the INTRO
            // phase.
            AnimatedVisibility(
                visible = phase == OnboardingController.Phase.INTRO,
                enter = fadeIn(tween(250)),
                exit = fadeOut(tween(200)),
            ) {
                OnboardingIntroContent(controller = controller)
            }

            // The tour is mounted only in the TOUR phase; skip, done and the empty-step branch all
            // end it through controller.finish().
            if (phase == OnboardingController.Phase.TOUR) {
                CoachTour(registry = registry, onDone = { controller.finish() })
            }
        }
    }
}

/* ---------- spotlight tour ----------- */

private fun tourSteps(s: uz.clubtime.core.i18n.Strings): List<CoachStep> = listOf(
    CoachStep(tabTarget(BottomTab.STATIONS), s.navStations, s.tourTables),
    CoachStep(tabTarget(BottomTab.BAR), s.navBar, s.tourBar),
    CoachStep(tabTarget(BottomTab.DASHBOARD), s.navDashboard, s.tourHome),
    CoachStep(tabTarget(BottomTab.REPORTS), s.navReports, s.tourReports),
    CoachStep(tabTarget(BottomTab.SETTINGS), s.navSettings, s.tourSettings),
    // Final card — a centered summary, no spotlighted target.
    CoachStep(null, s.tourDoneTitle, s.tourDoneBody),
)

/**
 * Steps through the filtered list with a local index, drawing the scrim and spotlight first and
 * the tooltip card on top.
 */
@Composable
private fun CoachTour(
    registry: CoachRegistry,
    onDone: () -> Unit,
) {
    val s = LocalStrings.current
    val c = AppTheme.colors

    // Keep only steps whose target is actually registered.
    // A snapshot of the registered keys serves as the remember key.
    val available = registry.bounds.keys.toSet()
    // The list is rebuilt when the strings or the set of registered keys change; with only
    // STATIONS and BAR registered it holds 3 steps, two tabs plus the final card.
    val steps = remember(s, available) {
        tourSteps(s).filter { it.target == null || registry.bounds.containsKey(it.target) }
    }

    // The index is not reset when steps change, so if the list shrinks below index + 1, step
    // becomes null and the tour ends through the branch below.
    var index by remember { mutableStateOf(0) }
    val step = steps.getOrNull(index)

    // If somehow nothing is registered (no bottom bar mounted), bail out safely.
    if (step == null) {
        // The filter always keeps the final card, so steps is never empty; this branch runs only
        // when index is past the end, and it calls onDone once.
        LaunchedEffect(Unit) { onDone() }
        return
    }

    val density = LocalDensity.current
    // The highlight extends 6 dp beyond the tab's bounds on each side.
    val padPx = with(density) { 6.dp.toPx() }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            // Block taps from leaking through the dim to the app during the tour.
            .pointerInput(Unit) { },
    ) {
        // Constraints are in pixels, the same units as the registered bounds and the Canvas.
        val screenW = constraints.maxWidth.toFloat()
        val screenH = constraints.maxHeight.toFloat()

        // The spotlight rect we're highlighting (animated between targets).
        val target = step.target?.let { registry.bounds[it] }
        // This is null on the final card, or when the target's bounds are missing.
        val spotRect = target?.let { b ->
            Rect(
                left = b.left - padPx,
                top = b.top - padPx,
                right = b.right + padPx,
                bottom = b.bottom + padPx,
            )
        }
        // Each edge animates over 300 ms; with no target all four go to the screen centre, so
        // going back from the final card grows the spotlight out of the middle.
        val animLeft by animateFloatAsState(spotRect?.left ?: screenW / 2, tween(300), label = "l")
        val animTop by animateFloatAsState(spotRect?.top ?: screenH / 2, tween(300), label = "t")
        val animRight by animateFloatAsState(spotRect?.right ?: screenW / 2, tween(300), label = "r")
        val animBottom by animateFloatAsState(spotRect?.bottom ?: screenH / 2, tween(300), label = "b")
        // cur is the animated rect used for drawing; spotRect is the end value and decides card
        // placement and whether a hole is drawn.
        val cur = Rect(animLeft, animTop, animRight, animBottom)

        // 1) Dim layer with the spotlight hole punched out.
        Canvas(Modifier.fillMaxSize()) {
            // The final card gets a plain scrim with no hole.
            if (spotRect == null) {
                drawRect(c.overlayScrim)
            } else {
                // The path holds both the full screen rect and the rounded spotlight rect; the
                // even-odd fill leaves the spotlight rect clear.
                val path = Path().apply {
                    fillType = PathFillType.EvenOdd
                    addRect(Rect(0f, 0f, screenW, screenH))
                    addRoundRect(
                        RoundRect(
                            rect = cur,
                            cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx()),
                        )
                    )
                }
                // The 2 dp accent outline is drawn after the scrim so it traces the edge of the
                // hole.
                drawPath(path, c.overlayScrim, style = androidx.compose.ui.graphics.drawscope.Fill)
                drawRoundRect(
                    color = c.accent,
                    topLeft = Offset(cur.left, cur.top),
                    size = Size(cur.width, cur.height),
                    cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx()),
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        }

        // 2) Tooltip card, positioned near the target (or centered for the final card).
        val cardWidth = with(density) { (screenW - 40.dp.toPx()).coerceAtLeast(0f) }
        // The card goes below only if 120 dp fits under the padded target; at density 2, with
        // screenH 1600 and bottom 1590, 1590 + 12 + 240 > 1600, so the card goes above.
        val below = with(density) { spotRect == null || spotRect.bottom + padPx + 120.dp.toPx() < screenH }
        val cardTop: Dp = with(density) {
            // The final card is centred as if 200 dp tall, kept at least 20 dp from the top; at
            // density 2 with screenH 1600, (1600 − 400) / 2 = 600 px, which is 300 dp.
            if (spotRect == null) ((screenH - 200.dp.toPx()) / 2f).coerceAtLeast(20.dp.toPx()).toDp()
            else if (below) (spotRect.bottom + padPx + 12.dp.toPx()).toDp()
            else (spotRect.top - padPx - 190.dp.toPx()).coerceAtLeast(20.dp.toPx()).toDp()
        }

        // A 20 dp left offset and a width of screen minus 40 dp give equal 20 dp side margins.
        Box(
            Modifier
                .offset(x = 20.dp, y = cardTop)
                .width(with(density) { cardWidth.toDp() })
                .clip(RoundedCornerShape(18.dp))
                .background(c.surface)
                .padding(18.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Shows a 1-based counter, e.g. "2 / 6" when index is 1.
                    Text(
                        "${index + 1} / ${steps.size}",
                        color = c.textTertiary,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.weight(1f))
                    // Skip ends the tour at once from any step.
                    CTTextButton(s.tourSkip, onDone)
                }
                Text(step.title, color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                Text(step.body, color = c.textSecondary, fontSize = 13.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(4.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.weight(1f))
                    if (index > 0) {
                        // Back appears only after the first step, so index never drops below 0
                        // from here.
                        CTTextButton(s.tourBack) { index-- }
                        Spacer(Modifier.width(8.dp))
                    }
                    // On the last step the label reads done and the click calls onDone instead of
                    // moving past the end.
                    CTPrimaryButton(
                        label = if (index == steps.size - 1) s.tourDone else s.tourNext,
                        onClick = {
                            if (index >= steps.size - 1) onDone() else index++
                        },
                    )
                }
            }
        }
    }
}

/**
 * The clip comes before clickable so the ripple keeps the rounded shape; the padding after
 * clickable counts toward the touch area.
 */
@Composable
private fun CTTextButton(label: String, onClick: () -> Unit) {
    val c = AppTheme.colors
    Text(
        label,
        color = c.textSecondary,
        fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 4.dp),
    )
}

/**
 * Clipping first rounds both the accent background and the ripple to 10 dp; the inner padding is
 * part of the clickable area.
 */
@Composable
private fun CTPrimaryButton(label: String, onClick: () -> Unit) {
    val c = AppTheme.colors
    Box(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(c.accent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(label, color = c.onButton, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}
