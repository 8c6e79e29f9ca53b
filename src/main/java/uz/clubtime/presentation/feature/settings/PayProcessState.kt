package uz.clubtime.presentation.feature.settings

/**
 * A fresh state starts in READY with countdown at 3 and no order, URL or block code.
 */
data class PayProcessState(
    val status: PayStatus = PayStatus.READY,
    val countdown: Int = 3,
    val pendingOrderId: String? = null,
    val payUrl: String? = null,
    val urlToOpen: String? = null,
    /** Joriy orderni bekor qilish so‘rovi ketyaptimi. */
    val cancelingOrder: Boolean = false,
    /** Narx o‘zgargani aniqlandimi. */
    val priceChanged: Boolean = false,
    /** Xarid bloklangan sabab kodi. */
    val blockedCode: String? = null,
) {
    /**
     * Only OPENING and WAITING count as busy. Every other status, READY included, is treated as
     * idle.
     */
    val busy get() = status == PayStatus.OPENING || status == PayStatus.WAITING
}
