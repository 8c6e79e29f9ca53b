package uz.clubtime.presentation.feature.settings

/**
 * Статус процесса оплаты на экране.
 */
enum class PayStatus {
    /**
     * Order of the flow: READY, OPENING, WAITING, then SUCCESS or FAILED.
     */
    READY, OPENING, WAITING, SUCCESS, FAILED,
}
