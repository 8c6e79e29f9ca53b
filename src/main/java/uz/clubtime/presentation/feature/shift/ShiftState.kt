package uz.clubtime.presentation.feature.shift

import kotlinx.datetime.Instant
import uz.clubtime.data.local.ShiftSummary

/**
 * Screen state for the shift; startedAt is null while no shift is open.
 */
data class ShiftState(
    val startedAt: Instant? = null,
    /** Диалог подтверждения конца смены. */
    val confirmEnd: Boolean = false,
    /** Названия открытых станций. */
    val openStations: List<String> = emptyList(),
    /** Закрытие смены заблокировано корзиной. */
    val cartWarning: Boolean = false,
    /** Сводка за смену. */
    val summary: ShiftSummary? = null,
    /** Идёт завершение смены. */
    val ending: Boolean = false,
)
