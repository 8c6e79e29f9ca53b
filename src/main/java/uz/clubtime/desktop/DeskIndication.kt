package uz.clubtime.desktop

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode

/**
 * Desktop hover, press and focus feedback:
 *
 *  - hover / press → a faint wash of [overlayBase] over the control's own bounds;
 *  - focus → a two-ring outline inside the bounds: a dark outer ring plus a white ring
 *    just inside it, so one of them contrasts with any surface.
 *
 * All visuals are draw-phase only.
 */
class DeskIndication(
    private val focusRing: Color,
    private val overlayBase: Color,
) : IndicationNodeFactory {
    /**
     * Each interaction source gets its own node, holding its own hover, press and focus state.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        DeskIndicationNode(interactionSource, focusRing, overlayBase)

    /**
     * Factories with equal colors compare equal, so Compose can keep existing indication nodes
     * instead of recreating them.
     */
    override fun equals(other: Any?): Boolean =
        other is DeskIndication && other.focusRing == focusRing && other.overlayBase == overlayBase

    override fun hashCode(): Int = 31 * focusRing.hashCode() + overlayBase.hashCode()
}
