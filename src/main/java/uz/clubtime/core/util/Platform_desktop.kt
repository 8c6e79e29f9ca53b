/*
 * Diagnostic start options come from JVM system properties, and a missing property yields empty
 * text or false.
 */
package uz.clubtime.core.util

fun isDebugBuild(): Boolean = true
fun diagStartRoute(): String = System.getProperty("clubtime.startRoute").orEmpty()
fun diagStartTab(): String = System.getProperty("clubtime.startTab").orEmpty()
fun diagMobileUi(): Boolean = System.getProperty("clubtime.mobileUi") == "1"
fun diagSheetSpec(): String =
    System.getProperty("clubtime.sheet").orEmpty().also {
        // A nonblank spec is cleared after it is read, so only the first call returns it.
        if (it.isNotBlank()) System.clearProperty("clubtime.sheet")
    }
