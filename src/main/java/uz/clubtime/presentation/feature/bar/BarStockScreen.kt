/*
 * Shows the stock list: every product with its count, either grouped under category headings or as
 * one list in a chosen order, with header buttons leading to the product and category editors. The
 * chosen sort is local UI state seeded from selectedSortId, and stockSorted produces the ordered
 * list. In the grouped view each category takes its slice of that sorted list, and products whose
 * category matches none come last without a heading. Rows send the product id to onOpenProduct.
 * ProductCrudHost renders the overlays of the same ProductCrudViewModel that supplies the
 * products.
 */
package uz.clubtime.presentation.feature.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.isLowStock
import uz.clubtime.presentation.components.FilterChip
import uz.clubtime.presentation.components.FullScreenHeader

/** Products in the order of [sort]; GROUPED keeps name order (the screen groups by category). */
internal fun stockSorted(products: List<Product>, sort: StockSort): List<Product> = when (sort) {
    // Lowercasing makes the order case-insensitive, so "apple" sorts before "Banana".
    StockSort.GROUPED, StockSort.ALPHA -> products.sortedBy { it.name.lowercase() }
    // sortedBy is stable, so products with equal stock keep their incoming order, not name order.
    StockSort.LOW -> products.sortedBy { it.stock }
    StockSort.HIGH -> products.sortedByDescending { it.stock }
}

/**
 * Stock overview: every product with its stock, grouped by category or sorted by stock or name;
 * [selectedSortId] picks the first sort ("LOW" from the dashboard's low-stock shortcut).
 */
@Composable
fun BarStockScreen(
    onBack: () -> Unit,
    selectedSortId: String?,
    onOpenProducts: () -> Unit,
    onOpenCategories: () -> Unit,
    onOpenProduct: (String) -> Unit,
    vm: ProductCrudViewModel = koinViewModel(),
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    // A null selectedSortId, or one that matches no enum name, falls back to GROUPED. The match is
    // case-sensitive, so "LOW" works and "low" does not. remember has no keys, so a later change
    // to selectedSortId does not reset a sort already chosen here.
    var sort by remember { mutableStateOf(StockSort.entries.firstOrNull { it.name == selectedSortId } ?: StockSort.GROUPED) }
    // The list is sorted again on every recomposition; nothing is cached.
    val sorted = stockSorted(state.products, sort)
    Column(Modifier.fillMaxSize()) {
        // The subtitle counts every product, whatever the sort or grouping.
        FullScreenHeader(title = s.modeStock, onBack = onBack, subtitle = "${state.products.size} ${s.productsWord}") {
            Row {
                IconButton(onOpenProducts) { Icon(Icons.Filled.Inventory2, s.productsTitle, tint = colors.text) }
                IconButton(onOpenCategories) { Icon(Icons.Filled.Category, s.categoriesTitle, tint = colors.text) }
            }
        }
        Row(Modifier.padding(horizontal = Dimens.screenHPadding), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per StockSort entry, in declaration order. Tapping a chip makes it the
            // current sort.
            StockSort.entries.forEach { FilterChip(stockSortLabel(it, s), sort == it, { sort = it }) }
        }
        LazyColumn(contentPadding = PaddingValues(Dimens.screenHPadding, 10.dp), verticalArrangement = Arrangement.spacedBy(Dimens.gapS)) {
            if (sort == StockSort.GROUPED) {
                state.categories.forEach { c ->
                    val list = sorted.filter { it.categoryId == c.id }
                    if (list.isEmpty()) return@forEach
                    item(key = "c_${c.id}") { Text(c.name, style = AppTheme.type.cardTitle, color = colors.text, modifier = Modifier.padding(top = 8.dp)) }
                    stockRows(list, s, onOpenProduct)
                }
                // Products whose categoryId matches none of the loaded categories are listed last
                // without a heading. This call adds nothing when there are none.
                stockRows(sorted.filter { p -> state.categories.none { it.id == p.categoryId } }, s, onOpenProduct)
            } else {
                stockRows(sorted, s, onOpenProduct)
            }
        }
    }
    // The host collects vm.state on its own, so this screen and its overlays read one shared view
    // model.
    ProductCrudHost(vm)
}

/**
 * Chip labels: LOW and HIGH reuse the quantity label with an arrow, and ALPHA uses the name label
 * with A–Z.
 */
internal fun stockSortLabel(sort: StockSort, s: Strings): String = when (sort) {
    StockSort.GROUPED -> s.categoriesTitle
    StockSort.LOW -> "${s.qtyLabel} ↑"
    StockSort.HIGH -> "${s.qtyLabel} ↓"
    StockSort.ALPHA -> "${s.nameLabel} A–Z"
}

private fun LazyListScope.stockRows(list: List<Product>, s: Strings, onOpenProduct: (String) -> Unit) {
    // Rows are keyed by product id, so a row keeps its identity when a sort change moves it.
    items(list, key = { it.id }) { p ->
        val colors = AppTheme.colors
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(colors.surface2)
                .clickable { onOpenProduct(p.id) }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) with maxLines = 1 keeps a long name from pushing the stock count out of
            // the row.
            Text(p.name, style = AppTheme.type.bodyStrong, color = colors.text, maxLines = 1, modifier = Modifier.weight(1f))
            // Low stock (at or under the threshold) is highlighted.
            Text(
                "${p.stock} ${s.pieces}",
                style = AppTheme.type.mono.copy(fontWeight = FontWeight.Bold),
                color = if (p.isLowStock) colors.over else colors.text,
            )
        }
    }
}
