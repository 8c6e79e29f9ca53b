/*
 * Runs the open-and-close workflow of a work shift and shows a report for the shift once it is
 * closed. ShiftState.startedAt follows ShiftManager, and a station list is cached from
 * StationRepository. When a shift opens, an announcement is queued in the outbox. Closing takes
 * two events: RequestEnd shows the confirmation, and ConfirmEnd checks again for busy stations and
 * a pending bar cart. ConfirmEnd then builds the summary, ends the shift, saves a WorkShift
 * locally, and queues both an upsert and a chat report in the outbox. The `ending` flag stops a
 * second close from running while the first one is still in progress.
 */
package uz.clubtime.presentation.feature.shift

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import uz.clubtime.core.i18n.stringsFor
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.review.ReviewPrompt
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.diagStartRoute
import uz.clubtime.core.util.formatMoney
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.local.RentalUse
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.ShiftSummary
import uz.clubtime.data.local.WorkShiftLocalDataSource
import uz.clubtime.data.remote.dto.WorkShiftDto
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.data.sync.encode
import uz.clubtime.data.sync.outboxJson
import uz.clubtime.domain.model.DebtFlow
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.WorkShift
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.feature.bar.PendingSaleTracker
import uz.clubtime.presentation.mvi.MviViewModel

/**
 * Открытие и закрытие смены со сводкой закрытой смены.
 *
 * Закрыть смену нельзя, пока есть занятый стол (открытая сессия или стол
 * не свободен) или черновик бара. При открытии/закрытии смена пишет в
 * аутбокс событие NOTIFY_EVENT с текстом для Telegram-чата.
 */
class ShiftViewModel(
    private val shift: ShiftManager,
    private val sales: SaleLocalDataSource,
    private val stationRepo: StationRepository,
    private val shiftLocal: WorkShiftLocalDataSource,
    private val outbox: OutboxDataSource,
    private val prefs: AppPreferences,
    private val pendingSale: PendingSaleTracker,
    private val control: ControlManager,
    private val expenses: ExpenseRepository,
    private val sessionLogs: SessionLogLocalDataSource,
    private val review: ReviewPrompt,
    private val debts: DebtRepository,
) : MviViewModel<ShiftState, ShiftEvent>(ShiftState(startedAt = shift.startedAt.value)) {

    /**
     * Starts empty and is replaced as a whole on each emission from observeStations; openStations
     * reads only this snapshot and never queries the repository itself.
     */
    private var stations: List<Station> = emptyList()

    /**
     * Both subscriptions are collected in viewModelScope, so they stop when the ViewModel is
     * cleared.
     */
    init {
        shift.startedAt
            .onEach { new -> setState { copy(startedAt = new) } }
            .launchIn(viewModelScope)
        stationRepo.observeStations()
            .onEach { stations = it }
            .launchIn(viewModelScope)

        // preview: demo-svodka zakrytoj smeny dlya skrinshota, nichego ne zapisyvaetsya.
        if (diagStartRoute() == "SHIFTDONE") {
            // The demo figures agree with each other: 1,900,000 + 200,000 + 143,123 = 2,243,123
            // for total, cash + card + transfer give the same sum, and the two rental amounts
            // 120,000 + 23,123 make rentalTotal.
            val end = ServerClock.now()
            setState {
                copy(
                    summary = ShiftSummary(
                        startedAt = end - (8.hours + 32.minutes),
                        endedAt = end,
                        gameTotal = 1_900_000,
                        barTotal = 200_000,
                        total = 2_243_123,
                        sessions = 8,
                        cash = 1_000_000,
                        card = 800_000,
                        transfer = 443_123,
                        expenseTotal = 30_000,
                        expenseCash = 10_000,
                        expenseCard = 20_000,
                        rentalTotal = 143_123,
                        rentalUses = listOf(
                            RentalUse(name = "Premium kiy", qty = 2, seconds = 7200L, amount = 120_000L),
                            RentalUse(name = "Raketka", qty = 1, seconds = 1800L, amount = 23_123L),
                        ),
                    ),
                )
            }
        }
    }

    /** Имена станций, блокирующих закрытие смены: игра идёт или ждёт оплаты (есть сессия). */
    private fun openStations(): List<String> =
        stations.filter { it.session != null || it.state != SessionState.FREE }.map { it.name }

    /** Если закрывать смену нельзя — показать соответствующий попап и true. */
    private fun blockIfBusy(): Boolean {
        // Busy stations are checked before the cart, so at most one warning is set per call. Both
        // branches clear confirmEnd, which hides the confirmation dialog behind the warning.
        val busy = openStations()
        if (busy.isNotEmpty()) {
            setState { copy(confirmEnd = false, openStations = busy) }
            return true
        }
        if (pendingSale.hasItems.value) {
            setState { copy(confirmEnd = false, cartWarning = true) }
            return true
        }
        return false
    }

    /**
     * Each branch only updates state or launches work in viewModelScope. Any outbox or database
     * failure is caught with runCatching, so it never reaches the UI as an exception.
     */
    override fun onEvent(event: ShiftEvent) {
        when (event) {
            ShiftEvent.Start -> {
                // The announcement is queued only when start() returns true. The time is read
                // before launch, so the message shows the moment the shift opened, not the moment
                // the coroutine ran. A failed enqueue is swallowed and the shift stays open
                // locally.
                if (shift.start()) {
                    val now = ServerClock.now()
                    viewModelScope.launch {
                        // объявление о смене; не блокирует открытие локально — только аутбокс
                        runCatching {
                            outbox.enqueue(
                                "NOTIFY_EVENT",
                                OutboxPayload(
                                    telegramText = shiftOpenText(now),
                                    eventKind = "shift_open",
                                ).encode(),
                                now.toEpochMilliseconds(),
                            )
                        }
                    }
                }
            }
            // This only opens the confirmation. The busy checks run again in ConfirmEnd, because
            // stations or the cart may change while the dialog is open.
            ShiftEvent.RequestEnd -> {
                if (!blockIfBusy()) setState { copy(confirmEnd = true) }
            }
            ShiftEvent.CancelEnd -> setState { copy(confirmEnd = false) }
            ShiftEvent.DismissWarning -> setState { copy(openStations = emptyList()) }
            ShiftEvent.DismissCartWarning -> setState { copy(cartWarning = false) }
            // The conditions are evaluated left to right: a close already in progress stops
            // everything first, then the busy checks may show a warning, and allowWrite runs last.
            // If allowWrite returns false the event is ignored and state stays as it was.
            ShiftEvent.ConfirmEnd ->
                // `ending` — защита от дабл-тапа: двойное событие задвоит запись смены и отчёт в Telegram.
                if (!state.value.ending && !blockIfBusy() && control.allowWrite()) {
                    // With no recorded start there is nothing to summarise, so only the dialog is
                    // closed.
                    val start = shift.startedAt.value
                    if (start == null) {
                        setState { copy(confirmEnd = false) }
                    } else {
                        // The flag is set synchronously, before the coroutine starts, so a second
                        // ConfirmEnd that arrives right after this one already sees ending = true.
                        setState { copy(ending = true) }
                        viewModelScope.launch {
                            // The end time is read inside the coroutine and used for the summary
                            // window, the record id and both outbox timestamps.
                            val end = ServerClock.now()
                            // If the sales summary fails, summary becomes null. No record or
                            // report is written, but the shift is still ended and the dialog
                            // closes with no summary shown.
                            val rawSummary = runCatching { sales.shiftSummary(start, end) }.getOrNull()
                            // расходы по способам оплаты, прокат и долги смены — в сводку
                            val summary = rawSummary?.let { s ->
                                val byMethod = runCatching { expenses.byMethod(start, end) }
                                    .getOrDefault(emptyMap())
                                // Each extra query falls back on its own to an empty value, so a
                                // failure in one of them only leaves its part of the report empty.
                                val rentals = runCatching { sessionLogs.rentalUses(start, end) }
                                    .getOrDefault(emptyList())
                                // dolgi stolov smeny (po kanalam + vozvraty) v otchet
                                val debtFlow = runCatching { debts.flow(start, end) }
                                    .getOrDefault(DebtFlow())
                                // Methods missing from the map count as 0. For example, CASH
                                // 10,000 and CARD 20,000 give expenseTotal 30,000 and
                                // expenseTransfer 0. expenseTotal sums every entry in the map, not
                                // only these three methods.
                                val card = (byMethod[PayMethod.CARD] ?: 0L)
                                val transfer = (byMethod[PayMethod.TRANSFER] ?: 0L)
                                s.copy(
                                    expenseTotal = byMethod.values.sum(),
                                    expenseCash = (byMethod[PayMethod.CASH] ?: 0L),
                                    expenseCard = card,
                                    expenseTransfer = transfer,
                                    rentalUses = rentals,
                                    debts = debtFlow,
                                )
                            }
                            // The shift is ended whether or not a summary was built, so a failed
                            // sales query does not keep the shift open.
                            shift.end()
                            // локальная запись смены + upsert через аутбокс
                            if (summary != null) {
                                // The id comes from the end time in milliseconds, so an end at
                                // 1,234,567 ms gives "wsh_1234567". The debt fields combine card
                                // and transfer: 50,000 given by card plus 20,000 by transfer gives
                                // debtGivenCashless 70,000.
                                val record = uz.clubtime.domain.model.WorkShift(
                                    id = "wsh_${end.toEpochMilliseconds()}",
                                    startedAt = summary.startedAt,
                                    endedAt = summary.endedAt,
                                    gameTotal = summary.gameTotal,
                                    barTotal = summary.barTotal,
                                    total = summary.total,
                                    sessions = summary.sessions,
                                    cash = summary.cash,
                                    card = summary.card,
                                    transfer = summary.transfer,
                                    expenseTotal = summary.expenseTotal,
                                    expenseCash = summary.expenseCash,
                                    expenseCard = summary.expenseCard,
                                    expenseTransfer = summary.expenseTransfer,
                                    rentalTotal = summary.rentalTotal,
                                    // долги: наличные отдельно, карта + перевод — безнал
                                    debtGivenCash = summary.debts.given(PayMethod.CASH),
                                    debtGivenCashless = summary.debts.given(PayMethod.CARD) +
                                        summary.debts.given(PayMethod.TRANSFER),
                                    debtRepaidCash = summary.debts.repaid(PayMethod.CASH),
                                    debtRepaidCashless = summary.debts.repaid(PayMethod.CARD) +
                                        summary.debts.repaid(PayMethod.TRANSFER),
                                )
                                // The local save, the upsert and the report are each wrapped
                                // separately, so a failure in one does not skip the others.
                                runCatching { shiftLocal.upsert(record) }
                                runCatching {
                                    // The record is turned into a WorkShiftDto, serialised with
                                    // outboxJson and then wrapped in an OutboxPayload, keyed to
                                    // the end time.
                                    outbox.enqueue(
                                        "UPSERT_SHIFT",
                                        OutboxPayload(
                                            shiftJson = outboxJson.encodeToString(
                                                WorkShiftDto.serializer(),
                                                record.toDto(),
                                            ),
                                        ).encode(),
                                        end.toEpochMilliseconds(),
                                    )
                                }
                                // отчёт о закрытии смены в Telegram-чат
                                runCatching {
                                    // The close report uses the enriched summary, so it includes
                                    // the expense, rental and debt data that the raw sales summary
                                    // does not have.
                                    outbox.enqueue(
                                        "NOTIFY_EVENT",
                                        OutboxPayload(
                                            telegramText = telegramText(summary),
                                            eventKind = "shift_close",
                                        ).encode(),
                                        end.toEpochMilliseconds(),
                                    )
                                }
                            }
                            // This runs on every path through the coroutine. It clears ending so
                            // the screen can accept new events, and it shows the summary (or
                            // nothing if it was null).
                            setState { copy(confirmEnd = false, summary = summary, ending = false) }
                        }
                    }
                }
            // The session count is read before the summary is cleared; with no summary the prompt
            // gets 0.
            ShiftEvent.DismissSummary -> {
                // просьба об оценке после закрытия смены
                val sessions = state.value.summary?.sessions ?: 0
                setState { copy(summary = null) }
                review.afterShift(sessions)
            }
        }
    }

    /**
     * Instants are stored as epoch seconds, so any fraction of a second is dropped in the DTO.
     */
    private fun WorkShift.toDto() = WorkShiftDto(
        id = id,
        startedAt = startedAt.epochSeconds,
        endedAt = endedAt.epochSeconds,
        gameTotal = gameTotal,
        barTotal = barTotal,
        total = total,
        sessions = sessions,
        cash = cash,
        card = card,
        transfer = transfer,
        expenseTotal = expenseTotal,
        expenseCash = expenseCash,
        expenseCard = expenseCard,
        expenseTransfer = expenseTransfer,
        rentalTotal = rentalTotal,
        debtGivenCash = debtGivenCash,
        debtGivenCashless = debtGivenCashless,
        debtRepaidCash = debtRepaidCash,
        debtRepaidCashless = debtRepaidCashless,
    )

    /** Текст объявления об открытии смены на языке приложения. */
    private fun shiftOpenText(at: Instant): String {
        // The time is converted to the device's current zone and padded with zeros, so 9:05
        // becomes "09:05".
        val s = stringsFor(prefs.language)
        val t = at.toLocalDateTime(TimeZone.currentSystemDefault()).time
        val hh = t.hour.toString().padStart(2, '0')
        val mm = t.minute.toString().padStart(2, '0')
        return "▶ ${s.shiftOpenedMsg} · $hh:$mm"
    }

    /** Отчёт о закрытии смены для чата на языке приложения; название клуба — в заголовок, если задано. */
    private fun telegramText(sum: ShiftSummary): String {
        val s = stringsFor(prefs.language)
        val tz = TimeZone.currentSystemDefault()
        // Integer division gives whole minutes. For example, 8 h 32 min is 30,720 s, which is 512
        // min, and that splits into 512 / 60 = 8 hours and 512 % 60 = 32 minutes.
        val durMin = (sum.endedAt.epochSeconds - sum.startedAt.epochSeconds) / 60
        val dur = "${durMin / 60} ${s.hoursShort} ${durMin % 60} ${s.minutesShort}"
        // An empty or blank club name counts as not set, so the title has no trailing separator.
        val club = prefs.clubName?.takeIf { it.isNotBlank() }

        return buildString {
            append("🧾 ").append(s.shiftReportTitle)
            if (club != null) append(" · ").append(club)
            append("\n")
            append(clock(tz, sum.startedAt)).append("–").append(clock(tz, sum.endedAt))
            append(" · ").append(s.shiftDurationLabel).append(": ").append(dur).append("\n")

            // Доход смены: игра, бар, прокат.
            append("\n💰 ").append(s.cashIncome.uppercase()).append("\n")
            append("🎱 ").append(s.game).append(": ").append(formatMoney(sum.gameTotal)).append("\n")
            append("🍹 ").append(s.navBar).append(": ").append(formatMoney(sum.barTotal)).append("\n")
            // The rental block appears if there is any rental revenue or any recorded use, even
            // when the total is zero.
            if (sum.rentalTotal > 0 || sum.rentalUses.isNotEmpty()) {
                append("🛠 ").append(s.rentalTitle).append(": ").append(formatMoney(sum.rentalTotal)).append("\n")
                sum.rentalUses.forEach { use ->
                    append("   • ").append(use.name)
                    // A quantity is shown only when it is greater than 1, so single uses read as
                    // just the name and the amount.
                    if (use.qty > 1) append(" × ").append(use.qty.toString())
                    append(" — ").append(formatMoney(use.amount)).append("\n")
                }
            }
            // The session count and total lines are always printed, even when they are zero.
            append("🧾 ").append(s.sessionsCount).append(": ").append(sum.sessions.toString()).append("\n")
            append("= ").append(s.shiftIncomeTotal).append(": ").append(formatMoney(sum.total)).append("\n")

            // Po sposobu oplaty.
            append("\n").append(s.payType).append(":\n")
            // All three payment lines are always printed, even when they are zero.
            append("   ").append(s.payCash).append(": ").append(formatMoney(sum.cash)).append("\n")
            append("   ").append(s.payCard).append(": ").append(formatMoney(sum.card)).append("\n")
            append("   ").append(s.payTransfer).append(": ").append(formatMoney(sum.transfer)).append("\n")

            // Dolgi stolov + kassa smeny posle vsego.
            if (sum.debts.givenTotal > 0 || sum.debts.repaidTotal > 0) {
                append("\n📒 ").append(s.debtsTitle.uppercase()).append("\n")
                if (sum.debts.givenTotal > 0) {
                    append("   ").append(s.debtGivenLabel)
                        .append(": −").append(formatMoney(sum.debts.givenTotal)).append("\n")
                }
                if (sum.debts.repaidTotal > 0) {
                    append("   ").append(s.debtRepaidLabel)
                        .append(": +").append(formatMoney(sum.debts.repaidTotal)).append("\n")
                }
            }
            // The cash-left block appears whenever there were expenses or debt movements. The
            // expense breakdown inside it needs expenseTotal > 0.
            if (sum.expenseTotal > 0 || sum.debts.givenTotal > 0 || sum.debts.repaidTotal > 0) {
                if (sum.expenseTotal > 0) {
                    append("\n💸 ").append(s.cashExpense.uppercase()).append("\n")
                    append("   ").append(s.payCash).append(": −").append(formatMoney(sum.expenseCash)).append("\n")
                    append("   ").append(s.payCard).append(": −").append(formatMoney(sum.expenseCard)).append("\n")
                    append("   ").append(s.payTransfer).append(": −").append(formatMoney(sum.expenseTransfer)).append("\n")
                    append("= ").append(s.shiftExpenseTotal).append(": −").append(formatMoney(sum.expenseTotal)).append("\n")
                }
                // The amounts left per method and netTotal are taken as they come from
                // ShiftSummary; nothing is computed here.
                append("\n💵 ").append(s.shiftCashLeftTitle.uppercase()).append("\n")
                append("   ").append(s.payCash).append(": ").append(formatMoney(sum.cashLeft)).append("\n")
                append("   ").append(s.payCard).append(": ").append(formatMoney(sum.cardLeft)).append("\n")
                append("   ").append(s.payTransfer).append(": ").append(formatMoney(sum.transferLeft)).append("\n")
                append("= ").append(s.total).append(": ").append(formatMoney(sum.netTotal))
            }
        }
    }

    /**
     * Formats the time as zero-padded HH:mm in the given zone, the same way as the open
     * announcement, so a start and end of 9:05 and 17:37 print as "09:05–17:37".
     */
    private fun clock(tz: TimeZone, i: Instant): String {
        val t = i.toLocalDateTime(tz)
        return t.hour.toString().padStart(2, '0') + ":" + t.minute.toString().padStart(2, '0')
    }
}
