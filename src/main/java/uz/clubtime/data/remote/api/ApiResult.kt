package uz.clubtime.data.remote.api

/**
 * Result handed to the callback-style calls of [TimeClubApi]. [Error.httpCode] is the HTTP status
 * (-1 when no answer came); [Error.code] is the server's numeric detail code, else the status.
 */
sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    data class Error(val message: String, val httpCode: Int, val code: Int) : ApiResult<Nothing>()
}
