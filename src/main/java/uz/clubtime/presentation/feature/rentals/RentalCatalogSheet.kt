package uz.clubtime.presentation.feature.rentals

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.core.util.parseMoney
import uz.clubtime.core.util.toMoneyInput
import uz.clubtime.domain.model.RentalKind
import uz.clubtime.presentation.components.AppBottomSheet
import uz.clubtime.presentation.components.CollectMessages
import uz.clubtime.presentation.components.ConfirmDialog
import uz.clubtime.presentation.components.FilterChip
import uz.clubtime.presentation.feature.bar.NeoField
import uz.clubtime.presentation.feature.bar.SheetCta

/**
 * Rental catalog: the items with their hourly rate, stock and how many are out now; a tap edits
 * an item, [NewItemButton] adds one, and the editor can delete (with a confirmation).
 */
@Composable
fun RentalCatalogSheet(onDismiss: () -> Unit, vm: RentalItemsViewModel = koinViewModel()) {
    val s = localStrings.current
    val colors = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    CollectMessages(vm.events)
    AppBottomSheet(title = s.rentalTitle, onDismiss = onDismiss, footer = { NewItemButton(s, vm) }) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            state.items.forEach { item ->
                Row(
                    Modifier.fillMaxWidth().clickable { vm.onEvent(RentalItemsEvent.Open(item.id)) }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(item.name, style = AppTheme.type.bodyStrong, color = if (item.isActive) colors.text else colors.muted)
                        Text("${formatMoney(item.rateHourly)} ${s.perHour}", style = AppTheme.type.caption, color = colors.text2)
                    }
                    Text("${state.busy[item.id] ?: 0} / ${item.quantity}", style = AppTheme.type.mono, color = colors.text)
                }
            }
        }
    }
    state.editor?.let { e ->
        val edit = { change: RentalEditor.() -> RentalEditor -> vm.onEvent(RentalItemsEvent.Edit(change)) }
        AppBottomSheet(
            title = e.name.ifBlank { s.rentalNewItem },
            onDismiss = { vm.onEvent(RentalItemsEvent.Dismiss) },
            footer = { SheetCta(s.save, e.valid && !state.saving) { vm.onEvent(RentalItemsEvent.Save) } },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                NeoField(e.name, { v -> edit { copy(name = v) } }, Modifier.fillMaxWidth(), s.nameLabel)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    RentalKind.entries.forEach { k -> FilterChip(k.name.lowercase().replaceFirstChar { it.uppercase() }, e.kind == k, { edit { copy(kind = k) } }) }
                }
                NeoField(if (e.rateHourly > 0) e.rateHourly.toMoneyInput() else "", { v -> edit { copy(rateHourly = v.parseMoney() ?: 0L) } },
                    Modifier.fillMaxWidth(), s.hourlyRate, numeric = true)
                NeoField(if (e.quantity > 0) e.quantity.toString() else "", { v -> edit { copy(quantity = v.filter { it.isDigit() }.toIntOrNull() ?: 0) } },
                    Modifier.fillMaxWidth(), s.qtyLabel)
                if (e.id.isNotEmpty()) {
                    Text(s.delete, style = AppTheme.type.bodyStrong, color = colors.over,
                        modifier = Modifier.clickable { vm.onEvent(RentalItemsEvent.AskDelete(e.id)) }.padding(vertical = 8.dp))
                }
            }
        }
    }
    state.confirmDeleteId?.let { id ->
        ConfirmDialog(
            title = s.delete,
            body = state.items.firstOrNull { it.id == id }?.name.orEmpty(),
            confirmLabel = s.delete,
            onConfirm = { vm.onEvent(RentalItemsEvent.ConfirmDelete); vm.onEvent(RentalItemsEvent.Dismiss) },
            onDismiss = { vm.onEvent(RentalItemsEvent.CancelDelete) },
        )
    }
}
