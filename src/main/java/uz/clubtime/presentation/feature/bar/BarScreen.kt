/*
 * Builds the bar tab's counter-sale screen: a header with search, rental and stock buttons, a lazy
 * list of products under their category headings followed by state.orphanProducts, and a cart bar
 * that opens the cart sheet. BarViewModel owns the sale state and receives every user action as a
 * BarEvent. ProductCrudViewModel backs only the starter card and the overlays drawn by
 * ProductCrudHost. Whether the rental catalog is open is kept in local UI state. Either its icon
 * or the DeepLinkBus flag can open it, and the flag reaches the screen through
 * RentalDeepLinkEffect.
 */
package uz.clubtime.presentation.feature.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.notify.DeepLinkBus
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.Product
import uz.clubtime.presentation.components.AppBottomSheet
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.feature.rentals.RentalCatalogSheet

/**
 * Bar tab root (counter sale): products by category, a tap adds one to the cart; the cart bar
 * opens the cart sheet with checkout. Also opens the stock screen and the rental catalog.
 */
@Composable
fun BarScreen(
    onOpenStock: () -> Unit,
    onOpenDashboard: () -> Unit,
    onOpenSettings: () -> Unit,
    vm: BarViewModel = koinViewModel(),
    crudVm: ProductCrudViewModel = koinViewModel(),
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    // Both the holder and its current value are kept. The value drives this layout, and the holder
    // itself is handed to each BarProductsItem.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state = stateHolder.value
    CollectMessages(vm.events)
    // Rental sheet visibility lives only in composition, not in BarState, so it resets whenever
    // this screen leaves composition.
    var rentalsOpen by remember { mutableStateOf(false) }
    RentalDeepLinkEffect { rentalsOpen = true }
    // Remembered per view model, so the add callback keeps one identity across recompositions
    // instead of being rebuilt on every state change.
    val onAdd = remember(vm) { { p: Product -> vm.onEvent(BarEvent.AddToCart(p)) } }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = Dimens.screenHPadding, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(s.navBar, style = AppTheme.type.screenTitle, color = colors.text, modifier = Modifier.weight(1f))
            IconButton({ vm.onEvent(BarEvent.ToggleSearch) }) { Icon(Icons.Filled.Search, null, tint = colors.text) }
            IconButton({ rentalsOpen = true }) { Icon(Icons.Filled.SportsEsports, s.rentalTitle, tint = colors.text) }
            IconButton(onOpenStock) { Icon(Icons.Filled.Inventory2, s.modeStock, tint = colors.text) }
        }
        // BarState.isEmpty() decides whether the starter card shows. The card sits above the
        // search field and the list rather than replacing them.
        if (state.isEmpty()) BarStarterCard(crudVm, Modifier.padding(Dimens.screenHPadding))
        if (state.searchOpen) {
            // Every keystroke sends SetQuery and the view model stores it unchanged. Closing
            // search through ToggleSearch clears it.
            SearchBar(state.query, { vm.onEvent(BarEvent.SetQuery(it)) }, Modifier.padding(horizontal = Dimens.screenHPadding))
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(Dimens.screenHPadding, 10.dp),
            verticalArrangement = Arrangement.spacedBy(Dimens.gapS),
        ) {
            // A category heading is emitted only when productsIn returns at least one product, so
            // empty categories produce no heading.
            state.categories.forEach { c ->
                val list = state.productsIn(c)
                if (list.isEmpty()) return@forEach
                // Keys must be unique across the whole LazyColumn. The "c_" prefix keeps heading
                // keys apart from the product rows, which are keyed by product id.
                item(key = "c_${c.id}") { Text(c.name, style = AppTheme.type.cardTitle, color = colors.text, modifier = Modifier.padding(top = 8.dp)) }
                items(list.size, key = { list[it].id }, itemContent = BarProductsItem(list, colors, onAdd, stateHolder, s))
            }
            // Orphans are filtered here by a case-insensitive substring match on the name, and a
            // blank query keeps all of them. For example, the query "co" keeps "Cola" and
            // "Coffee".
            val orphans = state.orphanProducts.filter { state.query.isBlank() || it.name.contains(state.query, ignoreCase = true) }
            // These rows get no key, so Compose tracks them by position.
            items(orphans.size, itemContent = BarProductsItem(orphans, colors, onAdd, stateHolder, s))
        }
        // The cart bar shows only when cartCount is above zero. Tapping it sends ShowCart.
        if (state.cartCount > 0) {
            Box(
                Modifier.fillMaxWidth().padding(Dimens.screenHPadding).clip(RoundedCornerShape(16.dp)).background(colors.text)
                    .clickable { vm.onEvent(BarEvent.ShowCart) }.padding(16.dp),
            ) {
                // For example, 3 items totalling 45000 show the count 3, the pieces word, a dot,
                // and formatMoney(45000).
                Text("${state.cartCount} ${s.pieces} · ${formatMoney(state.cartTotal)}", style = AppTheme.type.bodyStrong, color = colors.onButton)
            }
        }
    }
    // The sheet follows state.showCart. BarViewModel clears that flag itself when the cart becomes
    // empty or a sale succeeds, and that closes the sheet without a HideCart event.
    if (state.showCart) {
        AppBottomSheet(title = s.navBar, onDismiss = { vm.onEvent(BarEvent.HideCart) }) {
            BarCartContent(state, vm::onEvent)
        }
    }
    // BarBlockDialogs gets the state, the event sink and two navigation callbacks: onOpenDashboard
    // for the shift block and onOpenSettings for the subscription block.
    BarBlockDialogs(state, vm::onEvent, onOpenShift = onOpenDashboard, onOpenSubscription = onOpenSettings)
    // Dismissing the rental sheet only resets the local flag. The deep-link flag was already
    // consumed when it opened the sheet.
    if (rentalsOpen) RentalCatalogSheet(onDismiss = { rentalsOpen = false })
    // ProductCrudHost draws crudVm's dialogs and sheets, including the starter menu this screen's
    // starter card asks for.
    ProductCrudHost(crudVm)
}

/** Shown while the bar has no products: offers the starter menu. */
@Composable
internal fun BarStarterCard(crudVm: ProductCrudViewModel, modifier: Modifier = Modifier) {
    val s = localStrings.current
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(s.starterHint, style = AppTheme.type.body, color = AppTheme.colors.text2)
        // Always enabled. The tap only sends ShowStarter, and ProductCrudHost shows
        // StarterMenuSheet while the crud state's starterOpen is true.
        SheetCta(s.starterTitle, true) { crudVm.onEvent(ProductCrudEvent.ShowStarter) }
    }
}

/** Runs [open] whenever the rental-catalog deep link fires, and consumes it. */
@Composable
internal fun RentalDeepLinkEffect(open: () -> Unit) {
    val bus = koinInject<DeepLinkBus>()
    // collectAsState without an initial value reads a StateFlow, so requested starts at the bus's
    // current value.
    val requested by bus.openRentalCatalog.collectAsState()
    // Keyed on the flag value, so the effect reruns only when that value changes. consume() is
    // called right after open(), and a later request needs a new true value to run the effect
    // again.
    LaunchedEffect(requested) {
        if (requested) {
            open()
            bus.consume()
        }
    }
}
