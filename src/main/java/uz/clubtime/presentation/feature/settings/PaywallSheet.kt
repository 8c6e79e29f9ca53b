/*
 * Shows the current subscription and the plan list from BillingViewModel, and routes the Continue
 * tap to one of three payment paths. On entry it sends Load and puts any promo from the route into
 * the input; a second effect checks that promo once loading ends. Until the state is loaded, only
 * the status line and a spinner are composed. When a Play Billing handle exists and Play is ready,
 * store prices replace local ones, the promo row and amounts are hidden, and Continue buys through
 * Google. Otherwise AUTO mode passes the plan and the last valid promo to onAutopay, and ONCE mode
 * passes vm.price's figures to onPlanSelected.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatSubPrice
import uz.clubtime.core.util.isAppleStore
import uz.clubtime.presentation.components.ScreenScaffold

/**
 * Plans and the current subscription: pick a plan, check a promo, then pay once (→ [onPlanSelected])
 * or turn on autopay with a saved card (→ [onAutopay]); Google Play pays inside the store.
 */
@Composable
fun PaywallSheet(
    onBack: () -> Unit,
    initialPromoCode: String?,
    onPlanSelected: (planCode: String, promoCode: String?, discount: Long, finalAmount: Long) -> Unit,
    onPaymentHistory: () -> Unit,
    onAutopay: (planCode: String, promoCode: String?) -> Unit,
    onMyCards: () -> Unit,
    vm: BillingViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    // Later code treats a null handle as having no store purchase path. Without a handle, the
    // sheet uses the app's own payment callbacks.
    val play = rememberPlayBilling(vm, state)

    LaunchedEffect(Unit) {
        vm.onEvent(BillingEvent.Load)
        // Here the promo is only placed in the input; it is not checked yet.
        if (!initialPromoCode.isNullOrBlank()) vm.onEvent(BillingEvent.SetPromoInput(initialPromoCode))
    }
    // A promo brought by the route is checked once a plan is selected.
    LaunchedEffect(state.loaded) {
        // Keyed on loaded, so the check runs when loaded becomes true, or at once if the state is
        // already loaded. A blank or null route promo is never applied.
        if (state.loaded && !initialPromoCode.isNullOrBlank()) vm.onEvent(BillingEvent.ApplyPromo)
    }

    ScreenScaffold(s.subscription, onBack) {
        val sub = state.sub
        Text(s.currentPlan, color = c.muted, style = AppTheme.type.caption)
        // The label is built in order: trial, then the plan name with a lifetime suffix, then the
        // no-plan text. A days-left suffix is added for any non-lifetime state with days left
        // above zero, trials included, for example "Pro · 12 days left".
        Text(
            when {
                sub.isTrial -> s.trial
                sub.planName != null -> sub.planName + if (sub.isLifetime) " · ${s.planLifetime}" else ""
                else -> s.noPlan
            } + if (!sub.isLifetime && sub.daysLeft() > 0) " · ${sub.daysLeft()} ${s.daysLeft}" else "",
            color = c.text, style = AppTheme.type.bodyStrong,
        )
        if (state.autopayOn) Text(s.autopayOn, color = c.free, style = AppTheme.type.caption)
        Spacer(Modifier.height(12.dp))

        if (!state.loaded) {
            CircularProgressIndicator(Modifier.padding(24.dp), color = c.text2)
            // This returns from the scaffold content, so the plans, buttons and management rows
            // are not composed until loading finishes.
            return@ScreenScaffold
        }
        // The mode switch shows only when autopay is offered. Without it, the list and Continue
        // use whatever payMode the state holds.
        if (state.autopayOffered) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PayMode.entries.forEach { m ->
                TextButton(onClick = { vm.onEvent(BillingEvent.SetPayMode(m)) }) {
                    Text(if (m == PayMode.AUTO) s.paySrcAuto else s.oneTime,
                        color = if (state.payMode == m) c.accent else c.muted, style = AppTheme.type.bodyStrong)
                }
            }
        }
        Text(s.billingPlans, color = c.muted, style = AppTheme.type.caption, modifier = Modifier.padding(vertical = 6.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // In AUTO mode the lifetime plans are skipped, so the list can be shorter than
            // state.plans.
            state.plans.forEach { plan ->
                // Autopay charges monthly plans only.
                if (state.payMode == PayMode.AUTO && plan.isLifetime) return@forEach
                ChoiceBox(plan.code == state.selectedCode, { vm.onEvent(BillingEvent.SelectPlan(plan.code)) }) {
                    Text(plan.name, color = c.text, style = AppTheme.type.bodyStrong)
                    // The store price is used only when Play is ready and it knows the plan;
                    // otherwise the local price applies. A lifetime plan uses oneTimePrice with
                    // the lifetime label, AUTO uses priceMonthly per month, and ONCE uses
                    // oneTimePrice per month.
                    val price = state.playPrice(plan)?.takeIf { state.playReady }
                        ?: when {
                            plan.isLifetime -> "${formatSubPrice(plan.oneTimePrice)} · ${s.planLifetime}"
                            state.payMode == PayMode.AUTO -> "${formatSubPrice(plan.priceMonthly)} ${s.perMonth}"
                            else -> "${formatSubPrice(plan.oneTimePrice)} ${s.perMonth}"
                        }
                    Text("$price · ${plan.maxStations} ${s.stationsWord}", color = c.text2, style = AppTheme.type.caption)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        val plan = state.selectedPlan
        // The promo row and amounts appear only when a plan is selected and store billing is not
        // ready, because a store purchase does not use these amounts.
        if (plan != null && !state.playReady) {
            PromoRow(
                state.promoInput, state.promoResult, state.promoBusy,
                { vm.onEvent(BillingEvent.SetPromoInput(it)) }, { vm.onEvent(BillingEvent.ApplyPromo) },
            )
            if (state.payMode == PayMode.ONCE) {
                // The breakdown is read from vm.price on each composition and shown only for
                // one-time payment. A discount line appears only when the discount is above zero.
                val price = vm.price
                AmountLine(s.evtFieldPrice, price.baseAmount)
                if (price.discountAmount > 0) AmountLine(s.rcpDiscount, -price.discountAmount, c.free)
                AmountLine(s.total, price.finalAmount, strong = true)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Branch order matters: a ready store purchase wins even in AUTO mode. AUTO passes a promo
        // only when the last check was valid. ONCE takes the code and amounts from vm.price.
        if (plan != null) PrimaryButton(s.continueLabel, onClick = {
            val promo = state.promoResult?.takeIf { it.valid }?.code
            when {
                play != null && state.playReady -> vm.buyGoogle(play, plan)
                state.payMode == PayMode.AUTO -> onAutopay(plan.code, promo)
                else -> vm.price.let { onPlanSelected(plan.code, it.promoCode, it.discountAmount, it.finalAmount) }
            }
        }, enabled = !state.appleBusy)
        // The notice's enum name, lowercased, is the key for the billingError text.
        state.appleNotice?.let { Text(s.billingError(it.name.lowercase()), color = c.over, style = AppTheme.type.caption) }
        // Restore appears only on the store path, next to the store purchase.
        if (play != null && state.playReady) TextButton(onClick = { vm.restoreGoogle(play) }) { Text(s.restorePurchases) }
        // The switch-off button is disabled while an autopay request is busy, so it cannot be sent
        // twice.
        if (state.autopayOn) TextButton(onClick = { vm.onEvent(BillingEvent.DisableAutopay) }, enabled = !state.autopayBusy) {
            Text(s.autopayOff, color = c.over)
        }
        BillingErrorText(state.autopayError) { vm.onEvent(BillingEvent.DismissAutopayError) }
        // Cancel shows only for an active paid subscription that is not lifetime.
        if (sub.isPaidActive && !sub.isLifetime) TextButton(
            onClick = { vm.onEvent(BillingEvent.CancelSubscription) }, enabled = !state.cancelBusy,
        ) { Text(s.cancelSubscription, color = c.over) }

        Spacer(Modifier.height(8.dp))
        ManageActionRow(Icons.Filled.ReceiptLong, s.paymentHistory, c.accent, onPaymentHistory)
        // My cards appears only when autopay is offered and the build is not for the Apple store.
        if (state.autopayOffered && !isAppleStore()) {
            Spacer(Modifier.height(8.dp))
            ManageActionRow(Icons.Filled.CreditCard, s.apMyCards, c.accent, onMyCards)
        }
    }
}
