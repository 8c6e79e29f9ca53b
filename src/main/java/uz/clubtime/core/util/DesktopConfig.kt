/*
 * Loads bundled desktop settings once, on first use, and exposes each key with a fallback when it
 * is absent.
 */
package uz.clubtime.core.util

import java.util.Properties

object DesktopConfig {
    // Nastroyki iz resursa; oshibki chteniya ignoriruyutsya.
    private val props: Properties by lazy {
        // If the resource is missing or loading throws, the properties stay empty and every getter
        // returns its fallback.
        Properties().also { p ->
            runCatching {
                DesktopConfig::class.java
                    .getResourceAsStream("/desktop-config.properties")
                    ?.use { p.load(it) }
            }
        }
    }

    val version: String get() = props.getProperty("version") ?: "dev"
    /**
     * A non-numeric value such as "1.2" also falls back to 0.
     */
    val versionCode: Int get() = props.getProperty("versionCode")?.toIntOrNull() ?: 0
    val googleClientId: String get() = props.getProperty("googleClientId") ?: ""
    val googleClientSecret: String get() = props.getProperty("googleClientSecret") ?: ""
    val gaMeasurementId: String get() = props.getProperty("gaMeasurementId") ?: ""
    val gaApiSecret: String get() = props.getProperty("gaApiSecret") ?: ""
}
