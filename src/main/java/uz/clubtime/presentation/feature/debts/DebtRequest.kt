/*
 * Debt payload built by DebtDraft.toRequest; amount is total minus paidNow.
 */
package uz.clubtime.presentation.feature.debts

data class DebtRequest(
    val debtorId: String?,
    val name: String,
    val phone: String,
    val paidNow: Long,
    val amount: Long,
)
