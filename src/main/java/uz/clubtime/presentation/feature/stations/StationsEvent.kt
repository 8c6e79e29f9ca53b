/*
 * Declares the closed set of inputs the stations screen can send, as one sealed interface with
 * data classes for events that carry values and data objects for events that carry none. Because
 * the hierarchy is sealed, a Kotlin `when` over a StationsEvent can be exhaustive, so adding a
 * member makes every such exhaustive `when` fail to compile until it handles the new case. Most
 * members are keyed by a station id string, times use kotlinx.datetime types, and money amounts
 * are Long values.
 */
package uz.clubtime.presentation.feature.stations

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalTime
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.presentation.components.CardAction
import uz.clubtime.presentation.feature.debts.DebtRequest

sealed interface StationsEvent {
    data class SetViewMode(val mode: ViewMode) : StationsEvent
    /**
     * Plug events are keyed by a device id string rather than a station id.
     */
    data class RefreshPlug(val deviceId: String) : StationsEvent
    data class SetPlugOptimistic(val deviceId: String, val on: Boolean) : StationsEvent

    /**
     * Carries a time range as two Instants, from and to, for the given station.
     */
    data class CheckManualOverlap(
        val stationId: String,
        val from: Instant,
        val to: Instant,
    ) : StationsEvent

    data object ClearManualOverlap : StationsEvent
    /**
     * The force flag defaults to false, so a caller that omits it sends the non-forced form of the
     * card action.
     */
    data class Action(val stationId: String, val action: CardAction, val force: Boolean = false) : StationsEvent
    data object ReservationStartAnyway : StationsEvent
    data object ReservationStartFrom : StationsEvent
    data object DismissReservationWarning : StationsEvent
    data object DismissSheet : StationsEvent
    /**
     * The cap is nullable, so a session can be requested without any cap.
     */
    data class StartSession(
        val stationId: String,
        val plan: PlanType,
        val cap: Cap?,
        val force: Boolean = false,
    ) : StationsEvent
    data object DismissShiftBlocked : StationsEvent
    data object DismissSubBlocked : StationsEvent
    data class Pause(val stationId: String) : StationsEvent
    /**
     * With only stationId and payMethod given, the defaults mean a discount of 0, no printed
     * receipt, a null end time and no debt.
     */
    data class Checkout(
        val stationId: String,
        val payMethod: PayMethod,
        val discount: Long = 0,
        val printReceipt: Boolean = false,
        val endedAt: Instant? = null,
        /** Когда задан — чек оформляется как долг. */
        val debt: DebtRequest? = null,
    ) : StationsEvent
    data class VoidSession(val stationId: String) : StationsEvent

    /** Ручное добавление сессии. */
    data class AddManualSession(
        val stationId: String,
        val startedAt: Instant,
        val endedAt: Instant,
        val plan: PlanType,
        val payMethod: PayMethod,
        val total: Long,
    ) : StationsEvent

    /** A session still running that started at [startedAt]: started in the past, priced later. */
    data class EnqueuePreStart(val stationId: String, val startedAt: Instant) : StationsEvent

    /**
     * Unlike StartSession, this form takes an explicit start instant and has no cap field.
     */
    data class StartAt(
        val stationId: String,
        val plan: PlanType,
        val startedAt: Instant,
        val force: Boolean = false,
    ) : StationsEvent
    /**
     * A money cap takes an amount, while SetTimeCap below takes a clock time; both carry
     * leadMinutes as an Int.
     */
    data class SetMoneyCap(
        val stationId: String,
        val amount: Long,
        val leadMinutes: Int,
    ) : StationsEvent
    data class SetTimeCap(
        val stationId: String,
        val until: LocalTime,
        val leadMinutes: Int,
    ) : StationsEvent
    data class AddBar(
        val stationId: String,
        val productId: String,
        val qty: Int,
        val unitPrice: Long,
    ) : StationsEvent
    data class ChangePlan(val stationId: String, val plan: PlanType) : StationsEvent
    data class ShowDiscount(val stationId: String) : StationsEvent
    data class ShowPlan(val stationId: String) : StationsEvent
    data class ShowStart(val stationId: String) : StationsEvent
    data class ShowExtend(val stationId: String) : StationsEvent
    /**
     * Both increments default to 0, so a caller can set just the minutes or just the amount, for
     * example ExtendCap(id, addMinutes = 30).
     */
    data class ExtendCap(
        val stationId: String,
        val addMinutes: Int = 0,
        val addAmount: Long = 0,
    ) : StationsEvent
    data class ShowPower(val stationId: String) : StationsEvent
    data class ShowPause(val stationId: String) : StationsEvent
    data class ApplyDiscount(val stationId: String, val amount: Long) : StationsEvent
    data class PowerOff(val stationId: String) : StationsEvent
    data class SetPower(val stationId: String, val on: Boolean) : StationsEvent
    data class ShowRent(val stationId: String) : StationsEvent
    data class AddRental(val stationId: String, val itemId: String, val qty: Int) : StationsEvent
    data class EndRental(val stationId: String, val lineId: String) : StationsEvent
    data class ShowTransfer(val stationId: String) : StationsEvent
    /**
     * Names both the source and the target station, so it is the only member here that takes two
     * station ids.
     */
    data class TransferTo(val fromStationId: String, val toStationId: String) : StationsEvent
    data class AddLap(val stationId: String) : StationsEvent
    data class UndoLap(val stationId: String) : StationsEvent
}
