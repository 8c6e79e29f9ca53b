/*
 * Keeps raw debt form input and converts it into a DebtRequest against a total.
 */
package uz.clubtime.presentation.feature.debts

import uz.clubtime.core.util.parseMoney

data class DebtDraft(
    val debtorId: String? = null,
    val name: String = "",
    val phone: String = "",
    val paid: String = "",
) {
    /**
     * Paid text that parseMoney returns null for counts as zero.
     */
    val paidAmount: Long get() = parseMoney(paid) ?: 0L
    fun toRequest(total: Long): DebtRequest? {
        val amount = total - paidAmount
        // Null when the name is blank, paid is negative or nothing remains; e.g. total 500, paid
        // 200 gives amount 300.
        if (name.isBlank() || amount <= 0L || paidAmount < 0L) return null
        return DebtRequest(debtorId, name.trim(), phone.trim(), paidAmount, amount)
    }
}
