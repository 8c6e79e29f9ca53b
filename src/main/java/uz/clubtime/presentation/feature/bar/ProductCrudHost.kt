/*
 * Renders every overlay of the product editor from one ProductCrudState. Each nullable field or
 * flag in that state opens its own sheet or dialog, and every user action goes back as a
 * ProductCrudEvent. The host makes no decisions of its own, and if the state sets several fields
 * their overlays are composed together. The private sheets keep draft input in remembered local
 * state and hand finished values to the view model only on save. Edits therefore last only while a
 * sheet stays composed.
 */
package uz.clubtime.presentation.feature.bar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.parseMoney
import uz.clubtime.core.util.toMoneyInput
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.Product
import uz.clubtime.presentation.components.AppBottomSheet
import uz.clubtime.presentation.components.AppDialog
import uz.clubtime.presentation.components.CategoryIconCatalog
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.ConfirmDialog
import uz.clubtime.presentation.components.DialogAction
import uz.clubtime.presentation.components.DialogActionStyle
import uz.clubtime.presentation.components.FilterChip

/** Every dialog and sheet that [ProductCrudState] drives, plus the view model's messages. */
@Composable
fun ProductCrudHost(vm: ProductCrudViewModel) {
    val s = localStrings.current
    val state by vm.state.collectAsStateWithLifecycle()
    CollectMessages(vm.events)
    // A bound function reference, so each callback below just wraps one event.
    val on = vm::onEvent

    // The form shows while state.form is non-null. It serves both adding, when form.product is
    // null, and editing.
    state.form?.let { form ->
        // Keyed on openSeq, so "add another" starts from empty fields.
        androidx.compose.runtime.key(form.openSeq) { ProductFormSheet(form, state.categories, vm) }
    }
    // Restock opens with an empty field, while set stock below is prefilled with the current
    // count. Both submit the whole number typed, so entering 12 sends Restock(id, 12).
    state.restockFor?.let { p ->
        QtySheet("${s.importLabel} · ${p.name}", "", { on(ProductCrudEvent.Restock(p.id, it)) }) { on(ProductCrudEvent.DismissRestock) }
    }
    state.setStockFor?.let { p ->
        QtySheet("${s.setStockTitle} · ${p.name}", p.stock.toString(), { on(ProductCrudEvent.SetStock(p.id, it)) }) { on(ProductCrudEvent.DismissSetStock) }
    }
    // The warning shows both prices in money-input form, sell price first and cost second. For
    // example, a sell price of 5000 under a cost of 6000 reads "... 5000 < ... 6000".
    state.lowPriceFor?.let { p ->
        ConfirmDialog(
            title = p.name,
            body = "${s.sellPriceLabel} ${p.sellPrice.toMoneyInput()} < ${s.cost} ${p.costPrice.toMoneyInput()}",
            confirmLabel = s.confirm,
            onConfirm = { on(ProductCrudEvent.ConfirmLowPrice) },
            onDismiss = { on(ProductCrudEvent.DismissLowPrice) },
        )
    }
    // Each action only sends the event that opens its own overlay. Whether this action sheet
    // closes is left to the view model.
    state.actionFor?.let { p ->
        AppBottomSheet(title = p.name, onDismiss = { on(ProductCrudEvent.HideActions) }) {
            Column {
                DetailAction(Icons.Filled.FileDownload, s.importLabel) { on(ProductCrudEvent.ShowRestock(p)) }
                DetailAction(Icons.Filled.Tune, s.setStockTitle) { on(ProductCrudEvent.ShowSetStock(p)) }
                DetailAction(Icons.Filled.Edit, s.edit) { on(ProductCrudEvent.EditProduct(p)) }
                DetailAction(Icons.Filled.SwapHoriz, s.changeCategory) { on(ProductCrudEvent.ShowCategoryChange(p)) }
                DetailAction(Icons.Filled.DeleteOutline, s.delete, danger = true) { on(ProductCrudEvent.ShowDelete(p)) }
            }
        }
    }
    state.categoryChangeFor?.let { p ->
        AppBottomSheet(title = s.changeCategory, onDismiss = { on(ProductCrudEvent.HideCategoryChange) }) {
            // Picking a chip sends ChangeCategory right away; there is no separate save step.
            CategoryChips(state.categories, p.categoryId) { on(ProductCrudEvent.ChangeCategory(p.id, it)) }
        }
    }
    // Confirming sends DeleteProduct and then HideDelete, in that order.
    state.deleteFor?.let { p ->
        ConfirmDialog(
            title = s.delete,
            body = p.name,
            confirmLabel = s.delete,
            onConfirm = { on(ProductCrudEvent.DeleteProduct(p.id)); on(ProductCrudEvent.HideDelete) },
            onDismiss = { on(ProductCrudEvent.HideDelete) },
        )
    }
    // IN_USE picks the in-use message. Any other DeleteBlock value shows the has-stock message.
    state.deleteBlock?.let { b ->
        AppDialog(
            title = s.delete,
            message = if (b == DeleteBlock.IN_USE) s.msgProductInUse else s.msgProductHasStock,
            actions = listOf(DialogAction(s.ok, style = DialogActionStyle.PRIMARY) { on(ProductCrudEvent.DismissDeleteBlocked) }),
            onDismiss = { on(ProductCrudEvent.DismissDeleteBlocked) },
        )
    }
    if (state.subBlocked) {
        AppDialog(
            title = s.subBlockedTitle,
            message = s.subBlockedBody,
            actions = listOf(DialogAction(s.subBlockedOk, style = DialogActionStyle.PRIMARY) { on(ProductCrudEvent.DismissSubBlocked) }),
            onDismiss = { on(ProductCrudEvent.DismissSubBlocked) },
        )
    }
    if (state.categoryCreateOpen) {
        // Passing null makes CategorySheet a create form without a delete action.
        CategorySheet(null, onSave = { name, icon -> on(ProductCrudEvent.CreateCategory(name, icon)) }) { on(ProductCrudEvent.HideCategoryCreate) }
    }
    // copy keeps the category's other fields and replaces only the name and the icon.
    state.categoryEdit?.let { c ->
        CategorySheet(
            c,
            onSave = { name, icon -> on(ProductCrudEvent.UpdateCategory(c.copy(name = name, icon = icon))) },
            onDelete = { on(ProductCrudEvent.DeleteCategory(c.id)) },
        ) { on(ProductCrudEvent.HideCategoryEdit) }
    }
    if (state.starterOpen) {
        StarterMenuSheet(onAdd = { on(ProductCrudEvent.AddStarter(it)) }, onDismiss = { on(ProductCrudEvent.HideStarter) })
    }
}

/** Add or edit form; a new product also takes its opening stock and may be saved with "add another". */
@Composable
private fun ProductFormSheet(form: ProductFormState, categories: List<BarCategory>, vm: ProductCrudViewModel) {
    val s = localStrings.current
    val p = form.product
    // Fields are seeded once from the product being edited, or left empty for a new one. remember
    // has no keys, so a new form value does not reset them; only the caller's openSeq key does.
    val name = remember { mutableStateOf(p?.name.orEmpty()) }
    val sell = remember { mutableStateOf(p?.sellPrice?.toMoneyInput().orEmpty()) }
    val cost = remember { mutableStateOf(p?.costPrice?.toMoneyInput().orEmpty()) }
    val qty = remember { mutableStateOf("") }
    // The category comes from the edited product first, then the form's preset, then the first
    // category. With no categories at all it is empty, and the form stays invalid.
    val categoryId = remember { mutableStateOf(p?.categoryId ?: form.presetCategoryId ?: categories.firstOrNull()?.id.orEmpty()) }
    val sellPrice = sell.value.parseMoney()
    // Saving needs a non-blank name, a sell price that parseMoney accepts, and a category. Cost
    // and quantity are optional.
    val valid = name.value.isNotBlank() && sellPrice != null && categoryId.value.isNotEmpty()
    fun save(another: Boolean) {
        // Editing keeps the product's id, unit, unitValue and stock. A new product gets a fresh id
        // from the view model, unit "dona", unitValue 1.0 and stock 0, and its opening stock is
        // sent separately.
        val product = Product(
            id = p?.id ?: vm.newProductId(),
            name = name.value.trim(),
            categoryId = categoryId.value,
            sellPrice = sellPrice ?: 0L,
            costPrice = cost.value.parseMoney() ?: 0L,
            unit = p?.unit ?: "dona",
            unitValue = p?.unitValue ?: 1.0,
            stock = p?.stock ?: 0,
        )
        // An empty quantity sends 0, while "5" sends 5.
        vm.onEvent(ProductCrudEvent.SaveProduct(product, another, qty.value.toIntOrNull() ?: 0))
    }
    AppBottomSheet(
        title = p?.name ?: s.productsTitle,
        onDismiss = { vm.onEvent(ProductCrudEvent.DismissForm) },
        footer = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SheetCta(s.save, valid) { save(false) }
                // The add-another button exists only for a new product and calls save with another
                // = true.
                if (p == null) SheetCta("+ ${s.add}", valid) { save(true) }
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NeoField(name.value, { name.value = it }, Modifier.fillMaxWidth(), s.nameLabel)
            CategoryChips(categories, categoryId.value) { categoryId.value = it }
            NeoField(sell.value, { sell.value = it }, Modifier.fillMaxWidth(), s.sellPriceLabel, numeric = true)
            NeoField(cost.value, { cost.value = it }, Modifier.fillMaxWidth(), s.cost, numeric = true)
            if (p == null) {
                // Quantity is asked only for a new product and keeps digits alone, so typing "1a2"
                // leaves "12".
                NeoField(qty.value, { v -> qty.value = v.filter { it.isDigit() } }, Modifier.fillMaxWidth(), s.qtyLabel)
            }
        }
    }
}

/** One quantity field; [onSubmit] gets the whole number entered. */
@Composable
private fun QtySheet(title: String, initial: String, onSubmit: (Int) -> Unit, onDismiss: () -> Unit) {
    val s = localStrings.current
    val text = remember { mutableStateOf(initial) }
    // toIntOrNull gives null for empty text or a number beyond Int range, such as "99999999999",
    // and that disables Save.
    val qty = text.value.toIntOrNull()
    // qty?.let guards the same null that the enabled flag already excludes.
    AppBottomSheet(title = title, onDismiss = onDismiss, footer = { SheetCta(s.save, qty != null) { qty?.let(onSubmit) } }) {
        NeoField(text.value, { v -> text.value = v.filter { it.isDigit() } }, Modifier.fillMaxWidth(), s.qtyLabel)
    }
}

/**
 * Chips for all categories, wrapping onto new lines. The chip whose id equals selectedId is
 * marked, and a tap reports the picked id.
 */
@Composable
private fun CategoryChips(categories: List<BarCategory>, selectedId: String, onPick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        categories.forEach { c -> FilterChip(c.name, c.id == selectedId, { onPick(c.id) }) }
    }
}

/** Category name and icon; an existing category can also be deleted. */
@Composable
private fun CategorySheet(
    category: BarCategory?,
    onSave: (String, String) -> Unit,
    onDelete: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    val s = localStrings.current
    val name = remember { mutableStateOf(category?.name.orEmpty()) }
    // A new category starts with the first element of CategoryIconCatalog's first pair.
    val icon = remember { mutableStateOf(category?.icon ?: CategoryIconCatalog.first().first) }
    // Save is enabled by a non-blank name and sends the trimmed name with the chosen icon.
    AppBottomSheet(
        title = category?.name ?: s.categoriesTitle,
        onDismiss = onDismiss,
        footer = { SheetCta(s.save, name.value.isNotBlank()) { onSave(name.value.trim(), icon.value) } },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NeoField(name.value, { name.value = it }, Modifier.fillMaxWidth(), s.nameLabel)
            // categoryIconPicker is handed the icon MutableState itself, not its value.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = categoryIconPicker(AppTheme.colors, icon),
            )
            // The delete action appears only when onDelete is given, and the host passes it only
            // when editing an existing category.
            if (onDelete != null) DetailAction(Icons.Filled.DeleteOutline, s.delete, danger = true, onClick = onDelete)
        }
    }
}
