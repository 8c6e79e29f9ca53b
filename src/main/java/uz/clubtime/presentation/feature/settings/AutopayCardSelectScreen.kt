/*
 * Drives the autopay enable flow from AutopayViewModel state: it loads for the plan code and
 * promo, lets the user pick a saved card and check a promo, then sends Enable and reacts to the
 * resulting charge. The screen reads cardAdded and autoAddPlanPending so that a freshly linked
 * card's signal is consumed here and the automatic jump to the add-card screen is guarded per
 * plan. The charge status then picks the bottom of the screen: "paid" shows success and a Done
 * button that calls onPaid, "pending" shows a waiting note, and anything else shows the enable
 * button with any charge error.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.viewmodel.koinViewModel
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.presentation.components.ScreenScaffold

/** The compact navigation's call shape: [pkg] is the plan code, [onPopToRoot] follows a paid charge. */
@Composable
fun AutopayCardSelectScreen(
    pkg: String,
    promo: String?,
    onBack: () -> Unit,
    onAddCard: () -> Unit,
    onPopToRoot: () -> Unit,
) = AutopayCardSelectScreen(planCode = pkg, promo = promo, onBack = onBack, onAddCard = onAddCard, onPaid = onPopToRoot)

/**
 * Turns on autopay for [planCode] with a saved card: pick the card (or add one; with no card the
 * add-card screen opens once by itself), check a promo, see the first charge, then enable.
 */
@Composable
fun AutopayCardSelectScreen(
    planCode: String,
    promo: String?,
    onBack: () -> Unit,
    onAddCard: () -> Unit,
    onPaid: () -> Unit,
    vm: AutopayViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on planCode and promo, so a different plan or promo sends Load again, while
    // recomposition with the same arguments does not.
    LaunchedEffect(planCode, promo) { vm.onEvent(AutopayEvent.Load(planCode, promo)) }
    // A card linked on the add-card screen shows up here as cardAdded, and this screen hands that
    // signal back as well.
    LaunchedEffect(state.cardAdded) { if (state.cardAdded != null) vm.onEvent(AutopayEvent.ConsumeCardAdded) }
    // Keys are cardsLoaded and whether the list is empty, so this reruns when loading finishes or
    // the list flips between empty and filled.
    LaunchedEffect(state.cardsLoaded, state.cards.isEmpty()) {
        // All four must hold: cards loaded, none saved, no error (so a failed load is not read as
        // "no cards"), and autoAddPlanPending differs from this plan; AutoAddOpened passes the
        // plan code that this last check compares against.
        if (state.cardsLoaded && state.cards.isEmpty() && state.error == null && state.autoAddPlanPending != planCode) {
            vm.onEvent(AutopayEvent.AutoAddOpened(planCode))
            onAddCard()
        }
    }
    // Leaving sends LeaveFlow first, then navigates back.
    val leave = { vm.onEvent(AutopayEvent.LeaveFlow); onBack() }
    // While planOf returns null, the plan block and promo row are hidden and the enable button
    // stays disabled.
    val plan = state.planOf(planCode)

    ScreenScaffold(s.paySrcAuto, leave) {
        if (plan != null) {
            Text(plan.name, color = c.text, style = AppTheme.type.cardTitle)
            state.firstChargeOf(plan)?.let { AmountLine(s.firstCharge, it, strong = true) }
            // scheduledAt is in epoch milliseconds; it is shown as a date in the device's current
            // time zone, so the same instant can fall on a different day elsewhere.
            state.scheduledAt(plan)?.let { at ->
                val d = Instant.fromEpochMilliseconds(at).toLocalDateTime(TimeZone.currentSystemDefault()).date
                Text("${s.chargedOn} $d", color = c.text2, style = AppTheme.type.caption)
            }
            Spacer(Modifier.height(8.dp))
            PromoRow(
                state.promoInput, state.promoResult, state.promoBusy,
                { vm.onEvent(AutopayEvent.SetPromoInput(it)) }, { vm.onEvent(AutopayEvent.ApplyPromo(planCode)) },
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(s.cards, color = c.muted, style = AppTheme.type.caption)
        // The spinner shows until cardsLoaded is true; the card list and the add-card row are
        // drawn below it either way.
        if (!state.cardsLoaded) CircularProgressIndicator(Modifier.padding(16.dp), color = c.text2)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            state.cards.forEach { card ->
                ChoiceBox(card.id == state.selectedCardId, { vm.onEvent(AutopayEvent.SelectCard(card.id)) }) { CardLine(card) }
            }
            ManageActionRow(Icons.Filled.Add, s.addCard, c.accent, onAddCard)
        }
        Spacer(Modifier.height(12.dp))
        BillingErrorText(state.error) { vm.onEvent(AutopayEvent.DismissError) }
        // A null charge or any status other than "paid" or "pending" falls through to the else
        // branch.
        when (state.charge?.status) {
            "paid" -> {
                Text(s.msgPaymentAccepted, color = c.free, style = AppTheme.type.bodyStrong)
                PrimaryButton(s.tourDone, { vm.onEvent(AutopayEvent.DismissCharge); onPaid() })
            }
            "pending" -> Text(s.chargePending, color = c.text2, style = AppTheme.type.body)
            else -> {
                // This error belongs to the charge, so tapping it sends DismissCharge, while the
                // form error above uses DismissError.
                state.charge?.error?.let { BillingErrorText(it) { vm.onEvent(AutopayEvent.DismissCharge) } }
                // Enable needs a known plan, a selected card and no request in flight.
                PrimaryButton(
                    s.enableAutopay, { vm.onEvent(AutopayEvent.Enable(planCode)) },
                    enabled = plan != null && state.selectedCardId != null && !state.busy,
                )
            }
        }
    }
}
