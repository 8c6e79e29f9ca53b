/*
 * Shows the price breakdown of a chosen plan before a one-time payment, finding the plan by code
 * in BillingViewModel's catalogue. The amounts come from the arguments, not from the plan: the
 * full price is rebuilt as basePriceAmount plus discount. Continue passes the plan's name,
 * lifetime flag and period days, together with the three amounts, on to onProceed.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.components.ScreenScaffold

/**
 * Confirms the plan and its price before a one-time payment: [basePriceAmount] is the amount to
 * pay (after the promo's [discount]); [onProceed] opens the payment step, [onBackToRoot] leaves
 * the whole flow.
 */
@Composable
fun PayMethodScreen(
    planCode: String,
    promoCode: String?,
    discount: Long,
    basePriceAmount: Long,
    onBack: () -> Unit,
    onProceed: (planName: String, lifetime: Boolean, days: Int, baseAmount: Long, promo: String?, disc: Long, total: Long) -> Unit,
    onBackToRoot: () -> Unit,
    vm: BillingViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    // Load is skipped when the state already reports loaded.
    LaunchedEffect(Unit) { if (!state.loaded) vm.onEvent(BillingEvent.Load) }
    // Null while the plans are still loading or when no plan has this code.
    val plan = state.plans.firstOrNull { it.code == planCode }

    ScreenScaffold(s.payType, onBack) {
        if (plan == null) {
            // The plan left the catalogue (or the list is still loading): nothing to pay for here.
            if (!state.loaded) CircularProgressIndicator(Modifier.padding(24.dp), color = c.text2)
            else PrimaryButton(s.tourBack, onBackToRoot)
            return@ScreenScaffold
        }
        Text(plan.name, color = c.text, style = AppTheme.type.cardTitle)
        Text(
            if (plan.isLifetime) s.planLifetime else s.planMonthly,
            color = c.text2, style = AppTheme.type.caption,
        )
        Spacer(Modifier.height(12.dp))
        // Worked example: basePriceAmount 90000 and discount 10000 show a price of 100000, a
        // discount of -10000 and a total of 90000.
        AmountLine(s.evtFieldPrice, basePriceAmount + discount)
        // The discount line appears only for a discount above 0; its label adds the promo code, or
        // nothing when the code is null.
        if (discount > 0) AmountLine("${s.rcpDiscount} ${promoCode.orEmpty()}", -discount, c.free)
        AmountLine(s.total, basePriceAmount, strong = true)
        Spacer(Modifier.height(16.dp))
        // The only payment option, always shown as selected; tapping it does nothing.
        ChoiceBox(selected = true, onClick = {}) {
            Text(s.payOnline, color = c.text, style = AppTheme.type.bodyStrong)
        }
        Spacer(Modifier.height(16.dp))
        // baseAmount is the price before the discount and total is the price after it, in the same
        // order as onProceed's parameters.
        PrimaryButton(s.continueLabel, onClick = {
            onProceed(plan.name, plan.isLifetime, plan.periodDays, basePriceAmount + discount, promoCode, discount, basePriceAmount)
        })
    }
}
