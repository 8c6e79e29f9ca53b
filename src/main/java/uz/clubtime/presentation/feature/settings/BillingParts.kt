package uz.clubtime.presentation.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatSubPrice
import uz.clubtime.data.remote.dto.CardDto
import uz.clubtime.data.remote.dto.PromoCheckResponseDto

/**
 * Subscription and card labels that the UI text catalogue ([uz.clubtime.core.i18n.Strings]) does
 * not hold yet; English until the catalogues get them.
 */
internal object BillingTexts {
    const val PLANS = "Plans"
    const val CURRENT = "Current plan"
    const val TRIAL = "Trial"
    const val NO_PLAN = "No paid plan"
    const val DAYS_LEFT = "days left"
    const val STATIONS = "stations"
    const val PER_MONTH = "/ month"
    const val AUTO = "Autopay"
    const val ONCE = "One-time"
    const val PROMO = "Promo code"
    const val APPLY = "Apply"
    const val PROMO_REFUSED = "This code is not valid"
    const val BASE = "Price"
    const val DISCOUNT = "Discount"
    const val BONUS_DAYS = "bonus days"
    const val CONTINUE = "Continue"
    const val CANCEL_SUB = "Cancel subscription"
    const val RESTORE = "Restore purchases"
    const val AUTOPAY_ON = "Autopay is on"
    const val AUTOPAY_OFF = "Turn off autopay"
    const val PAY_METHOD = "Payment method"
    const val PAY_ONLINE = "Online payment (Click)"
    const val PAY = "Pay"
    const val OPENING_IN = "Opening the payment page in"
    const val WAITING = "Waiting for the payment to be confirmed"
    const val OPEN_AGAIN = "Open the payment page"
    const val CANCEL_ORDER = "Cancel this order"
    const val PRICE_CHANGED = "The price has changed. Go back and check it again."
    const val PAY_FAILED = "The payment could not be started"
    const val CARDS = "Cards"
    const val ADD_CARD = "Add a card"
    const val CARD_NUMBER = "Card number"
    const val CARD_EXPIRE = "Expiry (MM/YY)"
    const val SEND_CODE = "Send code"
    const val CODE_SENT = "Enter the code sent to"
    const val SMS_CODE = "SMS code"
    const val CONFIRM = "Confirm"
    const val RESEND = "Send again"
    const val FIRST_CHARGE = "First charge"
    const val CHARGE_ON = "Charged on"
    const val ENABLE = "Turn on autopay"
    const val CHARGE_PENDING = "The charge is being processed"
    const val MAKE_AUTOPAY = "Use for autopay"
    const val DELETE_CARD = "Delete this card?"
    const val DELETE = "Delete"

    /** Reason a billing request was refused. */
    fun error(code: String) = when (code) {
        "network" -> "No connection to the server"
        "unavailable" -> "Card payments are not available right now"
        "card_invalid" -> "The card was refused"
        "otp_invalid", "card_otp_invalid" -> "Wrong code"
        "already_lifetime" -> "The club already has a lifetime plan"
        "payment_in_progress" -> "Another payment is already in progress"
        "change_plan_disable_first" -> "Turn off autopay before changing the plan"
        "confirm_failed" -> "The purchase could not be confirmed"
        "restore_none" -> "There is no purchase to restore"
        "google_pending" -> "The purchase is waiting for confirmation"
        "google_other_account" -> "The purchase belongs to another Google account"
        else -> "Request refused ($code)"
    }
}

/** A label and an amount on one line (price, discount, total). */
@Composable
internal fun AmountLine(label: String, amount: Long, color: Color = AppTheme.colors.text, strong: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = AppTheme.colors.text2, style = AppTheme.type.body, modifier = Modifier.weight(1f))
        Text(formatSubPrice(amount), color = color, style = if (strong) AppTheme.type.bodyStrong else AppTheme.type.body)
    }
}

/** Promo field with its Apply button and the result of the last check. */
@Composable
internal fun PromoRow(
    input: String,
    result: PromoCheckResponseDto?,
    busy: Boolean,
    onInput: (String) -> Unit,
    onApply: () -> Unit,
) {
    val c = AppTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(input, onInput, Modifier.weight(1f), singleLine = true, label = { Text(BillingTexts.PROMO) })
        TextButton(onClick = onApply, enabled = !busy && input.isNotBlank()) { Text(BillingTexts.APPLY) }
    }
    when {
        result == null -> Unit
        !result.valid -> Text(BillingTexts.PROMO_REFUSED, color = c.over, style = AppTheme.type.caption)
        result.bonusDays > 0 -> Text("+${result.bonusDays} ${BillingTexts.BONUS_DAYS}", color = c.free, style = AppTheme.type.caption)
    }
}

/** Selectable box (plan or card). */
@Composable
internal fun ChoiceBox(selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    val c = AppTheme.colors
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.surface)
            .border(if (selected) 2.dp else 1.dp, if (selected) c.accent else c.hairline1, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) { content() }
}

/** One saved card: brand, masked number and expiry; [trailing] holds the row's actions. */
@Composable
internal fun CardLine(card: CardDto, trailing: @Composable () -> Unit = {}) {
    val c = AppTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f)) {
            Text("${card.brand}  ${card.number}", color = c.text, style = AppTheme.type.bodyStrong)
            Text(card.expire + if (card.isAutopay) "  · ${BillingTexts.AUTO}" else "", color = c.muted, style = AppTheme.type.caption)
        }
        trailing()
    }
}

/** A digits-only text field. */
@Composable
internal fun DigitsField(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value, onChange, modifier.fillMaxWidth(), singleLine = true, label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/** A refusal shown under a form; tapping it dismisses it. */
@Composable
internal fun BillingErrorText(code: String?, onDismiss: () -> Unit) {
    if (code == null) return
    Text(
        BillingTexts.error(code), color = AppTheme.colors.over, style = AppTheme.type.caption,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onDismiss).padding(vertical = 6.dp),
    )
}
