/*
 * Draws one stock row in a lazy list: the product at index i of items goes to DeskStockRow with
 * its category and two callbacks, one opening the product and one sending a delete request to the
 * view model.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.Product
import uz.clubtime.presentation.feature.bar.ProductCrudEvent
import uz.clubtime.presentation.feature.bar.ProductCrudViewModel

/** Renders one stock row of a category's product list. */
class DesktopBarStockScreenItemContent(
    private val items: List<Product>,
    private val category: BarCategory,
    private val list: List<Product>,
    private val onOpenProduct: (Product) -> Unit,
    private val crudVm: ProductCrudViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val product = items[i]
        // The first and last flags compare by equality against the ends of list, not items, so an
        // empty list gives false for both.
        DeskStockRow(
            product,
            category,
            list.firstOrNull() == product,
            list.lastOrNull() == product,
            { onOpenProduct(product) },
            { crudVm.onEvent(ProductCrudEvent.ShowDelete(product)) },
        )
    }
}
