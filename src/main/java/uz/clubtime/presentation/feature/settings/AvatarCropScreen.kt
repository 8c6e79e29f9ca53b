/*
 * Lets the user frame a photo inside a circular ring and exports the framed square as a bitmap. A
 * pointer loop on the canvas turns one-finger drags into offset and two-finger moves into zoom and
 * angle. The canvas redraws from those three states with one translate-rotate-scale chain and
 * records the ring's centre and diameter in geom. The save handler reads geom back and replays the
 * same chain into an offscreen 640-pixel bitmap, so saving does nothing until the canvas has drawn
 * once. The bitmap goes through saveBitmap, and its returned path, or the given path when that
 * returns null, is passed to onSave.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.FullScreenOverlay
import uz.clubtime.presentation.components.deskCompactPage

/**
 * Outer size of the square crop output, in pixels.
 */
private const val CROP_OUT = 640

/**
 * image is the photo shown and cropped. path is handed to onSave unchanged only when saveBitmap
 * returns null. onDismiss serves both the overlay and the header's back action. Gesture state is
 * held with remember, so it survives recomposition but starts fresh each time the screen enters
 * composition.
 */
@Composable
internal fun AvatarCropScreen(
    s:           Strings,
    colors:      AppColorPalette,
    image:       ImageBitmap,
    path:        String,
    onDismiss:   () -> Unit,
    onSave:      (String) -> Unit,
    saveBitmap:  (ImageBitmap) -> String?,
) {
    // Captured during composition because the save click runs outside it, and the offscreen
    // CanvasDrawScope.draw call needs a density and layout direction.
    val density = androidx.compose.ui.platform.LocalDensity.current
    val layoutDirection = androidx.compose.ui.platform.LocalLayoutDirection.current

    // Pan in screen pixels from the ring centre to the image centre. It has no bounds, so the
    // photo can be dragged past the ring, leaving black behind.
    var offset by remember { mutableStateOf(Offset.Zero) }
    // Multiplier over the base scale, kept within 1..3 by the pinch handler and set back to 1 by
    // reset.
    var zoom   by remember { mutableStateOf(1f) }
    // Rotation in degrees, summed without wrapping from both the rotate button and two-finger
    // twists.
    var angle  by remember { mutableStateOf(0f) }

    // Written on every draw pass and read only by the save handler. Until the first draw it holds
    // zeros, so save returns early while the diameter is not positive.
    val geom = remember { FloatArray(3) }  // [centerX, centerY, ringDiameter] in screen px

    FullScreenOverlay(onDismiss = onDismiss) {
        Column(Modifier.align(Alignment.TopCenter).deskCompactPage().background(AppTheme.colors.bg)) {
            FullScreenHeader(title = s.cropTitle, onBack = onDismiss)
            Text(
                s.cropHint,
                style = AppTheme.type.caption,
                color = colors.text2,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.screenHPadding),
            )
            Spacer(Modifier.height(8.dp))

            // Crop surface
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clipToBounds()
                    .pointerInput(Unit) {
                        // Custom pointer loop:
                        // - First finger drags the photo (single-pan).
                        // - Second finger adds pinch-zoom + two-finger rotation.
                        awaitPointerEventScope {
                            // With pointerInput keyed on Unit the loop starts once. It reads and
                            // writes the delegated states directly, so it always sees current
                            // values without restarting.
                            while (true) {
                                val ev = awaitPointerEvent()
                                // Counting pressed pointers on each event lets a gesture switch
                                // modes midway; a second finger landing turns a drag into a pinch
                                // on the next event.
                                val pressed = ev.changes.count { it.pressed }
                                if (pressed == 1) {
                                    // Single-finger pan
                                    val cid = ev.changes.first { it.pressed }
                                    // Only a pointer that actually moved is consumed; a still
                                    // finger leaves the event untouched.
                                    if (cid.positionChange() != Offset.Zero) {
                                        offset += cid.positionChange()
                                        cid.consume()
                                    }
                                } else if (pressed >= 2) {
                                    // Multi-finger gesture — pinch + rotate. Use first two
                                    // pointers' relative geometry.
                                    val live = ev.changes.filter { it.pressed }.take(2)
                                    // Only the first two pressed pointers count, so a third finger
                                    // has no effect on zoom or angle.
                                    val p0 = live[0].position
                                    val p1 = live[1].position
                                    val distNow = (p0 - p1).getDistance()
                                    // previous positions of both pointers
                                    val prev0 = p0 - live[0].positionChange()
                                    val prev1 = p1 - live[1].positionChange()
                                    val distPrev = (prev0 - prev1).getDistance()
                                    // Zoom scales by the ratio of finger spacing. Spacing going
                                    // from 100 to 150 px takes zoom 1.2 to 1.8, and any result
                                    // below 1 or above 3 is clamped. The distPrev check avoids a
                                    // division by zero when both fingers were at the same spot.
                                    if (distPrev > 0f) zoom = (zoom * (distNow / distPrev)).coerceIn(1f, 3f)
                                    // Angle of the p0-to-p1 vector in degrees. For example, (100,
                                    // 0) gives 0 and (100, 100) gives 45, so that twist adds 45 to
                                    // angle.
                                    val angleNow = kotlin.math.atan2(
                                        (p1.y - p0.y).toDouble(),
                                        (p1.x - p0.x).toDouble(),
                                    ).toFloat() * 180f / kotlin.math.PI.toFloat()
                                    val prevVec = prev1 - prev0
                                    val anglePrev = kotlin.math.atan2(
                                        prevVec.y.toDouble(),
                                        prevVec.x.toDouble(),
                                    ).toFloat() * 180f / kotlin.math.PI.toFloat()
                                    val angleDelta = angleNow - anglePrev
                                    angle += angleDelta
                                    // Both tracked pointers are consumed even if only one moved.
                                    live.forEach { it.consume() }
                                }
                            }
                        }
                    },
            ) {
                val w = size.width
                val h = size.height
                val cx = w / 2f
                val cy = h / 2f

                // Crop ring diameter — the smaller axis minus a 40dp margin.
                val d = kotlin.math.min(w, h) - 40.dp.toPx()
                // Published for the save handler, which needs the ring in screen coordinates to
                // map it onto the output square.
                geom[0] = cx
                geom[1] = cy
                geom[2] = d

                // Pre-scale image so a full-bleed cover starts at zoom=1.
                val baseScale = d / kotlin.math.min(image.width, image.height) *
                    zoom

                // The black base shows wherever the photo does not reach, such as corners exposed
                // by rotation or panning.
                drawRect(Color.Black)
                // Photo (rotate + scale + translate around image centre)
                withTransform({
                    // Steps apply innermost first. The image, drawn centred on the origin, is
                    // scaled, then rotated about its own centre, then moved to the canvas centre
                    // plus offset. With d = 600 and a 1200×800 photo, baseScale at zoom 1 is
                    // 600/800 = 0.75. The short side then spans exactly the ring and the long side
                    // spans 900 px.
                    translate(left = cx + offset.x, top = cy + offset.y)
                    rotate(angle, pivot = Offset.Zero)
                    scale(baseScale, baseScale, pivot = Offset.Zero)
                }) {
                    // A dstOffset of minus half the size puts the image centre at the origin, so
                    // rotate and scale pivot on it.
                    drawImage(
                        image,
                        srcSize = IntSize(image.width, image.height),
                        dstOffset = IntOffset(-image.width / 2, -image.height / 2),
                        dstSize = IntSize(image.width, image.height),
                        filterQuality = FilterQuality.High,
                    )
                }

                // Dim everything outside the ring with EvenOdd path
                val mask = Path().apply {
                    // With EvenOdd, the oval inside the rectangle is covered twice and counts as
                    // outside the path. The 62% dim therefore falls only around the ring.
                    fillType = PathFillType.EvenOdd
                    addRect(Rect(0f, 0f, w, h))
                    addOval(Rect(cx - d / 2, cy - d / 2, cx + d / 2, cy + d / 2))
                }
                drawPath(mask, color = Color.Black.copy(alpha = 0.62f))
                // Ring outline
                drawCircle(Color.White.copy(alpha = 0.9f), radius = d / 2, center = Offset(cx, cy),
                    style = Stroke(width = 1.5.dp.toPx()))
            }

            Spacer(Modifier.height(10.dp))

            // Action bar — rotate +90, reset
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Dimens.screenHPadding),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            ) {
                CropTool(Icons.AutoMirrored.Filled.RotateRight, s.rotateWord) {
                    // Adds a quarter turn on top of any twist already applied; it does not snap to
                    // multiples of 90.
                    angle += 90f
                }
                CropTool(Icons.Filled.RestartAlt, s.resetWord) {
                    // Returns all three gesture states to the start: short side filling the ring,
                    // upright and centred.
                    zoom = 1f; angle = 0f; offset = Offset.Zero
                }
            }

            // Render the crop into a square bitmap and persist it.
            PrimaryButton(
                text = s.save,
                onClick = {
                    val d = geom[2]
                    if (d <= 0f) return@PrimaryButton
                    // Render into an offscreen ImageBitmap at CROP_OUT pixels square.
                    val out = ImageBitmap(CROP_OUT, CROP_OUT)
                    val canvas = androidx.compose.ui.graphics.drawscope.CanvasDrawScope()
                    val canvasBridge = androidx.compose.ui.graphics.Canvas(out)
                    canvas.draw(
                        density = density,
                        layoutDirection = layoutDirection,
                        canvas = canvasBridge,
                        size = androidx.compose.ui.geometry.Size(
                            CROP_OUT.toFloat(),
                            CROP_OUT.toFloat(),
                        ),
                    ) {
                        // The black fill matches the preview, so uncovered parts of the ring's
                        // square export as black. The square's corners outside the circle are not
                        // dimmed here, unlike on screen.
                        drawRect(Color.Black)
                        // Same image scale as the on-screen preview.
                        val targetScale = d / kotlin.math.min(image.width, image.height) *
                            zoom
                        // Replay the same transform geometry as the screen-space preview,
                        // but with origin at the crop's top-left.
                        withTransform({
                            // map the ring's bounding square onto the CROP_OUT square
                            scale(CROP_OUT / d, CROP_OUT / d, pivot = Offset.Zero)
                            // This offset reduces to d / 2 + offset, the ring centre in
                            // crop-square coordinates, because the ring's top-left sits at geom
                            // minus d / 2. With d = 600 each ring unit becomes 640 / 600 ≈ 1.067
                            // output pixels, so a 30 px pan on screen shifts the export by 32 px.
                            translate(
                                left = -(geom[0] - d / 2) + geom[0] + offset.x,
                                top = -(geom[1] - d / 2) + geom[1] + offset.y,
                            )
                            // Rotate and scale repeat the preview's order and pivots, so the photo
                            // sits inside the output square as it sat inside the ring.
                            rotate(angle, pivot = Offset.Zero)
                            scale(targetScale, targetScale, pivot = Offset.Zero)
                        }) {
                            drawImage(
                                image,
                                srcSize = IntSize(image.width, image.height),
                                dstOffset = IntOffset(-image.width / 2, -image.height / 2),
                                dstSize = IntSize(image.width, image.height),
                                filterQuality = FilterQuality.High,
                            )
                        }
                    }
                    val saved = saveBitmap(out) ?: path
                    onSave(saved)
                },
            )
        }
    }
}
