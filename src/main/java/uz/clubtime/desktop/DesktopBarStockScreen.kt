/*
 * Builds the desktop stock table from ProductCrudViewModel state. A chip row picks a DeskStockSort
 * held locally, and the products are sorted with its comparator. The sorted list is then either
 * split into category blocks with headers or shown as one flat block of DeskStockRow items.
 * Categories are resolved by id, and a product with no match falls back to a dash category.
 * Deleting sends ShowDelete to the same view model, whose host is composed at the end.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.Product
import uz.clubtime.presentation.components.FilterChip
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.MonoButton
import uz.clubtime.presentation.feature.bar.ProductCrudEvent
import uz.clubtime.presentation.feature.bar.ProductCrudHost
import uz.clubtime.presentation.feature.bar.ProductCrudViewModel

/** Order of the stock list for [sort]; GROUPED is by name inside each category. */
internal fun deskStockComparator(sort: DeskStockSort): Comparator<Product> = when (sort) {
    // GROUPED shares the name comparator with ALPHA. Its grouping happens later, by splitting the
    // sorted list per category, so each block keeps name order.
    DeskStockSort.GROUPED, DeskStockSort.ALPHA -> NameAscending()
    DeskStockSort.LOW -> ProductStockComparator<Product>()
    DeskStockSort.HIGH -> StockDescending()
    DeskStockSort.COST_DESC -> CostPriceDescending()
    // Cost ascending is the descending comparator reversed, not a separate comparator.
    DeskStockSort.COST_ASC -> CostPriceDescending().reversed()
    DeskStockSort.PRICE_DESC -> SellPriceDescending()
    DeskStockSort.PRICE_ASC -> SellPriceAscending()
    DeskStockSort.VALUE_DESC -> SellValueDescending()
    DeskStockSort.VALUE_ASC -> SellValueAscending()
}

/**
 * Chip captions: ↑ marks the ascending sorts and ↓ the descending ones, so LOW reads as quantity
 * ↑.
 */
private fun deskStockSortLabel(sort: DeskStockSort, s: Strings): String = when (sort) {
    DeskStockSort.GROUPED -> s.categoriesTitle
    DeskStockSort.LOW -> "${s.qtyLabel} ↑"
    DeskStockSort.HIGH -> "${s.qtyLabel} ↓"
    DeskStockSort.ALPHA -> "${s.nameLabel} A–Z"
    DeskStockSort.COST_DESC -> "${s.cost} ↓"
    DeskStockSort.COST_ASC -> "${s.cost} ↑"
    DeskStockSort.PRICE_DESC -> "${s.sellPriceLabel} ↓"
    DeskStockSort.PRICE_ASC -> "${s.sellPriceLabel} ↑"
    DeskStockSort.VALUE_DESC -> "${s.total} ↓"
    DeskStockSort.VALUE_ASC -> "${s.total} ↑"
}

/**
 * Stock table behind the stock PIN: products by category or sorted by stock, cost, price or stock
 * value; [initialSort] is a [DeskStockSort] name ("LOW" from the dashboard). Delete goes through
 * [ProductCrudViewModel] and its confirmation.
 */
@Composable
internal fun DesktopBarStockScreen(
    onBack: () -> Unit,
    initialSort: String?,
    onAllProducts: () -> Unit,
    onAllCategories: () -> Unit,
    onProduct: (String) -> Unit,
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    val crudVm: ProductCrudViewModel = koinViewModel()
    val state by crudVm.state.collectAsStateWithLifecycle()
    // The route string must match an enum name exactly. "LOW" selects LOW, while "low", null or
    // any unknown name falls back to GROUPED. The value is remembered without a key, so a later
    // change of initialSort is ignored while the screen stays composed.
    var sort by remember { mutableStateOf(DeskStockSort.entries.firstOrNull { it.name == initialSort } ?: DeskStockSort.GROUPED) }
    // Sorted again on every recomposition, from the products the view model currently holds.
    val sorted = state.products.sortedWith(deskStockComparator(sort))
    val noCategory = BarCategory("", "—", "")
    // A product whose categoryId matches no loaded category maps to noCategory, so it still lands
    // in a block.
    val categoryOf = { p: Product -> state.categories.firstOrNull { it.id == p.categoryId } ?: noCategory }
    Column(Modifier.fillMaxSize()) {
        FullScreenHeader(
            title = s.modeStock,
            onBack = onBack,
            subtitle = "${state.products.size} ${s.productsWord} · ${formatMoney(state.products.sumOf { it.sellPrice * it.stock })}",
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.gapS)) {
                MonoButton(Icons.Filled.Inventory2, s.productsTitle, onAllProducts)
                MonoButton(Icons.Filled.Category, s.categoriesTitle, onAllCategories)
            }
        }
        FlowRow(Modifier.padding(horizontal = Dimens.screenHPadding), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips follow enum order. Picking one only changes the local sort and redraws the
            // list.
            DeskStockSort.entries.forEach { FilterChip(deskStockSortLabel(it, s), sort == it, { sort = it }) }
        }
        LazyColumn(contentPadding = PaddingValues(Dimens.screenHPadding, 12.dp)) {
            // In GROUPED mode noCategory is appended last, so dash products come after every real
            // category, and empty blocks are dropped. Every other sort gives one block with a null
            // category and no header.
            val blocks = if (sort == DeskStockSort.GROUPED) {
                (state.categories + noCategory).map { c -> c to sorted.filter { categoryOf(it) == c } }.filter { it.second.isNotEmpty() }
            } else listOf(null to sorted)
            blocks.forEach { (c, list) ->
                if (c != null) {
                    item(key = "c_${c.id}") { Text(c.name, style = AppTheme.type.cardTitle, color = colors.text, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp)) }
                    items(list.size, key = { list[it].id }) { i -> DesktopBarStockScreenItemContent(list, c, list, { onProduct(it.id) }, crudVm)(this, i) }
                } else {
                    // Flat rows get isFirst and isLast from their index, so the whole list rounds
                    // as one block; each row is keyed by product id.
                    items(list.size, key = { list[it].id }) { i ->
                        val p = list[i]
                        DeskStockRow(p, categoryOf(p), i == 0, i == list.lastIndex, { onProduct(p.id) }, { crudVm.onEvent(ProductCrudEvent.ShowDelete(p)) })
                    }
                }
            }
        }
    }
    // Composed after the column so its dialogs draw over the table.
    ProductCrudHost(crudVm)
}
