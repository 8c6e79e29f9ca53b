package uz.clubtime.data.tuya

/**
 * The code is the lookup key for fromCode, so codes must stay unique; base is the OpenAPI host
 * root with no trailing slash. The system property `clubtime.tuya.base` (the Tuya cloud stand-in)
 * replaces the hosts: the region is then served under `<base>/<code>`.
 */
enum class TuyaRegion(val code: String, val label: String, private val host: String) {
    WEU("weu", "Western Europe", "https://openapi-weaz.tuyaeu.com"),
    EU("eu", "Central Europe", "https://openapi.tuyaeu.com"),
    IN("in", "India", "https://openapi.tuyain.com"),
    US("us", "Western America", "https://openapi.tuyaus.com"),
    USE("use", "Eastern America", "https://openapi-ueaz.tuyaus.com"),
    CN("cn", "China", "https://openapi.tuyacn.com"),
    SG("sg", "Singapore", "https://openapi-sg.iotbing.com");

    val base: String get() = System.getProperty("clubtime.tuya.base")?.let { "$it/$code" } ?: host

    companion object {
        /**
         * Matching is exact and case-sensitive; a null or unrecognised code yields null rather
         * than a fallback region.
         */
        fun fromCode(code: String?): TuyaRegion? = entries.firstOrNull { it.code == code }
    }
}
