package uz.clubtime.domain.model

/** Вид проводки: долг или оплата. */
enum class DebtKind {
    /**
     * Each entry has exactly one kind; amount sign alone does not mark debt versus payment.
     */
    DEBT, PAYMENT;
}
