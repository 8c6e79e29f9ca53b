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
