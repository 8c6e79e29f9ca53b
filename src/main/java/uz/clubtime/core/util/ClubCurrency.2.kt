package uz.clubtime.core.util

/** Strana klienta — glavnaya valyuta kluba (ISO 4217). */
internal object ClubCurrency {
    /**
     * A null value here makes rateHourlyPresets take its null-currency path.
     */
    val current: String?
        get() = TokenRegistry.currentName
}

// Presety stavki za chas v tselyh edinitsah valyuty; v rateHourlyPresets umnozhayutsya na moneyUnit(decimals).
private val HOURLY_RATES: Map<String, List<Long>> = buildMap {
    // Shared by all the codes below. The null-currency fallback in rateHourlyPresets repeats these
    // values, so keep the two in step.
    val western = listOf(5L, 8L, 10L, 15L)
    listOf("USD", "EUR", "GBP", "CHF", "CAD", "AUD", "NZD", "SGD", "AZN")
        .forEach { put(it, western) }

    put("UZS", listOf(30_000L, 50_000L, 70_000L, 100_000L))
    put("KZT",        listOf(1_000L, 1_500L, 2_000L, 3_000L))
    put("RUB",        listOf(300L, 500L, 700L, 1_000L))
    put("KGS",        listOf(200L, 300L, 400L, 500L))
    put("TJS",        listOf(15L,  20L,  30L,  40L))
    put("TMT",        listOf(20L,  30L,  40L,  50L))
    put("AMD",        listOf(1_000L, 1_500L, 2_000L, 3_000L))
    put("GEL",        listOf(10L,  15L,  20L,  30L))
    put("BYN",        listOf(10L,  15L,  20L,  30L))
    put("MDL",        listOf(50L,  80L,  100L, 150L))

    put("UAH", listOf(100L, 150L, 200L, 300L))
    put("TRY", listOf(150L, 200L, 300L, 400L))
    put("PLN", listOf(20L,  30L,  40L,  50L))
    put("CZK", listOf(150L, 200L, 250L, 300L))
    put("HUF", listOf(1_500L, 2_000L, 2_500L, 3_000L))
    listOf("SEK", "NOK", "DKK").forEach { put(it, listOf(60L, 80L, 100L, 150L)) }

    put("JPY", listOf(500L,    800L,    1_000L, 1_500L))
    put("KRW", listOf(8_000L,  10_000L, 12_000L, 15_000L))
    put("CNY", listOf(30L,     40L,     50L,     80L))
    put("VND", listOf(50_000L, 70_000L, 100_000L, 150_000L))
    put("IDR", listOf(30_000L, 50_000L, 70_000L, 100_000L))
    put("INR", listOf(200L,    300L,    400L,     500L))
    put("THB", listOf(100L,    150L,    200L,     300L))
    put("PHP", listOf(150L,    200L,    300L,     400L))
    put("MYR", listOf(10L,     15L,     20L,      30L))

    put("AED", listOf(30L, 40L, 50L, 70L))
    put("SAR", listOf(30L, 40L, 50L, 70L))
    put("BRL", listOf(20L, 30L, 40L, 50L))
    put("MXN", listOf(60L, 80L, 100L, 150L))
}

/**
 * Presety "stavka za chas" v minor-units. Dlya neizvestnoj valyuty:
 *  - currency==null i decimals>0 → western bazis;
 *  - inache → pustoj spisok.
 */
fun rateHourlyPresets(
    currency: String? = ClubCurrency.current,
    decimals: Int = MoneyFormat.decimals,
): List<Long> {
    // A known code uses its own list. An unknown non-null code, or decimals of zero or less, gives
    // an empty list. Only a null currency with decimals above zero falls back to the western list.
    val presets = HOURLY_RATES[currency] ?: when {
        currency != null || decimals <= 0 -> return emptyList()
        else -> listOf(5L, 8L, 10L, 15L)
    }
    // Presets are stored in whole units, so each value is multiplied by moneyUnit(decimals) to
    // give minor units.
    return presets.map { it * moneyUnit(decimals) }
}
