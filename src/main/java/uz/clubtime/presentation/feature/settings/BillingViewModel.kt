package uz.clubtime.presentation.feature.settings

import uz.clubtime.data.remote.dto.PromoCheckResponseDto
import uz.clubtime.domain.model.PromoOutcome

/**
 * A missing code becomes an empty string, so the outcome always carries a non-null code; other
 * fields pass through unchanged.
 */
fun PromoCheckResponseDto.toOutcome() = PromoOutcome(
    code = code.orEmpty(),
    valid = valid,
    discount = discount,
    finalAmount = finalAmount,
    bonusDays = bonusDays,
)
