/*
 * Pairs a done count with a total for sync progress.
 */
package uz.clubtime.data.sync

data class SyncProgress(val done: Int, val total: Int)
