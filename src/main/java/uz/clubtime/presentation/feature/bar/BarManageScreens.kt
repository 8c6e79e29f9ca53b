/*
 * Two Compose full screens list bar products and bar categories, and a small add tile serves as
 * the header action on both. Each screen collects one shared BarViewModel state holding products,
 * categories and the search query, and passes vm.events to CollectMessages. Add and edit requests
 * are sent as ProductCrudEvent values to a ProductCrudViewModel. The same instance is then handed
 * to ProductCrudHost, which renders the create and edit flow that those events drive.
 */
package uz.clubtime.presentation.feature.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.theme.Sora
import uz.clubtime.core.util.Formatters
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.FullScreenHeader

/** Products full screen: header with add action, search field and a name-sorted product list. */
@Composable
fun BarProductsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onProductClick: (String) -> Unit = {},
    vm: BarViewModel = koinViewModel(),
    crudVm: ProductCrudViewModel = koinViewModel(),
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    // The state is collected with lifecycle awareness, so any change to products, categories or
    // the query recomposes this screen.
    val state by vm.state.collectAsStateWithLifecycle()
    CollectMessages(vm.events)

    Column(modifier = modifier.fillMaxSize()) {
        // The subtitle counts every loaded product, not the filtered ones; with 12 products and a
        // query matching 3, it still reads 12.
        FullScreenHeader(
            title = s.productsTitle,
            onBack = onBack,
            subtitle = "${state.products.size} ${s.productsWord}",
            trailing = { AddSquare { crudVm.onEvent(ProductCrudEvent.NewProduct()) } },
        )
        // The query is read from and written to the bar state.
        SearchBar(state.query, { vm.onEvent(BarEvent.SetQuery(it)) }, Modifier.padding(horizontal = Dimens.screenHPadding))
        // A blank query keeps all products; otherwise the name must contain the query ignoring
        // case, so "co" matches both "Cola" and "Cocoa". The result is then sorted by lowercased
        // name so "apple" comes before "Banana". This is recomputed on each recomposition.
        val filtered = state.products
            .filter { state.query.isBlank() || it.name.contains(state.query, ignoreCase = true) }
            .sortedBy { it.name.lowercase() }

        LazyColumn(
            contentPadding = PaddingValues(start = Dimens.screenHPadding, top = 10.dp, end = Dimens.screenHPadding, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(Dimens.gapS),
        ) {
            // Keying rows by id keeps each row's identity when filtering or sorting moves it; ids
            // must be unique within the list, because LazyColumn rejects duplicate keys.
            items(filtered, key = { it.id }) { p ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(colors.surface)
                        .border(Dimens.stroke, colors.stroke1, RoundedCornerShape(18.dp))
                        .clickable { onProductClick(p.id) }.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.gapS),
                ) {
                    Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(colors.bg), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Inventory2, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.sub1)
                    }
                    // The weighted column takes all width left over by the icon and price, so a
                    // long name is cut with an ellipsis instead of pushing the price off the row.
                    Column(Modifier.weight(1f)) {
                        Text(p.name, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = Sora, color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The category is looked up by a linear scan for each row; when categoryId
                        // matches no loaded category, the row shows the generic all-categories
                        // label instead.
                        val catName = state.categories.firstOrNull { it.id == p.categoryId }?.name ?: s.budgetCategoryAll
                        Text(catName, fontSize = 10.sp, fontFamily = Sora, color = colors.sub1)
                    }
                    Text(Formatters.som(p.sellPrice), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Sora, color = colors.brand)
                }
            }
        }
    }
    // This host is given the same crudVm that receives NewProduct from the header button, so the
    // two stay in sync.
    ProductCrudHost(crudVm)
}

/** Categories full screen: header with add action and the category list. */
@Composable
fun BarCategoriesScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    vm: BarViewModel = koinViewModel(),
    crudVm: ProductCrudViewModel = koinViewModel(),
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    CollectMessages(vm.events)

    Column(modifier = modifier.fillMaxSize()) {
        FullScreenHeader(
            title = s.categoriesTitle,
            onBack = onBack,
            subtitle = "${state.categories.size} ${s.categoryWord}",
            trailing = { AddSquare { crudVm.onEvent(ProductCrudEvent.ShowCategoryCreate) } },
        )
        LazyColumn(
            contentPadding = PaddingValues(start = Dimens.screenHPadding, top = 10.dp, end = Dimens.screenHPadding, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(Dimens.gapS),
        ) {
            // Categories appear in the order the state holds them, with no search or sorting,
            // unlike the products list.
            items(state.categories, key = { it.id }) { c ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(colors.surface)
                        .border(Dimens.stroke, colors.stroke1, RoundedCornerShape(18.dp))
                        .clickable { crudVm.onEvent(ProductCrudEvent.ShowCategoryEdit(c)) }.padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(c.name, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = Sora, color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // Each row scans all products to count those whose categoryId equals this
                    // category's id; three matching products show "3".
                    Text(state.products.count { it.categoryId == c.id }.toString(), fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Sora, color = colors.brand)
                    // The leading space separates this word from the count, because the two are
                    // adjacent Text nodes with no spacing between them.
                    Text(" ${s.productsWord}", fontSize = 10.sp, fontFamily = Sora, color = colors.sub1)
                }
            }
        }
    }
    // This host renders the category create and edit flow opened by the header tile or a row tap.
    ProductCrudHost(crudVm)
}

/** Rounded 40dp add tile filled with the text color. */
@Composable
fun AddSquare(onClick: () -> Unit) {
    val colors = AppTheme.colors
    // The clip is applied before the background and click handler, so both the fill and the press
    // ripple follow the 13dp rounded corners.
    Box(
        modifier = Modifier.size(40.dp).clip(RoundedCornerShape(13.dp)).background(colors.text).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.onButton) }
}
