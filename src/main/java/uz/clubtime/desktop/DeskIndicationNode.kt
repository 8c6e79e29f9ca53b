package uz.clubtime.desktop

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.modifier.ModifierLocalModifierNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import uz.clubtime.presentation.components.ModifierLocalDeskRingRadius
import kotlin.math.min

internal class DeskIndicationNode(
    private val interactionSource: InteractionSource,
    private val focusRing: Color,
    private val overlayBase: Color,
) : Modifier.Node(), DrawModifierNode, ModifierLocalModifierNode {
    private var hovered = false
    private var focused = false
    // Set while pressed; draws a slightly stronger wash than hover.
    private var pressed = false

    override fun onAttach() {
        // The node's coroutine scope is cancelled on detach, which ends this collection.
        coroutineScope.launch {
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is FocusInteraction.Focus -> setFocused(true)
                    is FocusInteraction.Unfocus -> setFocused(false)
                    is HoverInteraction.Enter -> hovered = true
                    is HoverInteraction.Exit -> hovered = false
                    is PressInteraction.Press -> pressed = true
                    is PressInteraction.Release, is PressInteraction.Cancel -> pressed = false
                }
                // These flags are plain fields, not snapshot state, so a redraw has to be
                // requested by hand.
                invalidateDraw()
            }
        }
    }

    // Clear focus on detach so DesktopKeys is told the control lost focus.
    override fun onDetach() {
        if (focused) setFocused(false)
    }

    private fun setFocused(value: Boolean) {
        // Repeated Focus or Unfocus events report to DesktopKeys only once per actual change.
        if (focused == value) return
        focused = value
        DesktopKeys.noteFocus(value)
    }

    override fun ContentDrawScope.draw() {
        drawContent()
        // Pressed wins over hovered, so only one wash is drawn at a time.
        when {
            pressed -> drawRect(color = overlayBase.copy(alpha = 0.12f))
            hovered -> drawRect(color = overlayBase.copy(alpha = 0.06f))
        }
        if (focused) {
            val stroke = 1.6.dp.toPx()
            // Corner radius the focused control declares via ModifierLocalDeskRingRadius.
            val declared = ModifierLocalDeskRingRadius.current
            // Two rings so one always contrasts with the surface: a dark outer ring and
            // a white ring just inside it.
            drawRing(declared, stroke, inset = 1.5.dp.toPx(), color = Color.Black.copy(alpha = 0.8f))
            // Inset by one extra stroke width, so the white ring sits directly inside the dark
            // one.
            drawRing(declared, stroke, inset = 1.5.dp.toPx() + stroke, color = Color.White)
        }
    }

    private fun ContentDrawScope.drawRing(declared: Float, stroke: Float, inset: Float, color: Color) {
        // A negative declared radius means none was declared: use half the smaller side,
        // capped at 16dp and at least 3dp.
        val rad = if (declared >= 0f) (declared - inset).coerceAtLeast(2.dp.toPx())
        else min(size.minDimension / 2f - inset, 16.dp.toPx()).coerceAtLeast(3.dp.toPx())
        // On a 40×24dp control with no declared radius and a 1.5dp inset, the radius is min(12 −
        // 1.5, 16) = 10.5dp.
        drawRoundRect(
            color = color,
            topLeft = Offset(inset, inset),
            size = Size(size.width - inset * 2, size.height - inset * 2),
            cornerRadius = CornerRadius(rad),
            style = Stroke(width = stroke),
        )
    }
}
