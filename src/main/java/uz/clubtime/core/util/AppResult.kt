package uz.clubtime.core.util

/** Outcome of a repository or use-case call; [Error.message] is a short code ("not_controller", "no_internet"). */
sealed class AppResult<out T> {
    data class Success<out T>(val data: T) : AppResult<T>()
    data class Error(val message: String, val cause: Throwable? = null) : AppResult<Nothing>()
    /**
     * A single object: every Loading is the same instance and compares equal.
     */
    data object Loading : AppResult<Nothing>()
}
