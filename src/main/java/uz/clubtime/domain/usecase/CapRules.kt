package uz.clubtime.domain.usecase

import kotlinx.datetime.LocalTime
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.CapType

/** Chegara (cap) ni uzaytirish va segmentlar orasida ko'chirish qoidalari. */
object CapRules {
    /**
     * Chegara tugaganda uzaytirish: vaqt chegarasi bo'lsa — daqiqa qo'shadi,
     * summa chegarasi bo'lsa — summa qo'shadi. Aks holda null.
     */
    fun extend(cap: Cap, addMinutes: Int = 0, addAmount: Long = 0): Cap? = when (cap.type) {
        // Adds to the clock time, not the duration: 23:30 plus 45 minutes gives 00:15. A missing
        // clock time or a non-positive addition returns null.
        CapType.TIME -> {
            val until = cap.untilClock
            if (until != null && addMinutes > 0) {
                val total = until.hour * 60 + until.minute + addMinutes
                // Yarim tundan o'tsa, sutka ichiga qaytariladi
                val norm = ((total % (24 * 60)) + 24 * 60) % (24 * 60)
                cap.copy(untilClock = LocalTime(norm / 60, norm % 60))
            } else null
        }
        // Only positive top-ups extend; a null amount or an amount of zero or less returns null.
        CapType.MONEY -> {
            val amount = cap.amount
            if (amount != null && addAmount > 0) cap.copy(amount = amount + addAmount) else null
        }
        CapType.NONE -> null
    }

    /** Chegara sessiya ichida qayta ishga tushsa, qancha kredit ishlatilganini chiqarib tashlaydi. */
    fun carryOver(cap: Cap, usedInSegment: Long): Cap = when (cap.type) {
        CapType.TIME -> cap // vaqt chegarasi o'zgarmasdan o'tadi
        // Usage beyond the remaining amount clamps to 0 instead of going negative. A null amount
        // counts as 0.
        CapType.MONEY -> {
            val left = ((cap.amount ?: 0L) - usedInSegment).coerceAtLeast(0)
            cap.copy(amount = left)
        }
        CapType.NONE -> cap
    }
}
