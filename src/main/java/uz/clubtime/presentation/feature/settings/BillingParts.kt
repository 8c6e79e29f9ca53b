/*
 * Small composables shared by the billing screens: amount lines, promo entry, selectable boxes,
 * saved-card rows, number fields and error text. Each one draws only the values passed in and
 * reports taps and typing through callbacks, leaving validation and requests to the caller's view
 * model. Colours and type come from AppTheme and text from LocalStrings, so the parts follow the
 * current theme and language.
 */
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
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatSubPrice
import uz.clubtime.data.remote.dto.CardDto
import uz.clubtime.data.remote.dto.PromoCheckResponseDto

/** A label and an amount on one line (price, discount, total). */
@Composable
internal fun AmountLine(label: String, amount: Long, color: Color = AppTheme.colors.text, strong: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the spare width (weight 1f), which pushes the amount to the row's end so
        // amounts line up across stacked lines.
        Text(label, color = AppTheme.colors.text2, style = AppTheme.type.body, modifier = Modifier.weight(1f))
        // The amount reaches formatSubPrice unchanged, including the negative values callers pass
        // for discounts.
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
    val s = LocalStrings.current
    val c = AppTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(input, onInput, Modifier.weight(1f), singleLine = true, label = { Text(s.promoCode) })
        // Apply is disabled while a check runs or while the input is blank, which counts
        // whitespace-only input as blank.
        TextButton(onClick = onApply, enabled = !busy && input.isNotBlank()) { Text(s.applyPromo) }
    }
    when {
        result == null -> Unit
        !result.valid -> Text(s.promoRefused, color = c.over, style = AppTheme.type.caption)
        result.bonusDays > 0 -> Text("+${result.bonusDays} ${s.bonusDays}", color = c.free, style = AppTheme.type.caption)
    }
}

/** Selectable box (plan or card). */
@Composable
internal fun ChoiceBox(selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    val c = AppTheme.colors
    // Selection is shown only by the border, 2dp accent versus 1dp hairline. Clip comes before
    // background and clickable so the fill and the ripple share the rounded corners, and padding
    // comes last so the whole box, padding included, is tappable.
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
            // When this is the autopay card, the autopay label is appended after the expiry with a
            // dot separator.
            Text(card.expire + if (card.isAutopay) "  · ${LocalStrings.current.paySrcAuto}" else "", color = c.muted, style = AppTheme.type.caption)
        }
        trailing()
    }
}

/** A digits-only text field. */
@Composable
internal fun DigitsField(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    // The number keyboard only changes which keyboard appears; the field itself does not filter,
    // so any filtering to digits is left to whoever receives onChange.
    OutlinedTextField(
        value, onChange, modifier.fillMaxWidth(), singleLine = true, label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/** A refusal shown under a form; tapping it dismisses it. */
@Composable
internal fun BillingErrorText(code: String?, onDismiss: () -> Unit) {
    // A null code means there is no error, and nothing is drawn.
    if (code == null) return
    // The code is turned into a localized message by billingError; the text spans the full width
    // so the whole line is a tap target for dismissal.
    Text(
        LocalStrings.current.billingError(code), color = AppTheme.colors.over, style = AppTheme.type.caption,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onDismiss).padding(vertical = 6.dp),
    )
}
