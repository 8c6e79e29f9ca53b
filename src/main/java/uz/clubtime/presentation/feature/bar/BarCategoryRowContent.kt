/*
 * Draws one bar category as a tappable card row in a lazy list, picking the category by index from
 * a fixed list. It shows a tinted icon badge, the category name and a product count read from the
 * shared product CRUD state, followed by a chevron. Tapping the row passes the category to the
 * CRUD view model through an edit action.
 */
package uz.clubtime.presentation.feature.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.presentation.components.accent
import uz.clubtime.presentation.components.iconVector
import uz.clubtime.presentation.components.tint

/**
 * Holds the list, palette, view model, state holder and strings, so each list item only passes its
 * index to invoke.
 */
private class BarCategoryRowContent(
    private val items: List<BarCategory>,
    private val colors: AppColorPalette,
    private val crudVm: ProductCrudViewModel,
    private val stateDelegate: State<ProductCrudState>,
    private val strings: Strings,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        idx: Int,
    ) {
        // idx must be within the list's indices, because an index outside that range throws.
        val c = items[idx]
        val ac = c.accent(colors)
        // Reading the State's value during composition makes the row recompose when the CRUD state
        // changes, so the count stays current.
        val count = stateDelegate.value.countIn(c)
        // The click handler is remembered by view model and category, so recompositions reuse one
        // action object until either key changes.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.surface2)
                    .clickable(onClick = remember(crudVm, c) { BarCategoryEditAction(crudVm, c) })
                    .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge fills with the accent colour passed through tint(16), behind an icon drawn
            // in the full accent colour.
            Box(
                modifier =
                    Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(ac.tint(16)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(c.iconVector, null, modifier = Modifier.size(21.dp), tint = ac)
            }
            // weight(1f) gives the text the width left beside the badge and chevron, and the name
            // is cut to one line.
            Column(modifier = Modifier.weight(1f)) {
                Text(c.name, style = AppTheme.type.bodyStrong, color = colors.text, maxLines = 1)
                Text(
                    text = "$count ${strings.pieces} ${strings.productsWord}",
                    style = AppTheme.type.caption,
                    color = colors.text2,
                )
            }
            Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(20.dp), tint = colors.muted)
        }
    }
}
