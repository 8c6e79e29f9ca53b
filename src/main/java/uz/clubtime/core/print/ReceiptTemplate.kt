package uz.clubtime.core.print

import kotlinx.serialization.Serializable

/** User-editable receipt layout: which rows print, texts, QR link, sizes (px) and paper offsets (mm). */
@Serializable
data class ReceiptTemplate(
    val showStation: Boolean = true,
    val showStartTime: Boolean = true,
    val showEndTime: Boolean = true,
    val showDuration: Boolean = true,
    val showGameCost: Boolean = true,
    val showBar: Boolean = true,
    val showDiscount: Boolean = true,
    val showPayMethod: Boolean = true,
    val showTotal: Boolean = true,
    val headerText: String = "",
    val footerLines: List<String> = emptyList(),
    val contact: String = "",
    val qrKind: QrKind = QrKind.NONE,
    /** Telegram/Instagram handle or a full URL, per [qrKind]. */
    val qrHandle: String = "",
    val qrCaption: String = "",
    /** Paper width: 58 or 80 mm. */
    val paperMm: Int = 58,
    val headerPx: Int = 32,
    val rowPx: Int = 22,
    val totalPx: Int = 28,
    val qrPx: Int = 200,
    val tailFeedMm: Int = 20,
    val leftOffsetMm: Int = 0,
) {
    /** The QR link, blank when no QR is printed. */
    fun qrUrl(): String {
        val h = qrHandle.trim().removePrefix("@")
        if (h.isEmpty()) return ""
        return when (qrKind) {
            // NONE prints no QR even when a handle is set.
            QrKind.NONE -> ""
            QrKind.TELEGRAM -> "https://t.me/$h"
            QrKind.INSTAGRAM -> "https://instagram.com/$h"
            // Used as typed: no scheme is added, so a bare domain stays without one.
            QrKind.URL -> h
        }
    }

    /** Characters per line: 48 on 80 mm paper, 32 on 58 mm. */
    fun columns(): Int = if (paperMm >= 80) 48 else 32
}
