package uz.clubtime.core.util

import java.io.File
import java.net.URI
import uz.clubtime.core.network.ApiConfig

object DesktopProfile {
    const val LOCAL_TEST: String = "localtest"

    /** "localtest" in the test profile, otherwise null. */
    val name: String?
        get() = System.getProperty("clubtime.profile")?.takeIf { it == LOCAL_TEST }
    val isLocalTest: Boolean
        get() = name == LOCAL_TEST

    /** Per-profile data dir, created on access. */
    val dataDir: File
        get() = File(System.getProperty("user.home"), if (name != null) ".clubtime-$name" else ".clubtime").apply { mkdirs() }

    /** Per-profile Java-prefs node. */
    val prefsNode: String
        get() = if (name != null) "uz.clubtime.$name" else "uz.clubtime"

    /**
     * Activates localtest mode: API points at [url] (loopback only) and
     * the profile is stored as a system property.
     * Returns false when [url] isn't a local http(s) address.
     */
    fun enableLocalTest(url: String): Boolean {
        // A malformed URL returns false instead of throwing.
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        // Only these two exact host strings pass; a missing host is null and fails too.
        val ok = uri.scheme in setOf("http", "https") && uri.host in setOf("127.0.0.1", "localhost")
        if (!ok) return false
        // Once this is set, name, dataDir and prefsNode switch to the localtest variants for the
        // rest of the process.
        System.setProperty("clubtime.profile", LOCAL_TEST)
        ApiConfig.baseUrlOverride = url.trim().trimEnd('/') + "/api/v1"
        return true
    }
}
