/*
 * Drives one online payment from PayProcessViewModel state. On entry it sends Start with the plan
 * code, lifetime flag, promo and total, and on leaving composition it sends Stop. Whenever the
 * state carries a URL to open, the screen hands it to the platform URI handler and then sends
 * ConsumeUrl. The price summary always shows, and the status picks the body: a countdown and pay
 * button, a spinner, a waiting view with a reopen link, success, or a failure reason. A cancel
 * link for an issued order stays visible in every status except SUCCESS.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.components.ScreenScaffold

/**
 * Runs one online payment: a short countdown, then the payment page opens in the browser and the
 * screen waits until the subscription is extended; a waiting order can be cancelled.
 */
@Composable
fun PayProcessScreen(
    planCode: String,
    planName: String,
    lifetime: Boolean,
    days: Int,
    baseAmount: Long,
    discount: Long,
    total: Long,
    promoCode: String?,
    onBack: () -> Unit,
    onBackToRoot: () -> Unit,
    vm: PayProcessViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    val uri = LocalUriHandler.current
    // Keyed on Unit, so Start is sent once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.onEvent(PayProcessEvent.Start(planCode, lifetime, promoCode, total)) }
    // Leaving the screen stops the wait; an issued order stays pending on the server.
    DisposableEffect(Unit) { onDispose { vm.onEvent(PayProcessEvent.Stop) } }
    // Keyed on the URL itself, so each new URL restarts the effect, and a null value returns at
    // once.
    LaunchedEffect(state.urlToOpen) {
        val url = state.urlToOpen ?: return@LaunchedEffect
        // A failure to open the page is swallowed, and ConsumeUrl below is still sent.
        runCatching { uri.openUri(url) }
        vm.onEvent(PayProcessEvent.ConsumeUrl)
    }

    ScreenScaffold(s.subscription, onBack) {
        Text(planName, color = c.text, style = AppTheme.type.cardTitle)
        // A monthly plan shows its day count before the monthly label, for example "30 · monthly".
        // A lifetime plan shows only the lifetime label.
        Text(if (lifetime) s.planLifetime else "$days · ${s.planMonthly}", color = c.text2, style = AppTheme.type.caption)
        Spacer(Modifier.height(12.dp))
        AmountLine(s.evtFieldPrice, baseAmount)
        // The discount line appears only when the discount is above zero. It is shown as a
        // negative amount in the free colour, so a discount of 5000 reads as -5000.
        if (discount > 0) AmountLine(s.rcpDiscount, -discount, c.free)
        AmountLine(s.total, total, strong = true)
        Spacer(Modifier.height(16.dp))
        when (state.status) {
            PayStatus.READY -> {
                // The countdown appears only before an order exists and while it is above zero.
                // Once an order is issued, READY shows just the pay button.
                if (state.pendingOrderId == null && state.countdown > 0) {
                    Text("${s.openingPayPage} ${state.countdown}", color = c.text2, style = AppTheme.type.body)
                }
                // Pay is disabled while a cancellation is in flight, so the two events cannot be
                // sent together.
                PrimaryButton(s.pay, { vm.onEvent(PayProcessEvent.Pay) }, enabled = !state.cancelingOrder)
            }
            PayStatus.OPENING -> CircularProgressIndicator(Modifier.padding(16.dp), color = c.text2)
            PayStatus.WAITING -> {
                Text(s.waitingPayment, color = c.text, style = AppTheme.type.body)
                CircularProgressIndicator(Modifier.padding(16.dp), color = c.text2)
                // The link to reopen the payment page appears only when the state holds a payUrl.
                state.payUrl?.let { url -> TextButton(onClick = { runCatching { uri.openUri(url) } }) { Text(s.openPayPage) } }
            }
            PayStatus.SUCCESS -> {
                Text(s.msgPaymentAccepted, color = c.free, style = AppTheme.type.bodyStrong)
                PrimaryButton(s.tourDone, onBackToRoot)
            }
            PayStatus.FAILED -> {
                // The failure reason follows a fixed order: a changed price first, then a blocked
                // code passed to billingError, then the generic message.
                val why = when {
                    state.priceChanged -> s.priceChanged
                    state.blockedCode != null -> s.billingError(state.blockedCode!!)
                    else -> s.payFailed
                }
                Text(why, color = c.over, style = AppTheme.type.body)
                PrimaryButton(s.tourBack, onBack)
            }
        }
        // The cancel link also shows after FAILED and during OPENING, as long as an order id is
        // held.
        if (state.pendingOrderId != null && state.status != PayStatus.SUCCESS) {
            TextButton(onClick = { vm.onEvent(PayProcessEvent.CancelPendingOrder) }, enabled = !state.cancelingOrder) {
                Text(s.cancelOrder, color = c.over)
            }
        }
    }
}
