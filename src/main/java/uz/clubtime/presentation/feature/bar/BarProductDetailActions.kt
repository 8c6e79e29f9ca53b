/*
 * Draws a bordered, rounded card of five product actions for use as a lazy list item. Each row's
 * click sends the view model one ProductCrudEvent built from the held product: restock, set stock,
 * edit, change category and delete, in that order. The instance holds the palette, strings, view
 * model and product, and invoke renders the card inside a LazyItemScope.
 */
package uz.clubtime.presentation.feature.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.Dimens
import uz.clubtime.domain.model.Product

internal class BarProductDetailActions(
    private val colors: AppColorPalette,
    private val strings: Strings,
    private val viewModel: ProductCrudViewModel,
    private val product: Product,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
        // The border uses the same shape as the clip, so its outline follows the rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Dimens.cardRadius))
                .background(colors.surface)
                .border(1.dp, colors.hairline1, RoundedCornerShape(Dimens.cardRadius))
                .padding(vertical = 4.dp),
        ) {
            // Each handler is remembered with viewModel and product as keys, so the same lambda is
            // reused across recompositions and rebuilt only when either changes; without the keys
            // a new product would keep firing events for the old one.
            val onRestock = remember(viewModel, product) { { viewModel.onEvent(ProductCrudEvent.ShowRestock(product)) } }
            // The label joins importLabel with stockFill in parentheses.
            DetailAction(Icons.Filled.FileDownload, strings.importLabel+" (${strings.stockFill})", false, onRestock)
            val onSetStock = remember(viewModel, product) { { viewModel.onEvent(ProductCrudEvent.ShowSetStock(product)) } }
            DetailAction(Icons.Filled.Tune, strings.setStockTitle, false, onSetStock)
            val onEdit = remember(viewModel, product) { { viewModel.onEvent(ProductCrudEvent.EditProduct(product)) } }
            DetailAction(Icons.Filled.Edit, strings.edit, false, onEdit)
            val onChangeCategory = remember(viewModel, product) { { viewModel.onEvent(ProductCrudEvent.ShowCategoryChange(product)) } }
            DetailAction(Icons.Filled.SwapHoriz, strings.changeCategory, false, onChangeCategory)
            val onDelete = remember(viewModel, product) { { viewModel.onEvent(ProductCrudEvent.ShowDelete(product)) } }
            // Only the delete row passes true as the third argument to DetailAction.
            DetailAction(Icons.Filled.DeleteOutline, strings.delete, true, onDelete)
        }
        }
    }
}
