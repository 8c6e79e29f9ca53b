/*
 * Renders the card-linking flow from an AutopayViewModel's state and sends each user action back
 * to it as an AutopayEvent, so the screen keeps no state of its own. Which body shows is decided
 * by state.cardStep, so moving between the number form and the code entry is done by the view
 * model, not here. A non-null cardAdded is handed back with ConsumeCardAdded before onFinish runs,
 * and leaving through back sends ResetAddCard before onBack.
 */
package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import uz.clubtime.presentation.components.ScreenScaffold

/** The desktop's call shape: [onDone] follows a linked card. */
@Composable
fun AddCardScreen(onBack: () -> Unit, onDone: () -> Unit) = AddCardScreen(onBack = onBack, onFinish = onDone)

/**
 * Links a card in two steps: number and expiry, then the SMS code the bank sends to the card's
 * phone; [onFinish] runs once the card is linked.
 */
@Composable
fun AddCardScreen(
    onBack: () -> Unit,
    onFinish: () -> Unit,
    vm: AutopayViewModel = koinViewModel(),
) {
    val s = LocalStrings.current
    val c = AppTheme.colors
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on cardAdded, so the effect reruns only when that value changes; ConsumeCardAdded is
    // sent before onFinish so the view model gets the signal back while this screen is still
    // composed.
    LaunchedEffect(state.cardAdded) {
        if (state.cardAdded != null) { vm.onEvent(AutopayEvent.ConsumeCardAdded); onFinish() }
    }
    // The scaffold's back action tells the view model the flow was abandoned before navigation
    // moves away.
    val leave = { vm.onEvent(AutopayEvent.ResetAddCard); onBack() }

    ScreenScaffold(s.addCard, leave) {
        when (state.cardStep) {
            CardStep.FORM -> {
                DigitsField(state.number, { vm.onEvent(AutopayEvent.SetNumber(it)) }, s.cardNumber)
                // The caption joins the detected brand label and the formatted number with two
                // spaces; when detectCardBrand finds no brand, listOfNotNull drops it and only the
                // number shows.
                Text(
                    listOfNotNull(detectCardBrand(state.number)?.label, formatCardNumber(state.number)).joinToString("  "),
                    color = c.text2, style = AppTheme.type.caption,
                )
                DigitsField(state.expire, { vm.onEvent(AutopayEvent.SetExpire(it)) }, s.cardExpire)
                Text(formatExpire(state.expire), color = c.text2, style = AppTheme.type.caption)
                Spacer(Modifier.height(12.dp))
                BillingErrorText(state.error) { vm.onEvent(AutopayEvent.DismissError) }
                // The button stays disabled until the view model's canSubmitCard allows it.
                PrimaryButton(s.stockPinSend, { vm.onEvent(AutopayEvent.SubmitCard) }, enabled = state.canSubmitCard)
            }
            CardStep.OTP -> {
                Text("${s.codeSentTo} ${state.phoneMasked}", color = c.text, style = AppTheme.type.body)
                DigitsField(state.otpInput, { vm.onEvent(AutopayEvent.SetOtp(it)) }, s.smsCode)
                Spacer(Modifier.height(12.dp))
                BillingErrorText(state.error) { vm.onEvent(AutopayEvent.DismissError) }
                PrimaryButton(s.confirm, { vm.onEvent(AutopayEvent.ConfirmOtp) }, enabled = state.canConfirmOtp)
                // Resend is enabled only when the countdown is at 0 and no request is running;
                // while it counts, the label shows the seconds left, e.g. 42 appears as "(42)"
                // after the resend text.
                TextButton(onClick = { vm.onEvent(AutopayEvent.ResendCode) }, enabled = state.resendSeconds == 0 && !state.busy) {
                    Text(if (state.resendSeconds > 0) "${s.resend} (${state.resendSeconds})" else s.resend)
                }
                // Goes back to the number form inside this same screen rather than leaving it.
                TextButton(onClick = { vm.onEvent(AutopayEvent.BackToForm) }) { Text(s.tourBack) }
            }
        }
    }
}
