/*
 * Turns pan, pinch and rotate gestures into updates of three caller-owned states that the caller
 * reads back; with panZoomLock off, panning and zooming apply together in the same gesture.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AvatarCropGestureHandler(
    private val zoom: MutableState<Float>,
    private val angle: MutableState<Float>,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures(panZoomLock = false) { _, pan, gesturesZoom, gesturesRotate ->
            val currentZoom = zoom.value
            // Zoom compounds on each event and is clamped to 1..8, so 6 × 1.5 = 9 is stored as 8.
            zoom.value = (currentZoom * gesturesZoom).coerceIn(1f, 8f)
            angle.value = angle.value + gesturesRotate
            offset.value = offset.value + pan
        }
    }
}
