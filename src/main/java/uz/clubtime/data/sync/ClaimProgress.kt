package uz.clubtime.data.sync

/** Прогресс запроса управления. */
data class ClaimProgress(
    val waitSec: Int = 0,
    val done: Boolean = false,
    val error: String? = null,
    val syncing: Boolean = false,
)
