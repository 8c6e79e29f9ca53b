/*
 * Immutable logout snapshot; its defaults mean no open shift, tables, cart items, unsynced records
 * or sync activity.
 */
package uz.clubtime.presentation.feature.settings

data class LogoutState(
    val isController: Boolean = false,
    val shiftOpen: Boolean = false,
    val openTables: Int = 0,
    val cartNotEmpty: Boolean = false,
    val unsynced: Long = 0L,
    val syncing: Boolean = false,
    val syncFailed: Boolean = false,
    val syncBlocked: Boolean = false,
)
