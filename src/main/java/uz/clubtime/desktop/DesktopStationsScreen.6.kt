package uz.clubtime.desktop

import androidx.compose.runtime.State
import kotlinx.datetime.Instant
import uz.clubtime.presentation.feature.reports.ReportsState
import uz.clubtime.presentation.feature.stations.StationsState

// Small helpers that read the current value of Compose state holders.

private fun readShiftStart(shiftStart: State<Instant?>): Instant? = shiftStart.value

/**
 * Reading State.value inside a composable subscribes it to recomposition whenever the held Instant
 * changes.
 */
private fun readNow(now: State<Instant>): Instant = now.value

/**
 * Returns the snapshot at call time; later state updates need a fresh read.
 */
private fun readStationsState(state: State<StationsState>): StationsState = state.value

private fun readReportsState(state: State<ReportsState>): ReportsState = state.value
