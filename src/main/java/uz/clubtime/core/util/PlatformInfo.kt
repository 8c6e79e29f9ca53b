package uz.clubtime.core.util

private val osName: String get() = System.getProperty("os.name").orEmpty()

/** Platform name sent as X-Platform and to the update API. */
fun appPlatform(): String = when {
    osName.startsWith("Windows", ignoreCase = true) -> "windows"
    osName.contains("Mac", ignoreCase = true) -> "macos"
    else -> "linux"
}

fun appVersionName(): String = DesktopConfig.version

fun appVersionCode(): Int = DesktopConfig.versionCode

fun osVersion(): String = "$osName ${System.getProperty("os.version").orEmpty()}".trim()

/** Desktop builds are never App Store builds. */
fun isAppleStore(): Boolean = false

/** Currency of the default locale, null when the locale has no country. */
fun deviceCurrencyCode(): String? =
    runCatching { java.util.Currency.getInstance(java.util.Locale.getDefault()).currencyCode }.getOrNull()

fun updateNeed(current: Int, latest: Int, min: Int): UpdateNeed = when {
    current < min -> UpdateNeed.REQUIRED
    current < latest -> UpdateNeed.OPTIONAL
    else -> UpdateNeed.NONE
}

/** Diagnostic sandbox (`-Dclubtime.diag=1`): sync, plan check and push are skipped. */
object DiagSandbox {
    val enabled: Boolean get() = System.getProperty("clubtime.diag") == "1"
}
