/*
 * Modifier node that provides a Float radius through ModifierLocalDeskRingRadius to modifier-local
 * readers below it, and re-provides it only when the value actually changes.
 */
package uz.clubtime.presentation.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.modifier.ModifierLocalMap
import androidx.compose.ui.modifier.ModifierLocalModifierNode
import androidx.compose.ui.modifier.modifierLocalMapOf

internal class DeskRingRadiusNode(
    private var px: Float,
) : Modifier.Node(), ModifierLocalModifierNode {
    /**
     * This map is built once from the constructor px; every later value reaches readers only
     * through provide in update.
     */
    override val providedValues: ModifierLocalMap = modifierLocalMapOf(ModifierLocalDeskRingRadius to px)

    fun update(value: Float) {
        if (px == value) return
        px = value
        provide(ModifierLocalDeskRingRadius, value)
    }
}
