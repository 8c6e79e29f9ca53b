package uz.clubtime.domain.usecase

import androidx.compose.runtime.internal.StabilityInferred
import uz.clubtime.domain.model.PlanPrice
import uz.clubtime.domain.model.PromoOutcome

/**
 * Stateless; one instance can be shared.
 */
@StabilityInferred(parameters = 1)
class ResolvePlanPriceUseCase {

    /**
     * @param base тариф (отрицательный считается нулём).
     * @param promo результат валидации промокода или null.
     */
    operator fun invoke(base: Long, promo: PromoOutcome? = null): PlanPrice {
        val b = base.coerceAtLeast(0L)
        // Negative base is treated as zero and the promo is dropped, so a free plan never records
        // a code.
        if (b == 0L) {
            // Нет суммы — скидка нерелевантна.
            return PlanPrice(baseAmount = 0, discountAmount = 0, finalAmount = 0, promoCode = null, bonusDays = 0)
        }

        // «+N дней сверху» — сумма НЕ меняется, дни начисляются к тарифу.
        if (promo != null && promo.valid && promo.bonusDays > 0) {
            return PlanPrice(
                baseAmount = b,
                discountAmount = 0,
                finalAmount = b,
                promoCode = promo.code,
                bonusDays = promo.bonusDays,
            )
        }

        if (promo == null || !promo.valid) {
            // Скидка отсутствует/не применима — тариф.
            return PlanPrice(baseAmount = b, discountAmount = 0, finalAmount = b, promoCode = null, bonusDays = 0)
        }
        // Clamping keeps the discount within 0..base; a promo price above base yields no discount
        // rather than a surcharge.
        val final = promo.finalAmount.coerceIn(0L, b)
        return PlanPrice(
            baseAmount = b,
            discountAmount = b - final,
            finalAmount = final,
            promoCode = promo.code,
            bonusDays = 0,
        )
    }
}
