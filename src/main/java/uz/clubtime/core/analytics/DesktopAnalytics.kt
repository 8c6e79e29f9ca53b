package uz.clubtime.core.analytics

import uz.clubtime.core.util.DesktopConfig
import uz.clubtime.core.util.DesktopProfile

/**
 * Desktop analytics bootstrap — installs a [MeasurementProtocolSink] when the
 * GA4 credentials are set in [uz.clubtime.core.util.DesktopConfig].
 * No credentials, or a local test profile → analytics stays off.
 */
object DesktopAnalytics {
    fun init() {
        val id = DesktopConfig.gaMeasurementId
        val secret = DesktopConfig.gaApiSecret
        // Both credentials are required; either one blank leaves no sink installed, so all
        // Analytics calls return early.
        if (id.isBlank() || secret.isBlank()) return
        if (DesktopProfile.isLocalTest) return
        // Each call appends another sink, so calling init twice would send every event twice.
        Analytics.install(MeasurementProtocolSink(id, secret))
    }
}
