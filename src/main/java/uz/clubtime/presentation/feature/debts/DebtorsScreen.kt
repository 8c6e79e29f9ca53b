/*
 * Shows debtors either as a searchable list or as one open debtor's ledger, switching on the view
 * model's open debtor. Every change is sent as a DebtorsEvent to DebtorsViewModel, and the screen
 * only reads back its state and a stream of toasts. Which sheet or dialog is showing is kept in
 * local remembered flags: a pay/add/edit form, a create sheet and a delete confirmation. The form
 * sheets build events only once their input is valid, then hand them to the view model and clear
 * their own flag.
 */
package uz.clubtime.presentation.feature.debts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.formatMoney
import uz.clubtime.core.util.parseMoney
import uz.clubtime.domain.model.DebtKind
import uz.clubtime.domain.model.DebtorBalance
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.presentation.components.AppBottomSheet
import uz.clubtime.presentation.components.ConfirmDialog
import uz.clubtime.presentation.components.FilterChip
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.feature.expenses.expensePayLabel
import uz.clubtime.presentation.feature.reports.PayLine
import uz.clubtime.presentation.feature.reports.ReportCard
import uz.clubtime.presentation.feature.reports.SheetButton

/** Debtors: searchable list (owing, then settled) with the total owed; an open debtor shows the ledger. */
@Composable
fun DebtorsScreen(onBack: () -> Unit, vm: DebtorsViewModel = koinViewModel()) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    // Holds which form sheet is open for the current debtor; null means none.
    var form by remember { mutableStateOf<DebtForm?>(null) }
    // Set by the header's add button to show the create-debtor sheet.
    var creating by remember { mutableStateOf(false) }
    // Gates the delete-debtor confirmation, which can only show while a debtor is open.
    var confirmDelete by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<DebtToast?>(null) }
    // Collects toasts for as long as this view model is in composition. Each new toast replaces
    // the last; nothing here clears it, so the latest one stays shown.
    LaunchedEffect(vm) { vm.toasts.collect { toast = it } }
    val open = state.open
    Column(Modifier.fillMaxSize().background(c.bg)) {
        // Back closes an open debtor first and leaves the screen only from the list. The add
        // button appears only in list mode.
        FullScreenHeader(
            title = open?.debtor?.name ?: s.debtsTitle,
            onBack = { if (state.openId != null) vm.onEvent(DebtorsEvent.Close) else onBack() },
            trailing = {
                if (state.openId == null) IconButton(onClick = { creating = true }) { Icon(Icons.Filled.Add, contentDescription = null, tint = c.text) }
            },
        )
        LazyColumn(
            contentPadding = PaddingValues(horizontal = Dimens.screenHPadding, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // FAILED shows the generic error in the over colour. DELETED shows the deleted
            // message, and any other toast shows the saved message.
            toast?.let { t ->
                item { Text(if (t == DebtToast.FAILED) s.errorGeneric else if (t == DebtToast.DELETED) s.msgDeleted else s.msgSaved, color = if (t == DebtToast.FAILED) c.over else c.free, style = AppTheme.type.caption) }
            }
            if (open == null) {
                item { DebtField(state.query, { vm.onEvent(DebtorsEvent.Query(it)) }, s.debtCustomerName) }
                item { ReportCard { PayLine("${s.debtOwesNow} · ${state.owingCount}", state.totalOwed, c.over) } }
                // Owing debtors come before settled ones. Keys are debtor ids, so an id must not
                // appear in both lists, since LazyColumn needs unique keys.
                items(state.owing + state.settled, key = { it.debtor.id }) { b -> DebtorRow(b) { vm.onEvent(DebtorsEvent.Open(b.debtor.id)) } }
            } else {
                item {
                    ReportCard {
                        // A positive balance means the debtor still owes and is shown in the over
                        // colour. Zero or less shows in the free colour.
                        PayLine(s.debtOwesNow, open.balance, if (open.balance > 0) c.over else c.free)
                        if (open.debtor.phone.isNotBlank()) Text(open.debtor.phone, color = c.text2, style = AppTheme.type.caption)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The first three buttons only choose which form DebtFormSheet opens
                            // with. Delete asks for confirmation first.
                            SheetButton(s.debtRepaidLabel) { form = DebtForm.PAY }
                            SheetButton(s.debtGivenLabel) { form = DebtForm.ADD }
                            SheetButton(s.edit) { form = DebtForm.EDIT }
                            SheetButton(s.delete) { confirmDelete = true }
                        }
                    }
                }
                // Ledger entries are keyed by entry id. Their timestamps are converted in the
                // device's current time zone.
                items(state.entries, key = { it.id }) { e ->
                    val t = e.at.toLocalDateTime(TimeZone.currentSystemDefault())
                    // A DEBT entry is money given on credit. Every other kind is shown as a
                    // repayment.
                    val debt = e.kind == DebtKind.DEBT
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.surface).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text((if (debt) s.debtGivenLabel else s.debtRepaidLabel) + " · " + expensePayLabel(e.payMethod, s), color = c.text, style = AppTheme.type.bodyStrong)
                            // Hours and minutes are zero-padded, so 9:05 prints as "09:05". The
                            // note follows the time and may be empty.
                            Text("${t.dayOfMonth} ${s.monthShort(t.monthNumber)} ${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')} ${e.note}", color = c.text2, style = AppTheme.type.caption)
                        }
                        // Given debt shows with a minus sign in the over colour, and repayments
                        // show with a plus in the free colour.
                        Text((if (debt) "−" else "+") + formatMoney(e.amount), color = if (debt) c.over else c.free, style = AppTheme.type.mono.copy(fontWeight = FontWeight.Bold))
                        // Deletes the entry at once, with no confirmation step.
                        IconButton(onClick = { vm.onEvent(DebtorsEvent.DeleteEntry(e.id)) }) { Icon(Icons.Filled.DeleteOutline, contentDescription = null, tint = c.text2) }
                    }
                }
            }
        }
    }
    // The flag is cleared before the event is sent, so the dialog closes whatever the outcome.
    if (open != null && confirmDelete) {
        ConfirmDialog(s.delete, open.debtor.name, s.delete, onConfirm = { confirmDelete = false; vm.onEvent(DebtorsEvent.DeleteDebtor) }, onDismiss = { confirmDelete = false })
    }
    // The form sheet is drawn only while a debtor is open. Finishing it sends the built event and
    // clears the form.
    form?.let { f ->
        if (open != null) DebtFormSheet(f, open, onDone = { vm.onEvent(it); form = null }, onDismiss = { form = null })
    }
    // Creating and dismissing both clear the flag. The result comes back only as a toast.
    if (creating) CreateDebtorSheet(onDone = { vm.onEvent(it); creating = false }, onDismiss = { creating = false })
}

/**
 * Draws one list row: an avatar from the name, the name on one line, the phone if not blank, and
 * the balance. The balance uses the over colour when above zero and the muted colour otherwise.
 */
@Composable
private fun DebtorRow(b: DebtorBalance, onClick: () -> Unit) {
    val c = AppTheme.colors
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(c.surface).border(1.dp, c.hairline1, shape).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        DebtorAvatar(b.debtor.name)
        Column(Modifier.weight(1f)) {
            Text(b.debtor.name, color = c.text, style = AppTheme.type.bodyStrong, maxLines = 1)
            if (b.debtor.phone.isNotBlank()) Text(b.debtor.phone, color = c.text2, style = AppTheme.type.caption)
        }
        Text(formatMoney(b.balance), color = if (b.balance > 0) c.over else c.muted, style = AppTheme.type.mono.copy(fontWeight = FontWeight.Bold))
    }
}

/**
 * Draws one sheet that serves three forms. EDIT starts from the debtor's current name and phone
 * and sends Edit, with save offered only when the name is not blank. PAY and ADD share the amount,
 * pay-method and note inputs and differ only in sending Pay or AddDebt. The remembered values
 * start fresh each time the sheet enters composition, because the caller removes it by setting
 * form to null.
 */
@Composable
private fun DebtFormSheet(form: DebtForm, open: DebtorBalance, onDone: (DebtorsEvent) -> Unit, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var method by remember { mutableStateOf(PayMethod.CASH) }
    var name by remember { mutableStateOf(open.debtor.name) }
    var phone by remember { mutableStateOf(open.debtor.phone) }
    val title = when (form) { DebtForm.PAY -> s.debtRepaidLabel; DebtForm.ADD -> s.debtGivenLabel; DebtForm.EDIT -> s.edit }
    AppBottomSheet(title = title, onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (form == DebtForm.EDIT) {
                DebtField(name, { name = it }, s.debtCustomerName)
                DebtField(phone, { phone = it }, s.debtPhone, phone = true)
                if (name.isNotBlank()) SheetButton(s.save) { onDone(DebtorsEvent.Edit(name, phone)) }
            } else {
                DebtField(amount, { amount = it }, s.amount, numeric = true)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    PayMethod.entries.forEach { FilterChip(expensePayLabel(it, s), method == it, { method = it }) }
                }
                DebtField(note, { note = it }, s.nameLabel)
                // Unparseable input counts as 0. The save button stays hidden until the amount is
                // above zero, so "abc" or "0" cannot be submitted.
                val value = parseMoney(amount) ?: 0L
                if (value > 0) SheetButton(s.save) {
                    onDone(if (form == DebtForm.PAY) DebtorsEvent.Pay(value, method, note) else DebtorsEvent.AddDebt(value, method, note))
                }
            }
        }
    }
}

/**
 * Draws the sheet that creates a debtor together with an opening debt. Save appears only with a
 * non-blank name and an amount above zero. For example, a name with an amount of 50 000 sends
 * Create(name, phone, 50000, note).
 */
@Composable
private fun CreateDebtorSheet(onDone: (DebtorsEvent) -> Unit, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    AppBottomSheet(title = s.debtsTitle, onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            DebtField(name, { name = it }, s.debtCustomerName)
            DebtField(phone, { phone = it }, s.debtPhone, phone = true)
            DebtField(amount, { amount = it }, s.amount, numeric = true)
            DebtField(note, { note = it }, s.nameLabel)
            val value = parseMoney(amount) ?: 0L
            if (name.isNotBlank() && value > 0) SheetButton(s.save) { onDone(DebtorsEvent.Create(name, phone, value, note)) }
        }
    }
}
