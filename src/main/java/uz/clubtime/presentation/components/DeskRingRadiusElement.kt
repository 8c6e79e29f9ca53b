/*
 * Compose modifier element that creates a DeskRingRadiusNode holding px and, when a changed
 * element replaces it, pushes px into the existing node.
 */
package uz.clubtime.presentation.components

import androidx.compose.ui.node.ModifierNodeElement

/** Provides [px] to [ModifierLocalDeskRingRadius]. */
internal data class DeskRingRadiusElement(val px: Float) : ModifierNodeElement<DeskRingRadiusNode>() {
    override fun create(): DeskRingRadiusNode = DeskRingRadiusNode(px)

    override fun update(node: DeskRingRadiusNode) {
        node.update(px)
    }
}
