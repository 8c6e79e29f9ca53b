/*
 * Pure helpers for the card form: brand detection from leading digits, display formatting of
 * number and expiry, and a month range check.
 */
package uz.clubtime.presentation.feature.settings

const val OTP_LENGTH = 6
private const val DAY_MS = 86_400_000L
private const val SCHEDULE_GAP_MS = 300_000L

/** Card brand detection by BIN prefix. */
fun detectCardBrand(digits: String): CardBrand? {
    // Dropping non-digits lets spaced input such as '8600 1234' still match.
    val d = digits.filter { it.isDigit() }
    return when {
        d.startsWith("9860") -> CardBrand.HUMO
        d.startsWith("8600") || d.startsWith("5614") -> CardBrand.UZCARD
        d.startsWith("4") -> CardBrand.VISA
        // The length guard keeps toInt off an empty string; '53…' gives 53, so Mastercard.
        d.length >= 2 && d.take(2).toInt() in 51..55 -> CardBrand.MASTERCARD
        d.length >= 4 && d.take(4).toInt() in 2221..2720 -> CardBrand.MASTERCARD
        else -> null
    }
}

/** Render '1234567812345678' as '1234 5678 1234 5678'. */
fun formatCardNumber(digits: String): String =
    digits.chunked(4).joinToString(" ")

/** Render '1224' as '12/24'. */
fun formatExpire(digits: String): String =
    if (digits.length <= 2) digits else "${digits.take(2)}/${digits.drop(2)}"

/** MM-YY valid iff month ∈ [1..12]. Pure. */
fun expireMonthValid(mmyy: String): Boolean {
    // Only the first two characters are read, so a lone '1' passes as month 1.
    val mm = mmyy.take(2).toIntOrNull() ?: return false
    return mm in 1..12
}
