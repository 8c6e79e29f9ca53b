package uz.clubtime.presentation.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import uz.clubtime.core.util.MoneyFormat

/** Shared keyboard presets for all dialogs. */
object AppKeyboard {
    /**
     * Sentence capitalization for names; plain below leaves text unchanged.
     */
    val name = KeyboardOptions(
        capitalization = KeyboardCapitalization.Sentences,
        keyboardType = KeyboardType.Text,
    )
    val plain = KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        keyboardType = KeyboardType.Text,
    )
    val number = KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        keyboardType = KeyboardType.Number,
    )
    /**
     * Private so callers go through money, which picks decimal or number by currency.
     */
    private val decimal = KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        keyboardType = KeyboardType.Decimal,
    )
    // Money fields use the decimal keypad only when the currency has
    // fractional digits (MoneyFormat.decimals > 0).
    val money: KeyboardOptions
        get() = if (MoneyFormat.decimals > 0) decimal else number
}
