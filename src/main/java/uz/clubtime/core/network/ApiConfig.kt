package uz.clubtime.core.network

object ApiConfig {

    /** Platform site root (privacy / terms pages). */
    const val SITE_URL = "https://api.venue-booking.example"

    /** API base. */
    const val BASE_URL = "$SITE_URL/api/v1"

    /**
     * Runtime override of the API base.
     * Null = use BASE_URL.
     */
    var baseUrlOverride: String? = null
    /**
     * Read on every access, so setting baseUrlOverride takes effect for later lookups; the const
     * values never change at runtime.
     */
    val baseUrl: String
        get() = baseUrlOverride ?: BASE_URL

    /** Публичные страницы сайта. */
    const val PRIVACY_URL = "$SITE_URL/privacy"
    const val TERMS_URL = "$SITE_URL/terms"
}
