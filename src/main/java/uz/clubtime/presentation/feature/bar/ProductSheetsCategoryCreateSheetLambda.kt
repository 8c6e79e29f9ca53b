/*
 * Builds the icon picker for the category form as FlowRow content that draws one tile per catalog
 * entry and writes the tapped key into the shared state. The caller owns iconState and reads the
 * chosen key back from it, while the picker only reads and sets it.
 */
package uz.clubtime.presentation.feature.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.presentation.components.categoryAccent
import uz.clubtime.presentation.components.CategoryIconCatalog
import uz.clubtime.presentation.components.tint

/** Ikon tanlash — kategoriya ikonlari katalogi. */
internal fun categoryIconPicker(
    colors: AppColorPalette,
    iconState: MutableState<String>,
): @Composable FlowRowScope.() -> Unit {
    // Delegated property: reads and writes go straight to iconState, so a tap updates the caller's
    // state and recomposes the grid.
    var icon by iconState
    return {
        for ((key, vector) in CategoryIconCatalog) {
            // Tiles whose key equals icon are highlighted; if icon matches no catalog key, no tile
            // is.
            val selected = key == icon
            val ac = categoryAccent(key, colors)
            // focusProperties keeps tiles out of focus traversal, so only a tap changes the
            // selection.
            Box(
                Modifier.size(46.dp).clip(RoundedCornerShape(13.dp))
                    .background(if (selected) ac.tint(18) else colors.surface2)
                    .border(if (selected) 1.5.dp else 1.dp,
                        if (selected) ac else colors.hairline2, RoundedCornerShape(13.dp))
                    .focusProperties { canFocus = false }
                    .clickable { icon = key },
                contentAlignment = Alignment.Center,
            ) {
                Icon(vector, key, Modifier.size(22.dp),
                    tint = if (selected) ac else colors.text2)
            }
        }
    }
}
