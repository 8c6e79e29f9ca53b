/*
 * Small shared widgets for the bar feature: a themed one-line input, a search row built on it, a
 * full-width sheet button, and the product header and action cards. NeoField is the input behind
 * SearchBar and behind the forms in ProductCrudHost. SheetCta is the footer button for those
 * sheets and the starter card. barProductsScreenState reads a Compose State holder and casts its
 * value to BarState. ProductActions calls BarProductDetailActions with its four arguments and
 * invokes the result with its own LazyItemScope receiver.
 */
package uz.clubtime.presentation.feature.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppColorPalette
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.isLowStock
import uz.clubtime.presentation.components.AppKeyboard
import uz.clubtime.presentation.components.deskFocusRing
import uz.clubtime.presentation.components.iconVector
import uz.clubtime.presentation.components.thousandsSpacing
import uz.clubtime.presentation.components.tint

/** The bar state held by a products screen's state delegate. */
internal fun barProductsScreenState(state: State<*>): BarState = state.value as BarState

/** Single-line input with a placeholder; [numeric] fields take money and show thousands spacing. */
@Composable
fun NeoField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    numeric: Boolean = false,
) {
    val colors = AppTheme.colors
    // One shape feeds clip, border and deskFocusRing, so the background, the outline and the focus
    // highlight all follow the same 12 dp corners.
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier.height(44.dp).clip(shape).background(colors.surface)
            .border(1.dp, colors.hairline2, shape).deskFocusRing(shape).padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is drawn only while value is empty, so it disappears on the first typed
        // character. BasicTextField comes after it in the Box and is drawn on top, at the same
        // start-center alignment.
        if (value.isEmpty()) Text(placeholder, style = AppTheme.type.body, color = colors.muted, maxLines = 1)
        // numeric switches three things together: the mono style, the money keyboard and the
        // thousandsSpacing visual transformation. A visual transformation changes only what is
        // displayed, so onValueChange still receives the digits without grouping.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = (if (numeric) AppTheme.type.mono else AppTheme.type.body).copy(color = colors.text),
            keyboardOptions = if (numeric) AppKeyboard.money else AppKeyboard.name,
            visualTransformation = if (numeric) thousandsSpacing() else VisualTransformation.None,
            cursorBrush = SolidColor(colors.text),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Search field with a leading magnifier; every keystroke goes to [onChange]. */
@Composable
fun SearchBar(query: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(Icons.Filled.Search, null, tint = colors.muted, modifier = Modifier.size(20.dp))
        // weight(1f) gives the field all the width left after the 20 dp icon and the 8 dp gap. No
        // placeholder is passed, so an empty search shows nothing.
        NeoField(query, onChange, Modifier.weight(1f))
    }
}

/** Full-width call to action at the foot of a sheet; dimmed and inert when not [enabled]. */
@Composable
fun SheetCta(text: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(14.dp)
    // clickable(enabled = false) ignores taps, so onClick needs no guard of its own when the CTA
    // is disabled. The swap to hairline2 and muted colours is the only visual sign of the disabled
    // state.
    Box(
        modifier = Modifier.fillMaxWidth().height(Dimens.buttonMinHeight).clip(shape)
            .background(if (enabled) colors.text else colors.hairline2)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = AppTheme.type.bodyStrong, color = if (enabled) colors.onButton else colors.muted)
    }
}

/** Product header card: category badge, name, sell and cost price, and stock (low stock in the over colour). */
@Composable
internal fun ProductIdentity(colors: AppColorPalette, accent: Color, category: BarCategory?, product: Product, s: Strings) {
    // The clip and the border use the same Dimens.cardRadius, so the border follows the rounded
    // background exactly.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Dimens.cardRadius)).background(colors.surface)
            .border(1.dp, colors.hairline1, RoundedCornerShape(Dimens.cardRadius)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The 48 dp badge is always drawn. With a null category the tinted square stays empty and
        // no icon is shown.
        Box(Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(accent.tint(16)), contentAlignment = Alignment.Center) {
            category?.let { Icon(it.iconVector, null, Modifier.size(24.dp), tint = accent) }
        }
        // weight(1f) lets the name and price column take the free width, which pushes the stock
        // count to the right edge.
        Column(Modifier.weight(1f)) {
            Text(product.name, style = AppTheme.type.cardTitle, color = colors.text, maxLines = 2)
            // The sell price is shown as body text and the cost below it as a muted caption, both
            // through formatMoney.
            Text("${s.sellPriceLabel}: ${formatMoney(product.sellPrice)}", style = AppTheme.type.body, color = colors.text2)
            Text("${s.cost}: ${formatMoney(product.costPrice)}", style = AppTheme.type.caption, color = colors.muted)
        }
        // The stock colour follows isLowStock, the same rule the rows in BarStockScreen use.
        Text(
            "${product.stock} ${s.pieces}",
            style = AppTheme.type.mono.copy(fontWeight = FontWeight.Bold),
            color = if (product.isLowStock) colors.over else colors.text,
        )
    }
}

/** The product's action card (restock, set stock, edit, change category, delete). */
@Composable
internal fun LazyItemScope.ProductActions(colors: AppColorPalette, s: Strings, vm: ProductCrudViewModel, product: Product) =
    BarProductDetailActions(colors, s, vm, product)(this)
