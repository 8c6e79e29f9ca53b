/*
 * Shows the detail page for one bar product, looked up by id in the ProductCrudViewModel state
 * each time it recomposes. Its category, when found, supplies the accent colour and the header
 * subtitle. The page is a header above a lazy list with an identity item and an actions item. Once
 * the product is missing from a loaded list, the screen calls onBack. DetailAction is the tappable
 * row used for actions, with an optional danger style.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.accent
import uz.clubtime.presentation.components.tint

@Composable
fun BarProductDetailScreen(
    productId: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    vm: ProductCrudViewModel = koinViewModel(),
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    CollectMessages(vm.events)

    // This is null both while products are still loading and after the product has been removed,
    // so the effect below must tell the two apart.
    val product = state.products.firstOrNull { it.id == productId }

    // Product missing from an already loaded list → leave the screen.
    var hadProduct by remember { mutableStateOf(false) }
    // Keyed on the product, so it runs again whenever the lookup result changes. For example, a
    // product is shown and hadProduct becomes true, then it is deleted and the lookup returns
    // null, so onBack fires. If the list is already non-empty on the first frame but has no such
    // id, it leaves at once.
    LaunchedEffect(product) {
        if (product != null) hadProduct = true
        else if (hadProduct || state.products.isNotEmpty()) onBack()
    }
    // Until the product list loads, the product is null and nothing is drawn. The effect above
    // only leaves once the list is non-empty or the product was shown before, so a cold start
    // does not back out before data arrives.
    if (product == null) return

    // An unmatched or absent categoryId gives null, so the accent falls back to colors.accent and
    // the subtitle shows a dash.
    val category = state.categories.firstOrNull { it.id == product.categoryId }
    val ac = category?.let { it.accent(colors) } ?: colors.accent

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FullScreenHeader(
            title = product.name,
            onBack = onBack,
            subtitle = category?.name ?: "—",
        )

        LazyColumn(
            contentPadding = PaddingValues(
                start = Dimens.screenHPadding,
                end = Dimens.screenHPadding,
                bottom = 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(Dimens.gapS),
        ) {
            // Fixed item keys keep each item's identity stable across recompositions of the list.
            item("identity") { ProductIdentity(colors, ac, category, product, s) }

            item("actions") { ProductActions(colors, s, vm, product) }
        }
    }

    // Composed after the Column and given the same view model, so whatever it shows works from the
    // same state as the page.
    ProductCrudHost(vm)
}

/**
 * A full-width clickable row made of an icon tile, a label and a trailing chevron. When danger is
 * true, the tile background, icon tint and label colour all switch to variants of colors.over.
 */
@Composable
internal fun DetailAction(
    icon: ImageVector,
    label: String,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(11.dp))
                .background(if (danger) colors.over.tint(12) else colors.surface2),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, modifier = Modifier.size(20.dp), tint = if (danger) colors.over else colors.text2)
        }
        // weight(1f) gives the label all remaining width, which pushes the chevron to the row's
        // end edge.
        Text(label, style = AppTheme.type.body, color = if (danger) colors.over else colors.text,
            modifier = Modifier.weight(1f))
        Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(20.dp), tint = colors.muted)
    }
}
