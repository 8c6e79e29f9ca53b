/*
 * Assembles the desktop point of sale from BarViewModel state. The search field and product grid
 * on the left send events back into the view model, and the cart pane on the right renders the
 * same state. A separate ProductCrudViewModel serves the starter card and the product dialogs. A
 * local flag opens the rental catalog sheet, set from either the header button or a deep link.
 * Dialogs are composed after the layout so they draw over it.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.MonoButton
import uz.clubtime.presentation.feature.bar.BarBlockDialogs
import uz.clubtime.presentation.feature.bar.BarCartContent
import uz.clubtime.presentation.feature.bar.BarEvent
import uz.clubtime.presentation.feature.bar.BarStarterCard
import uz.clubtime.presentation.feature.bar.BarViewModel
import uz.clubtime.presentation.feature.bar.ProductCrudHost
import uz.clubtime.presentation.feature.bar.ProductCrudViewModel
import uz.clubtime.presentation.feature.bar.RentalDeepLinkEffect
import uz.clubtime.presentation.feature.bar.SearchBar
import uz.clubtime.presentation.feature.rentals.RentalCatalogSheet

/**
 * Bar tab root on the desktop (point of sale): a category-grouped grid of [DeskSellCard]s on the
 * left (2..6 columns by width) and the cart with checkout on the right.
 */
@Composable
internal fun DesktopBarScreen(onStock: () -> Unit, onDashboard: () -> Unit, onSettings: () -> Unit) {
    val s = localStrings.current
    val colors = AppTheme.colors
    val vm: BarViewModel = koinViewModel()
    val crudVm: ProductCrudViewModel = koinViewModel()
    // The State holder is kept as well as its value. The grid rows receive the holder itself,
    // while this function reads the snapshot stored in state.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state = stateHolder.value
    CollectMessages(vm.events)
    // Held only in this composition. The rental button and RentalDeepLinkEffect set it, and
    // dismissing the sheet clears it.
    var rentalsOpen by remember { mutableStateOf(false) }
    RentalDeepLinkEffect { rentalsOpen = true }

    Row(Modifier.fillMaxSize().padding(Dimens.screenHPadding), horizontalArrangement = Arrangement.spacedBy(Dimens.gapL)) {
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(Dimens.gapM)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.gapS)) {
                Text(s.navBar, style = AppTheme.type.screenTitle, color = colors.text)
                SearchBar(state.query, { vm.onEvent(BarEvent.SetQuery(it)) }, Modifier.weight(1f))
                MonoButton(Icons.Filled.SportsEsports, s.rentalTitle, { rentalsOpen = true })
                MonoButton(Icons.Filled.Inventory2, s.modeStock, onStock)
            }
            // The starter card is shown above the grid when the bar state is empty; the grid is
            // still composed below it.
            if (state.isEmpty()) BarStarterCard(crudVm)
            BoxWithConstraints(Modifier.weight(1f)) {
                // One column per 200dp, then clamped to 2..6. For example, 900dp gives 4.5,
                // truncated to 4; 300dp gives 1, raised to 2; 1400dp gives 7, lowered to 6.
                val cols = (maxWidth / 200.dp).toInt().coerceIn(2, 6)
                // Products whose category is missing are shown under a dash.
                val groups = state.categories.map { it to state.productsIn(it) } +
                    (BarCategory("", "—", "") to state.orphanProducts.filter { state.query.isBlank() || it.name.contains(state.query, ignoreCase = true) })
                // Groups with no products are dropped, so no header appears without rows under it.
                // Item keys pair the category id with the row index.
                LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(Dimens.gapS)) {
                    groups.filter { it.second.isNotEmpty() }.forEach { (c, list) ->
                        item(key = "c_${c.id}") { Text(c.name, style = AppTheme.type.cardTitle, color = colors.text, modifier = Modifier.padding(top = 8.dp)) }
                        // Products are cut into rows of cols items; 7 products with 3 columns give
                        // rows of 3, 3 and 1.
                        list.chunked(cols).forEachIndexed { i, row ->
                            item(key = "r_${c.id}_$i") { DesktopBarRowItem(row, cols, c, vm, stateHolder) }
                        }
                    }
                }
            }
        }
        // The cart pane has a fixed 360dp width and scrolls on its own, while the grid takes the
        // remaining width.
        Column(
            Modifier.width(360.dp).fillMaxHeight().background(colors.surface).padding(16.dp).verticalScroll(rememberScrollState()),
        ) {
            BarCartContent(state, vm::onEvent, Modifier.fillMaxWidth())
        }
    }
    // Shift and subscription links in these dialogs jump to the dashboard and settings through the
    // callbacks given to this screen.
    BarBlockDialogs(state, vm::onEvent, onOpenShift = onDashboard, onOpenSubscription = onSettings)
    if (rentalsOpen) RentalCatalogSheet(onDismiss = { rentalsOpen = false })
    ProductCrudHost(crudVm)
}
