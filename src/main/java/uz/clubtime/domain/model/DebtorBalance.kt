package uz.clubtime.domain.model

import kotlinx.datetime.Instant

/** Mijoz balansi */
data class DebtorBalance(
    val debtor: Debtor,
    val balance: Long,
    val lastActivity: Instant,
)
