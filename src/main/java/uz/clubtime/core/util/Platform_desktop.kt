package uz.clubtime.core.util

actual val isDebugBuild: Boolean = true
actual fun diagStartRoute(): String = System.getProperty("clubtime.startRoute").orEmpty()
actual fun diagStartTab(): String = System.getProperty("clubtime.startTab").orEmpty()
actual fun diagMobileUi(): Boolean = System.getProperty("clubtime.mobileUi") == "1"
actual fun diagSheetSpec(): String =
    System.getProperty("clubtime.sheet").orEmpty().also {
        // Cleared after the first non-blank read, so the sheet spec is applied only once per
        // process.
        if (it.isNotBlank()) System.clearProperty("clubtime.sheet")
    }
