/*
 * Drives the expenses screen from ExpensesViewModel. Range chips, the add sheet and the delete
 * dialog all send ExpensesEvents. The view model's state supplies the totals, the paged list and
 * the pending delete, and its toast stream feeds a status line. The file also holds the category
 * colour, icon and label helpers and the pay-method labels that ExpenseRow and other screens use.
 * Each of those helpers is an exhaustive when, so a new enum value fails to compile until it is
 * mapped everywhere.
 */
package uz.clubtime.presentation.feature.expenses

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Wallet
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.formatMoney
import uz.clubtime.core.util.parseMoney
import uz.clubtime.core.util.sanitizeMoneyInput
import uz.clubtime.domain.model.ExpenseCategory
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.presentation.components.AppBottomSheet
import uz.clubtime.presentation.components.ConfirmDialog
import uz.clubtime.presentation.components.FilterChip
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.tint
import uz.clubtime.presentation.feature.reports.PayLine
import uz.clubtime.presentation.feature.reports.ReportCard
import uz.clubtime.presentation.feature.reports.SheetButton
import uz.clubtime.presentation.feature.reports.rangeLabel

/** Expenses: range chips, totals by pay method, the list, an add sheet and a delete confirmation. */
@Composable
fun ExpensesScreen(onBack: () -> Unit, vm: ExpensesViewModel = koinViewModel()) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    // adding shows the add sheet, and toast holds the last result reported by the view model.
    var adding by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<ExpenseToast?>(null) }
    LaunchedEffect(vm) { vm.toasts.collect { toast = it } }
    // The zone is looked up once per composition and passed to every row, so all times use the
    // same zone.
    val zone = remember { TimeZone.currentSystemDefault() }
    Column(Modifier.fillMaxSize().background(c.bg)) {
        FullScreenHeader(s.expenseTitle, onBack, trailing = {
            IconButton(onClick = { adding = true }) { Icon(Icons.Filled.Add, contentDescription = null, tint = c.text) }
        })
        LazyColumn(
            contentPadding = PaddingValues(horizontal = Dimens.screenHPadding, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // CUSTOM is left out of the chips, so only the fixed ranges can be picked
                    // here.
                    ReportRange.entries.filter { it != ReportRange.CUSTOM }.forEach { r ->
                        FilterChip(rangeLabel(r, s), state.range == r, { vm.onEvent(ExpensesEvent.SetRange(r)) })
                    }
                }
            }
            item {
                ReportCard {
                    // Totals are negated so PayLine shows them as outflows. For example, a total
                    // of 150 000 is passed as -150 000, and a method with no expenses shows as 0.
                    PayLine(s.total, -state.total, c.over)
                    PayMethod.entries.forEach { m -> PayLine(expensePayLabel(m, s), -(state.byMethod[m] ?: 0L), c.text2) }
                }
            }
            // Same mapping as the debts screen: FAILED gives the error text, DELETED gives the
            // deleted text, and anything else gives the saved text.
            toast?.let { t ->
                item { Text(if (t == ExpenseToast.FAILED) s.errorGeneric else if (t == ExpenseToast.DELETED) s.msgDeleted else s.msgSaved, color = if (t == ExpenseToast.FAILED) c.over else c.free, style = AppTheme.type.caption) }
            }
            if (state.items.isEmpty()) item { Text(s.historyEmpty, color = c.muted, style = AppTheme.type.body) }
            // Items are addressed by index with no key. Each is drawn by the ExpenseItemContent
            // result, invoked with the item scope and that index.
            items(state.items.size) { i -> ExpenseItemContent(state.items, zone, vm).invoke(this, i) }
            // The show-more item appears only while the view model reports more pages.
            if (state.hasMore) item { ShowMoreItem(c, vm, s)(this) }
        }
    }
    // The pending delete lives in the view model's state, so confirming and cancelling are both
    // events, and the dialog closes when the view model clears it.
    state.pendingDelete?.let { e ->
        ConfirmDialog(
            title = s.delete,
            body = "${expenseCategoryLabel(e.category, s)} · ${formatMoney(e.amount)}",
            confirmLabel = s.delete,
            onConfirm = { vm.onEvent(ExpensesEvent.ConfirmDelete) },
            onDismiss = { vm.onEvent(ExpensesEvent.CancelDelete) },
        )
    }
    // The sheet closes as soon as Add is sent. Whether it saved is shown only through the toast.
    if (adding) AddExpenseSheet(onAdd = { vm.onEvent(it); adding = false }, onDismiss = { adding = false })
}

/**
 * Draws the add-expense sheet, which starts with category OTHER and pay method CASH. The amount
 * text passes through sanitizeMoneyInput on every change. Save becomes a button only when the
 * parsed amount is above zero; otherwise a muted label stands in its place.
 */
@Composable
private fun AddExpenseSheet(onAdd: (ExpensesEvent.Add) -> Unit, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(ExpenseCategory.OTHER) }
    var method by remember { mutableStateOf(PayMethod.CASH) }
    AppBottomSheet(title = s.expenseTitle, onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Field(s.amount, amount) { amount = sanitizeMoneyInput(it) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each category chip takes that category's colour from expenseCategoryColor.
                ExpenseCategory.entries.forEach { FilterChip(expenseCategoryLabel(it, s), category == it, { category = it }, expenseCategoryColor(it)) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PayMethod.entries.forEach { FilterChip(expensePayLabel(it, s), method == it, { method = it }) }
            }
            Field(s.nameLabel, note) { note = it }
            val value = parseMoney(amount) ?: 0L
            if (value > 0) SheetButton(s.save) { onAdd(ExpensesEvent.Add(value, category, method, note)) }
            else Text(s.save, color = c.muted, style = AppTheme.type.caption)
        }
    }
}

/**
 * Draws a label above a single-line BasicTextField on the surface2 background, with an
 * accent-coloured cursor.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    val c = AppTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = c.muted, style = AppTheme.type.microLabel)
        BasicTextField(
            value, onChange, singleLine = true,
            textStyle = AppTheme.type.body.copy(color = c.text), cursorBrush = SolidColor(c.accent),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.surface2).padding(12.dp),
        )
    }
}

/** One expense: category badge, label and note, time, pay method and the amount as an outflow. */
@Composable
fun ExpenseRow(
    amount: Long,
    category: ExpenseCategory,
    payMethod: PayMethod,
    note: String,
    at: Instant,
    zone: TimeZone,
    onClick: () -> Unit,
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    // One colour serves both the icon and its tinted badge background, so each category stays
    // recognisable in every row.
    val color = expenseCategoryColor(category)
    val shape = RoundedCornerShape(14.dp)
    val t = at.toLocalDateTime(zone)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(c.surface).border(1.dp, c.hairline1, shape).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(color.tint(16)), contentAlignment = Alignment.Center) {
            Icon(expenseCategoryIcon(category), contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(expenseCategoryLabel(category, s), color = c.text, style = AppTheme.type.bodyStrong, maxLines = 1)
            // Day, short month name and zero-padded time, for example "3 <month> 09:05".
            val time = "${t.dayOfMonth} ${s.monthShort(t.monthNumber)} ${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"
            // Blank parts are dropped before joining, so an expense with no note ends after the
            // pay method with no trailing separator.
            Text(listOf(time, expensePayLabel(payMethod, s), note).filter { it.isNotBlank() }.joinToString(" · "), color = c.text2, style = AppTheme.type.caption, maxLines = 2)
        }
        // The amount is always prefixed with "-" and shown in the over colour, marking it as money
        // going out.
        Text("-" + formatMoney(amount), color = c.over, style = AppTheme.type.mono.copy(fontWeight = FontWeight.Bold))
    }
}

/**
 * Gives each category a fixed colour. The when is exhaustive, so adding a category will not
 * compile until it is given a colour here.
 */
fun expenseCategoryColor(category: ExpenseCategory): Color = when (category) {
    ExpenseCategory.OWNER_DRAW -> Color(0xFF8E7CFF)
    ExpenseCategory.PURCHASE -> Color(0xFF2FA8FF)
    ExpenseCategory.SALARY -> Color(0xFF27C281)
    ExpenseCategory.RENT -> Color(0xFFFFA93A)
    ExpenseCategory.REPAIR -> Color(0xFFFF6B5E)
    ExpenseCategory.OTHER -> Color(0xFF9AA3AE)
}

/**
 * Gives each category an icon for the row badge. Like the colour map, it must cover every
 * category.
 */
fun expenseCategoryIcon(category: ExpenseCategory): ImageVector = when (category) {
    ExpenseCategory.OWNER_DRAW -> Icons.Filled.Wallet
    ExpenseCategory.PURCHASE -> Icons.Filled.Inventory2
    ExpenseCategory.SALARY -> Icons.Filled.Person
    ExpenseCategory.RENT -> Icons.Filled.Home
    ExpenseCategory.REPAIR -> Icons.Filled.Build
    ExpenseCategory.OTHER -> Icons.Filled.MoreHoriz
}

/**
 * Strings holds no category names yet, so these read in English; the purchase label reuses the
 * products title.
 */
fun expenseCategoryLabel(category: ExpenseCategory, strings: Strings): String = when (category) {
    ExpenseCategory.OWNER_DRAW -> strings.expenseOwnerDraw
    ExpenseCategory.PURCHASE -> strings.productsTitle
    ExpenseCategory.SALARY -> strings.expenseSalary
    ExpenseCategory.RENT -> strings.expenseRent
    ExpenseCategory.REPAIR -> strings.expenseRepair
    ExpenseCategory.OTHER -> strings.expenseOther
}

/**
 * Also used by the debts screen for ledger lines and pay-method chips, so both screens label
 * methods the same way.
 */
fun expensePayLabel(payMethod: PayMethod, strings: Strings): String = when (payMethod) {
    PayMethod.CASH -> strings.payCash
    PayMethod.CARD -> strings.payCard
    PayMethod.TRANSFER -> strings.payTransfer
}
