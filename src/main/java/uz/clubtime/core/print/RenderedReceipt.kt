/*
 * Holds one receipt's text, pixel sizes, QR content and paper layout as immutable values.
 */
package uz.clubtime.core.print

/**
 * Only tailFeedMm (20) and leftOffsetMm (0) have defaults, and only dateLine and total may be
 * null.
 */
data class RenderedReceipt(
    val header: String,
    val headerPx: Int,
    val rowPx: Int,
    val totalPx: Int,
    val qrPx: Int,
    val dateLine: String?,
    val rows: List<Pair<String, String>>,
    val extra: String,
    val total: Pair<String, String>?,
    val footer: List<String>,
    val qrUrl: String,
    val qrCaption: String,
    val columns: Int,
    val tailFeedMm: Int = 20,
    /** Left offset in mm. */
    val leftOffsetMm: Int = 0,
)
