/*
 * Renders one row of a desktop bar product grid: one sell card per product, showing that product's
 * quantity in the shared cart state, plus trailing spacers when the row is short. Cards send their
 * events straight to the view model's onEvent.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import uz.clubtime.core.theme.Dimens
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.Product
import uz.clubtime.presentation.feature.bar.BarState
import uz.clubtime.presentation.feature.bar.BarViewModel

@Composable
internal fun LazyItemScope.DesktopBarRowItem(
    rowItems: List<Product>,
    cols: Int,
    category: BarCategory,
    vm: BarViewModel,
    state: State<BarState>,
) {
    // Min intrinsic height, with fillMaxHeight on each card, makes every card in the row as tall
    // as the tallest one.
    Row(
        Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(Dimens.gapS),
        verticalAlignment = Alignment.Top,
    ) {
        // A product missing from the cart shows 0. With cols 4 and 3 items, one spacer is added; a
        // negative difference adds none.
        rowItems.forEach { p ->
            val count = state.value.cart[p.id] ?: 0
            DeskSellCard(p, category, count, vm::onEvent,
                Modifier.weight(1f).fillMaxHeight())
        }
        // pad empty cells in the last row so cards stay equal width
        repeat(cols - rowItems.size) { Spacer(Modifier.weight(1f)) }
    }
}
