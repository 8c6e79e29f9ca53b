/*
 * One bar receipt with its timestamp, optional station and payment method, item lines and a
 * separately stored total.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.datetime.Instant
import uz.clubtime.domain.model.PayMethod

data class BarReceipt(
    val id: String,
    val ts: Instant,
    val stationName: String?,
    val payMethod: PayMethod?,
    val lines: List<ReceiptLine>,
    val total: Long,
)
