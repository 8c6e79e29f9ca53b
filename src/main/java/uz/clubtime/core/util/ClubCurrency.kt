package uz.clubtime.core.util

import kotlinx.datetime.TimeZone

/**
 * Best-effort guess of the club's currency from the client's own machine,
 * based on the system timezone ID with the device currency as fallback.
 */
object ClubCurrency {
    /** Best-effort; null only if nothing identifies the region. Never throws. */
    val current: String? by lazy {
        // Each lookup is wrapped separately so one failing source still leaves the other for
        // guess().
        val zoneId = runCatching { TimeZone.currentSystemDefault().id }.getOrNull()
        val localeCurrency = runCatching { deviceCurrencyCode() }.getOrNull()
        guess(zoneId, localeCurrency)
    }

    /**
     * Timezone IDs (plus legacy aliases where one exists) mapped to their
     * currency. Unmapped zones fall through to the device currency.
     */
    private val ZONE_CURRENCY: Map<String, String> = buildMap {
        // Uzbekistan
        zones("UZS", "Asia/Tashkent", "Asia/Samarkand")
        // Kazakhstan
        zones("KZT", "Asia/Almaty", "Asia/Qostanay", "Asia/Aqtobe", "Asia/Aqtau", "Asia/Atyrau", "Asia/Oral", "Asia/Qyzylorda")
        // Russia
        zones(
            "RUB",
            "Europe/Moscow",
            "Europe/Kaliningrad",
            "Europe/Samara", "Europe/Volgograd", "Europe/Saratov", "Europe/Ulyanovsk", "Europe/Astrakhan",
            "Europe/Kirov", "Asia/Yekaterinburg",
            "Asia/Omsk", "Asia/Novosibirsk", "Asia/Barnaul", "Asia/Tomsk", "Asia/Novokuznetsk",
            "Asia/Krasnoyarsk", "Asia/Irkutsk", "Asia/Chita", "Asia/Yakutsk", "Asia/Khandyga",
            "Asia/Vladivostok", "Asia/Ust-Nera",
            "Asia/Magadan", "Asia/Sakhalin", "Asia/Srednekolymsk", "Asia/Kamchatka", "Asia/Anadyr",
        )
        // Central Asia / Caucasus / Eastern Europe
        zones("KGS", "Asia/Bishkek")
        zones("TJS", "Asia/Dushanbe")
        zones("TMT", "Asia/Ashgabat")
        zones("AMD", "Asia/Yerevan")
        zones("AZN", "Asia/Baku")
        zones("GEL", "Asia/Tbilisi")
        zones("BYN", "Europe/Minsk")
        zones("MDL", "Europe/Chisinau")
        // Both the current and the legacy ID are listed because a system may report either.
        zones("UAH", "Europe/Kyiv", "Europe/Kiev")
        // Turkey
        zones("TRY", "Europe/Istanbul")
        // East Asia
        zones("JPY", "Asia/Tokyo")
        zones("KRW", "Asia/Seoul")
        // Southeast Asia
        zones("VND", "Asia/Ho_Chi_Minh", "Asia/Saigon")
        zones("IDR", "Asia/Jakarta", "Asia/Makassar", "Asia/Jayapura", "Asia/Pontianak")
    }

    /** Maps each of [ids] to [currency]. */
    private fun MutableMap<String, String>.zones(currency: String, vararg ids: String) {
        // A later put for the same ID replaces the earlier currency, so each ID should appear
        // once.
        ids.forEach { put(it, currency) }
    }

    /**
     * Pure version of [current]: the timezone map wins; otherwise the
     * upper-cased region currency if it is a 3-letter code.
     */
    fun guess(timeZoneId: String?, regionCurrency: String?): String? =
        ZONE_CURRENCY[timeZoneId] ?: regionCurrency?.uppercase()?.takeIf { it.length == 3 }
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
