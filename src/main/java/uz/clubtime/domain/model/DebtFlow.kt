package uz.clubtime.domain.model

/**
 * Движение денег по долгам в разрезе методов оплаты.
 */
data class DebtFlow(
    val given: Map<PayMethod, Long> = emptyMap(),   // выдано в долг
    val repaid: Map<PayMethod, Long> = emptyMap(),  // принято погашением
) {
    /**
     * Totals sum every method in the map; an empty map gives zero.
     */
    val givenTotal: Long get() = given.values.sum()
    val repaidTotal: Long get() = repaid.values.sum()
    /**
     * A method absent from the map counts as zero, so net never fails on missing keys.
     */
    fun given(m: PayMethod): Long = given[m] ?: 0L
    fun repaid(m: PayMethod): Long = repaid[m] ?: 0L

    /** Нетто одного метода: положительное = погашений принято больше, чем выдано в долг. */
    fun net(m: PayMethod): Long = repaid(m) - given(m)
}
