package uz.clubtime.data.billing

/**
 * Исход autopay-вызова:
 *  * [Ok] — успех;
 *  * [Failure] — любой негативный исход, [code] — строковый код ошибки
 *    (например `control_lost` · `card_invalid` · `unavailable` · `network` · `server_<status>`).
 */
sealed class AutopayOutcome<out T> {
    /** Операция успешна. [value] — результат операции. */
    data class Ok<T>(val value: T) : AutopayOutcome<T>()

    /** Неуспешный исход. [code] — код ошибки. */
    data class Failure(val code: String) : AutopayOutcome<Nothing>()
}
