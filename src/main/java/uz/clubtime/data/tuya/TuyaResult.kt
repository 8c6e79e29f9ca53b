package uz.clubtime.data.tuya

// ============================================================================
//  Result wrapper: either a value or an error message.
// ============================================================================
sealed class TuyaResult<out T> {
    data class Ok<T>(val value: T) : TuyaResult<T>()
    /**
     * Err uses Nothing, so it fits any TuyaResult<T> through covariance.
     */
    data class Err(val message: String) : TuyaResult<Nothing>()
}
