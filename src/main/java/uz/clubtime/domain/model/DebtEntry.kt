package uz.clubtime.domain.model

import kotlinx.datetime.Instant

/** Проводка долга или оплаты. */
data class DebtEntry(
    val id: String,
    val debtorId: String,
    val at: Instant,
    val kind: DebtKind,
    val amount: Long,
    val payMethod: PayMethod = PayMethod.CASH,
    val note: String = "",
    val refId: String = "",
    val shiftId: String = "",
    val createdBy: String = "",
)
