package uz.clubtime.domain.repository

/** Outcome of [AuthRepository.setMoneyDecimals]. */
enum class MoneyDecimalsResult {
    /** Saved. */
    OK,
    /** The setting is locked. */
    LOCKED,
    /** The save failed. */
    FAILED,
}
