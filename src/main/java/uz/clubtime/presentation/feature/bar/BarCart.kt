package uz.clubtime.presentation.feature.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.presentation.components.AppDialog
import uz.clubtime.presentation.components.DialogAction
import uz.clubtime.presentation.components.DialogActionStyle
import uz.clubtime.presentation.components.FilterChip
import uz.clubtime.presentation.feature.debts.DebtCaptureCard
import uz.clubtime.presentation.feature.debts.DebtDraft

/**
 * The cart: one line per product with −/+, the price takes behind each line ("2 × 5 000"),
 * the total, the pay method, an optional debt for the unpaid rest, and checkout.
 */
@Composable
fun BarCartContent(state: BarState, onEvent: (BarEvent) -> Unit, modifier: Modifier = Modifier) {
    val s = localStrings.current
    val colors = AppTheme.colors
    var pay by remember { mutableStateOf(PayMethod.CASH) }
    var onDebt by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf(DebtDraft()) }
    val total = state.cartTotal
    val debt = if (onDebt) draft.toRequest(total) else null
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        state.cartLines.forEach { line ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(line.product.name, style = AppTheme.type.bodyStrong, color = colors.text, maxLines = 1)
                    Text(line.takes.joinToString { "${it.qty} × ${formatMoney(it.unitPrice)}" }, style = AppTheme.type.caption, color = colors.text2)
                }
                QtyButton(Icons.Filled.Remove) { onEvent(BarEvent.DecFromCart(line.product.id)) }
                Text("${line.qty}", style = AppTheme.type.mono, color = colors.text)
                QtyButton(Icons.Filled.Add) { onEvent(BarEvent.AddToCart(line.product)) }
                Text(formatMoney(line.amount), style = AppTheme.type.bodyStrong, color = colors.text)
            }
        }
        Row(Modifier.fillMaxWidth()) {
            Text(s.total, style = AppTheme.type.cardTitle, color = colors.text, modifier = Modifier.weight(1f))
            Text(formatMoney(total), style = AppTheme.type.cardTitle, color = colors.text)
        }
        Text(s.payType, style = AppTheme.type.caption, color = colors.text2)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(PayMethod.CASH to s.payCash, PayMethod.CARD to s.payCard, PayMethod.TRANSFER to s.payTransfer).forEach { (m, label) ->
                FilterChip(label, pay == m, { pay = m })
            }
            FilterChip(s.debtGoesOn, onDebt, { onDebt = !onDebt })
        }
        if (onDebt) DebtCaptureCard(total, draft, { draft = it })
        SheetCta("${s.confirm} · ${formatMoney(total)}", state.cartLines.isNotEmpty() && !state.selling && (!onDebt || debt != null)) {
            onEvent(BarEvent.Checkout(pay, debt))
            onDebt = false
            draft = DebtDraft()
        }
    }
}

@Composable
private fun QtyButton(icon: ImageVector, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Box(
        Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)).background(colors.surface2).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(16.dp), tint = colors.text) }
}

/**
 * The shift and subscription blocks a checkout can raise; [onOpenShift] leads to where a shift is
 * opened, [onOpenSubscription] to the subscription.
 */
@Composable
fun BarBlockDialogs(state: BarState, onEvent: (BarEvent) -> Unit, onOpenShift: () -> Unit, onOpenSubscription: () -> Unit) {
    val s = localStrings.current
    if (state.shiftBlocked) {
        AppDialog(
            title = s.shiftClosedTitle,
            message = s.shiftBlockedBody,
            actions = listOf(
                DialogAction(s.cancel) { onEvent(BarEvent.DismissShiftBlocked) },
                DialogAction(s.startWork, style = DialogActionStyle.PRIMARY) { onEvent(BarEvent.DismissShiftBlocked); onOpenShift() },
            ),
            onDismiss = { onEvent(BarEvent.DismissShiftBlocked) },
        )
    }
    if (state.subBlocked) {
        AppDialog(
            title = s.subBlockedTitle,
            message = s.subBlockedBody,
            actions = listOf(
                DialogAction(s.cancel) { onEvent(BarEvent.DismissSubBlocked) },
                DialogAction(s.subBlockedOk, style = DialogActionStyle.PRIMARY) { onEvent(BarEvent.DismissSubBlocked); onOpenSubscription() },
            ),
            onDismiss = { onEvent(BarEvent.DismissSubBlocked) },
        )
    }
}
