package uz.clubtime.core.util

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import uz.clubtime.core.prefs.AppPreferences

/**
 * Money formatting/parsing over integer minor units. The default number of decimals comes
 * from [MoneyFormat.decimals]; negative amounts keep a leading '-'.
 */

/** Club-wide money decimals (minor units per unit = 10^decimals); 0 for e.g. UZS, 2 for e.g. USD. */
object MoneyFormat {
    private var prefs: AppPreferences? = null
    private var chosen by mutableIntStateOf(0)

    /** Compose state, so screens follow a change; kept in [AppPreferences] for the next start. */
    var decimals: Int
        get() = chosen
        set(value) { chosen = value; prefs?.moneyDecimals = value }

    fun attach(preferences: AppPreferences) { prefs = preferences; chosen = preferences.moneyDecimals }
}

/** Price labels with the currency word. */
object Formatters {
    fun som(amount: Long): String = "${formatMoney(amount)} so'm"
}

private const val GROUP_SEPARATOR = ' '
private const val DECIMAL_SEPARATOR = '.'

/** [formatMoney] with the configured [MoneyFormat.decimals]. */
fun Long.formatMoney(): String = formatMoney(MoneyFormat.decimals)

@JvmName("formatMoneyOf")
fun formatMoney(amount: Long): String = amount.formatMoney()

/** Whole units only, no decimal part. */
fun Long.formatSubPrice(): String = formatMoney(0)

@JvmName("formatSubPriceOf")
fun formatSubPrice(amount: Long): String = amount.formatSubPrice()

/** Thousands-grouped integer minor units for the money label, e.g. 125400 dec=2 -> "1 254.00". */
fun Long.formatMoney(decimals: Int): String {
    val negative = this < 0
    val abs = kotlin.math.abs(this)
    val unit = pow10(decimals)
    val whole = (abs / unit).toString()
    val grouped = StringBuilder()
    val n = whole.length
    for (i in 0 until n) {
        // A separator goes before each digit that leaves a multiple of three digits to its right,
        // e.g. "1254" -> "1 254".
        if (i > 0 && (n - i) % 3 == 0) grouped.append(GROUP_SEPARATOR)
        grouped.append(whole[i])
    }
    if (decimals > 0) {
        grouped.append(DECIMAL_SEPARATOR)
        val frac = (abs % unit).toString()
        // Pads the fraction to full width, so 5 minor units at dec=2 read ".05", not ".5".
        grouped.append(frac.padStart(decimals, '0'))
    }
    val out = grouped.toString()
    // The sign is added after grouping because the digits come from the absolute value.
    return if (negative) "-$out" else out
}

/**
 * Parses an entered amount into integer minor units. Whitespace is ignored and ',' is read
 * as '.'; anything else but digits yields null.
 */
fun parseMoney(text: String, decimals: Int = MoneyFormat.decimals): Long? {
    val clean = text.filterNot { it.isWhitespace() }.replace(',', '.')
    if (clean.isEmpty()) return null
    val whole = clean.substringBefore('.')
    val frac = clean.substringAfter('.', "")
    if (whole.any { !it.isDigit() } || frac.any { !it.isDigit() }) return null
    if (whole.isEmpty() && frac.isEmpty()) return null
    // A leading separator such as ".5" leaves the whole part empty, which counts as 0.
    val w = if (whole.isEmpty()) 0L else whole.toLongOrNull() ?: return null
    if (decimals <= 0) return w // decimals <= 0: ЦЕЛОЕ; хвост после '.' игнорируем
    // Extra fraction digits are truncated, not rounded: "1.239" at dec=2 gives 123.
    val f = frac.take(decimals).padEnd(decimals, '0').toLong()
    return w * pow10(decimals) + f
}

@JvmName("parseMoneyExt")
fun String.parseMoney(decimals: Int = MoneyFormat.decimals): Long? = parseMoney(this, decimals)

/**
 * Live filter for the money input. decimals>0: keep digits + ONE decimal separator,
 * cap decimals, cap whole digits. decimals<=0: digits ONLY, capped to [maxWhole].
 */
fun sanitizeMoneyInput(
    text: String,
    decimals: Int = MoneyFormat.decimals,
    maxWhole: Int = 9,
): String {
    if (decimals <= 0) return text.filter { it.isDigit() }.take(maxWhole)
    val normalized = text.replace(',', '.').filter { it.isDigit() || it == '.' }
    val sep = normalized.indexOf('.')
    if (sep < 0) return normalized.take(maxWhole)
    val whole = normalized.substring(0, sep).take(maxWhole)
    // Every separator after the first is dropped here, so "1.2.3" becomes "1.23".
    val frac = normalized.substring(sep + 1).filter { it.isDigit() }.take(decimals)
    // The trailing separator is kept, so "12." stays "12." while the amount is being typed.
    return "$whole.$frac"
}

/**
 * Plain number (no group) for prefilling the money input — from integer minor units.
 * decimals<=0: ЦЕЛОЕ только — 3000 → "3000"; a zero fraction is dropped as well.
 */
fun Long.toMoneyInput(decimals: Int = MoneyFormat.decimals): String {
    if (decimals <= 0) return this.toString()
    val unit = pow10(decimals)
    val sign = if (this < 0) "-" else ""
    val abs = kotlin.math.abs(this)
    val frac = abs % unit
    // 12050 at dec=2 gives "120.50", while 12000 gives "120".
    return if (frac == 0L) "$sign${abs / unit}" else "$sign${abs / unit}.${frac.toString().padStart(decimals, '0')}"
}

@JvmName("toMoneyInputOf")
fun toMoneyInput(amount: Long, decimals: Int = MoneyFormat.decimals): String = amount.toMoneyInput(decimals)

/** Integer minor units per currency unit (10^decimals). */
fun moneyUnit(decimals: Int = MoneyFormat.decimals): Long = pow10(decimals)

/** 10^n, n clamped to [0,6]. */
private fun pow10(n: Int): Long {
    var r = 1L
    // The clamp keeps 10^n within Long and makes negative decimals act as 0.
    for (i in 0 until n.coerceIn(0, 6)) r *= 10L
    return r
}
