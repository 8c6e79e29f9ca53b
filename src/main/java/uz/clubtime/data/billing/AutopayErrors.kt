/*
 * Stable autopay error codes, shared by the status fallback in autopayErrorCode.
 */
package uz.clubtime.data.billing

/** Стабильные `code` ошибок autopay. */
object AutopayErrors {
    const val NETWORK = "network"
    const val UNAVAILABLE = "unavailable"
    const val CONTROL_LOST: String = "control_lost"
}
