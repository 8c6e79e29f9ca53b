/*
 * Runs the first reservation history load through the shared screen loader with append set to
 * false; the load-more footer passes true instead.
 */
package uz.clubtime.presentation.feature.reservations

import androidx.compose.runtime.MutableState
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.domain.model.Reservation

/**
 * Suspends until the shared loader returns, so callers must run it inside a coroutine.
 */
internal suspend fun reservationHistoryInitialLoad(
    repo: ReservationRepository,
    loading: MutableState<Boolean>,
    rows: MutableState<List<Reservation>>,
    rangeDays: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    offlineNotice: MutableState<Boolean>,
) = reservationHistoryScreenLoad(repo, loading, rows, rangeDays, hasMore, error, offlineNotice, append = false)
