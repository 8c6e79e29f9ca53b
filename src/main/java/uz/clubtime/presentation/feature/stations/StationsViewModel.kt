/*
 * Provides top-level helpers that match a station to its category type, tier and design and split
 * stations into ordered category groups, plus a view model that turns station-screen events into
 * session writes. The view model fills its state from repository flows collected in init, and
 * events write through the repositories. Most money and session writes first pass allow, which
 * checks the open shift and the subscription. They then run in a viewModelScope coroutine, close
 * the open sheet on success through closeSheetOn and report a UserMessage. Start events can be
 * held behind a reservation warning kept in state and replayed later with force set.
 */
package uz.clubtime.presentation.feature.stations

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import uz.clubtime.core.i18n.stringsFor
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.print.PrinterBridge
import uz.clubtime.core.print.render
import uz.clubtime.core.print.toPrintBytes
import uz.clubtime.core.review.ReviewPrompt
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.resolveStationCategory
import uz.clubtime.core.util.stationNumber
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.data.repository.RentalRepository
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.data.tuya.TuyaClient
import uz.clubtime.data.tuya.TuyaResult
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.CapType
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationTypeDef
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.BuildReceiptUseCase
import uz.clubtime.domain.usecase.CapRules
import uz.clubtime.domain.usecase.CheckWritePolicyUseCase
import uz.clubtime.domain.usecase.ReservationRules
import uz.clubtime.domain.usecase.WriteContext
import uz.clubtime.domain.usecase.WriteDecision
import uz.clubtime.domain.usecase.WriteRequirements
import uz.clubtime.presentation.components.CardAction
import uz.clubtime.presentation.components.SurfaceTier
import uz.clubtime.presentation.components.surfaceTierOf
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

private const val RESERVATION_MAP_TICK_MS = 30_000L

/** Tier поверхности станции по дизайну её категории. */
fun tierFor(station: Station, types: List<StationTypeDef>): SurfaceTier? {
    // Types with a blank id are skipped so a station whose categoryId is blank cannot match them;
    // if no id matches, the first type whose name equals the station's category is used, so a
    // station with categoryId "" and category "VIP" takes the type named "VIP".
    val def = types.firstOrNull { it.id.isNotBlank() && it.id == station.categoryId }
        ?: types.firstOrNull { it.name == station.category }
    // def is null when neither lookup matches, so a null designId reaches surfaceTierOf.
    return surfaceTierOf(def?.designId)
}

/** Дизайн станции: сначала по дизайну её категории,
    иначе фолбэк на первый дизайн типа категории (или самой станции). */
fun designFor(
    station: Station,
    types: List<StationTypeDef>,
    designs: List<StationDesign>,
): StationDesign? {
    // Same two-step lookup as tierFor: id match first, then category name.
    val def = types.firstOrNull { it.id.isNotBlank() && it.id == station.categoryId }
        ?: types.firstOrNull { it.name == station.category }
    // An exact design id wins; otherwise the first design in list order whose type equals the
    // category type, or the station's own type when no category matched.
    return designs.firstOrNull { it.id == def?.designId }
        ?: designs.firstOrNull { it.type == (def?.type ?: station.type) }
}

/** Дизайн группы: явно по designId, иначе первый дизайн её типа. */
fun designForGroup(
    group: StationGroup,
    designs: List<StationDesign>,
): StationDesign? =
    designs.firstOrNull { it.id == group.designId }
        ?: designs.firstOrNull { it.type == group.type }

/**
 * Группировка по категории: ключ — имя категории из [types] по categoryId,
 * иначе вычисленная категория станции. Сначала идут группы в порядке [types],
 * затем остальные непустые категории, отсортированные по префиксу.
 */
fun groupStations(
    stations: List<Station>,
    types: List<StationTypeDef> = emptyList(),
): List<StationGroup> {
    // Stations sort by stationNumber of the name, then by name, then by id, so two stations with
    // the same number and name still get a fixed order.
    val num = ::stationNumber
    val numeric = compareBy<Station>({ num(it.name) }, { it.name }, { it.id })
    // Blank ids are dropped so a station with a blank categoryId never falls into a type by id.
    val byId = types.filter { it.id.isNotBlank() }.associateBy { it.id }
    // The group key is the type name found by categoryId, otherwise what resolveStationCategory
    // derives from name, type, category and the types; each bucket is then sorted numerically.
    val byCategory = stations
        .groupBy { s ->
            byId[s.categoryId]?.name
                ?: resolveStationCategory(
                    s.name, s.type, s.category, types,
                )
        }
        .mapValues { (_, list) -> list.sortedWith(numeric) }
    // One group per type in the order of types, kept even when it has no stations. Type and hourly
    // rate come from the first sorted station if there is one, otherwise from the type definition.
    val fromTypes = types.map { t ->
        val list = byCategory[t.name] ?: emptyList()
        StationGroup(
            t.name,
            list.firstOrNull()?.type ?: t.type,
            list.firstOrNull()?.rateHourly ?: t.rateHourly,
            list,
            t.designId,
        )
    }
    val known = types.mapTo(HashSet()) { it.name }
    // Keys that match no type name become extra groups, and blank keys are dropped, so stations
    // whose category resolves to blank appear in no group. list.first() cannot fail because
    // groupBy never yields an empty list.
    val orphanGroups = byCategory
        .filterKeys { it.isNotBlank() && it !in known }
        .map { (cat, list) ->
            StationGroup(
                cat,
                list.first().type,
                list.first().rateHourly,
                list,
            )
        }
        .sortedBy { it.prefix }
    // Type-ordered groups come first, then the extra groups sorted by prefix.
    return fromTypes + orphanGroups
}

/**
 * Live stations and the whole session lifecycle (contract: [StationsEvent]/[StationsState]).
 *
 * Stations, types, designs, products, rental items and reservations come from their repositories
 * as flows; events only write. Money writes (start, bar, checkout, manual sessions) need an open
 * shift, and every write needs a subscription that may write; the repository refuses writes while
 * another device holds control. Results are shown as [UserMessage]s through [notify].
 */
class StationsViewModel(
    private val stations: StationRepository,
    private val products: ProductRepository,
    private val auth: AppPreferences,
    private val billing: SubscriptionManager,
    private val sync: SyncManager,
    private val printer: PrinterBridge,
    private val shift: ShiftManager,
    private val control: ControlManager,
    internal val tuya: TuyaClient,
    private val reservations: ReservationRepository,
    private val rentals: RentalRepository,
    private val reviewPrompt: ReviewPrompt,
    private val debts: DebtRepository,
    private val reminders: ReminderWatcher,
) : MviViewModel<StationsState, StationsEvent>(StationsState(reservationGrace = auth.reservationGraceMin)) {

    /**
     * Holds the write rules that allow consults on each check.
     */
    private val writePolicy = CheckWritePolicyUseCase()

    init {
        // stationsLoaded turns true with the first emission, even an empty one, so an empty list
        // can be told apart from no data yet.
        stations.observeStations().collectWhileObserved { list ->
            setState { copy(stations = list, stationsLoaded = true) }
        }
        stations.observeTypes().collectWhileObserved { list -> setState { copy(types = list) } }
        stations.observeDesigns().collectWhileObserved { list -> setState { copy(designs = list) } }
        products.observeProducts().collectWhileObserved { list -> setState { copy(products = list) } }
        products.observeCategories().collectWhileObserved { list -> setState { copy(barCategories = list) } }
        rentals.observeItems().collectWhileObserved { list -> setState { copy(rentalItems = list) } }
        // The next reservation of each station, recomputed on every tick so passed ones drop out.
        combine(reservations.items, tickFlow(), ::keepReservations).collectWhileObserved { list ->
            val map = ReservationRules.nextByStation(list, ServerClock.now(), current.reservationGrace)
            // The grace in minutes comes from the current state, which starts from
            // auth.reservationGraceMin at construction.
            setState { copy(reservations = map) }
        }
        // Started once, when the view model is created.
        reminders.start()
    }

    /**
     * Branches that launch on viewModelScope return at once; their state changes and messages
     * arrive after the suspend calls finish.
     */
    override fun onEvent(event: StationsEvent) {
        when (event) {
            is StationsEvent.SetViewMode -> setState { copy(viewMode = event.mode) }
            is StationsEvent.RefreshPlug -> viewModelScope.launch {
                // Only an Ok reading updates plugStates; any other result leaves the previous
                // value for that device.
                val r = isOnFor(event.deviceId)
                if (r is TuyaResult.Ok) setState { copy(plugStates = plugStates + (event.deviceId to r.value)) }
            }
            is StationsEvent.SetPlugOptimistic ->
                setState { copy(plugStates = plugStates + (event.deviceId to event.on)) }
            is StationsEvent.CheckManualOverlap -> viewModelScope.launch {
                // Only records the clash and the early shift start for display; nothing is written
                // here.
                val (clash, shiftStart) = manualConflict(event.stationId, event.from, event.to)
                setState { copy(manualClash = clash, manualBeforeShift = shiftStart) }
            }
            StationsEvent.ClearManualOverlap -> setState { copy(manualClash = null, manualBeforeShift = null) }
            is StationsEvent.Action -> action(event)
            StationsEvent.ReservationStartAnyway -> {
                // Without a pending warning there is nothing to replay. The warning is cleared
                // first, and forced sets force, so the replayed event skips warned and cannot be
                // held again.
                val w = current.reservationWarning ?: return
                setState { copy(reservationWarning = null) }
                onEvent(forced(w.pending))
            }
            StationsEvent.ReservationStartFrom -> {
                val w = current.reservationWarning ?: return
                setState { copy(reservationWarning = null) }
                // Starts an hourly session tied to the reservation id; the plan and cap of the
                // held event are not used.
                start(w.stationId, PlanType.HOURLY, null, null, w.reservation.id)
            }
            StationsEvent.DismissReservationWarning -> setState { copy(reservationWarning = null) }
            StationsEvent.DismissSheet -> setState { copy(activeSheet = null) }
            is StationsEvent.StartSession ->
                if (event.force || !warned(event.stationId, event)) start(event.stationId, event.plan, event.cap, null, null)
            is StationsEvent.StartAt ->
                if (event.force || !warned(event.stationId, event)) start(event.stationId, event.plan, null, event.startedAt, null)
            // A session that is still running, logged after the fact: a start in the past, priced later.
            is StationsEvent.EnqueuePreStart -> start(event.stationId, PlanType.HOURLY, null, event.startedAt, null)
            // Clears the flag that allow sets when the shift is closed.
            StationsEvent.DismissShiftBlocked -> setState { copy(shiftBlocked = false) }
            StationsEvent.DismissSubBlocked -> setState { copy(subBlocked = false) }
            is StationsEvent.Pause -> write { stations.pauseSession(event.stationId) }
            is StationsEvent.Checkout -> checkout(event)
            is StationsEvent.VoidSession -> viewModelScope.launch {
                // The repository refuses with code "void_has_bar", which maps to its own message;
                // any other error is shown as generic.
                val r = stations.voidSession(event.stationId)
                val failure = failureOn(r, "void_has_bar", UserMessage.VOID_HAS_BAR)
                closeSheetOn(r)
                notify(r, UserMessage.SESSION_VOIDED, failure)
            }
            is StationsEvent.AddManualSession -> addManual(event)
            is StationsEvent.SetMoneyCap -> write(UserMessage.REMINDER_SET) {
                // The money cap sends its amount and lead time but no clock time.
                stations.setCap(event.stationId, Cap(CapType.MONEY, amount = event.amount, leadMinutes = event.leadMinutes))
            }
            is StationsEvent.SetTimeCap -> write(UserMessage.REMINDER_SET) {
                // The time cap sends a clock time and lead time but no amount.
                stations.setCap(event.stationId, Cap(CapType.TIME, untilClock = event.until, leadMinutes = event.leadMinutes))
            }
            is StationsEvent.AddBar -> if (allow(needsShift = true)) write(UserMessage.SAVED) {
                stations.addBarLine(event.stationId, event.productId, event.qty, event.unitPrice)
            }
            is StationsEvent.ChangePlan -> write(UserMessage.SAVED) { stations.changePlan(event.stationId, event.plan) }
            is StationsEvent.ShowDiscount -> show(event.stationId, SheetKind.DISCOUNT)
            is StationsEvent.ShowPlan -> show(event.stationId, SheetKind.PLAN)
            is StationsEvent.ShowStart -> show(event.stationId, SheetKind.START)
            is StationsEvent.ShowExtend -> show(event.stationId, SheetKind.EXTEND)
            is StationsEvent.ExtendCap -> {
                // Reads the running session's cap from current state; null when the station,
                // session or cap is missing.
                val cap = current.station(event.stationId)?.session?.cap
                // Only an existing time or money cap can grow; anything else is an error.
                val extended = cap?.let { CapRules.extend(it, event.addMinutes, event.addAmount) }
                // Both a missing cap and a null from CapRules.extend end here.
                if (extended == null) notify(UserMessage.ERROR_GENERIC)
                else write(UserMessage.SAVED) { stations.setCap(event.stationId, extended) }
            }
            is StationsEvent.ShowPower -> show(event.stationId, SheetKind.POWER)
            is StationsEvent.ShowPause -> show(event.stationId, SheetKind.PAUSE)
            is StationsEvent.ApplyDiscount ->
                write(UserMessage.DISCOUNT_APPLIED) { stations.applyDiscount(event.stationId, event.amount) }
            is StationsEvent.PowerOff -> power(event.stationId, false)
            is StationsEvent.SetPower -> power(event.stationId, event.on)
            is StationsEvent.ShowRent -> show(event.stationId, SheetKind.RENT)
            is StationsEvent.AddRental -> if (allow(needsShift = true)) viewModelScope.launch {
                // The item is read fresh, and a missing one is reported as unavailable. This
                // branch never calls closeSheetOn, so the rent sheet stays open either way.
                val item = rentals.get(event.itemId)
                if (item == null) { notify(UserMessage.RENTAL_UNAVAILABLE); return@launch }
                val r = stations.addRental(event.stationId, item, event.qty)
                val failure = failureOn(r, "rental_unavailable", UserMessage.RENTAL_UNAVAILABLE)
                notify(r, UserMessage.SAVED, failure)
            }
            is StationsEvent.EndRental -> write(UserMessage.SAVED) { stations.endRental(event.stationId, event.lineId) }
            is StationsEvent.ShowTransfer -> show(event.stationId, SheetKind.TRANSFER)
            is StationsEvent.TransferTo -> viewModelScope.launch {
                // A busy target station comes back as code "station_busy".
                val r = stations.transferSession(event.fromStationId, event.toStationId)
                val failure = failureOn(r, "station_busy", UserMessage.STATION_BUSY)
                closeSheetOn(r)
                notify(r, UserMessage.TRANSFER_DONE, failure)
            }
            is StationsEvent.AddLap -> write(UserMessage.LAP_MARKED) { stations.addCheckpoint(event.stationId) }
            is StationsEvent.UndoLap -> write(UserMessage.SAVED) { stations.undoCheckpoint(event.stationId) }
        }
    }

    /** A card button: OPEN is handled by the screen, the rest open a sheet or act at once. */
    private fun action(e: StationsEvent.Action) {
        // Every branch works on the card's station id.
        val id = e.stationId
        when (e.action) {
            // The Action itself is stored as pending, so a replay re-enters this method with force
            // set and opens the start sheet.
            CardAction.START -> if (e.force || !warned(id, e)) show(id, SheetKind.START)
            CardAction.STOP -> show(id, SheetKind.CHECKOUT)
            CardAction.BAR -> show(id, SheetKind.BAR)
            CardAction.REMINDER -> show(id, SheetKind.REMINDER)
            CardAction.PAUSE -> write { stations.pauseSession(id) }
            CardAction.RESUME -> write { stations.resumeSession(id) }
            CardAction.SESSION_CONTROLS -> show(id, SheetKind.SESSION_CONTROLS)
            // Nothing happens here for OPEN.
            CardAction.OPEN -> Unit
        }
    }

    /** The same start event, sent again past the reservation warning. */
    private fun forced(e: StationsEvent): StationsEvent = when (e) {
        is StationsEvent.Action -> e.copy(force = true)
        is StationsEvent.StartSession -> e.copy(force = true)
        is StationsEvent.StartAt -> e.copy(force = true)
        else -> e
    }

    /** Holds [pending] behind a warning when a reservation on the station is near; true if it did. */
    private fun warned(stationId: String, pending: StationsEvent): Boolean {
        // Uses the reservation list as it is now, the server clock and the state's grace; null
        // means no warning applies and the start proceeds.
        val r = ReservationRules.warningFor(reservations.items.value, stationId, ServerClock.now(), current.reservationGrace)
            ?: return false
        // The pending event is kept in state until ReservationStartAnyway, ReservationStartFrom or
        // a dismiss clears it.
        setState { copy(reservationWarning = ReservationWarning(stationId, r, pending)) }
        return true
    }

    private fun show(stationId: String, kind: SheetKind) {
        // The printer list is read only when the checkout sheet opens; ready when the chosen one is there.
        if (kind == SheetKind.CHECKOUT) {
            // Any exception from the printer bridge counts as not ready; so does a null
            // printerAddress unless a bonded printer reports a null address.
            val ready = runCatching { printer.supported && printer.bondedPrinters().any { it.address == auth.printerAddress } }.getOrDefault(false)
            setState { copy(printerReady = ready) }
        }
        // Only one sheet is open at a time; setting a new one replaces any open sheet.
        setState { copy(activeSheet = ActiveSheet(stationId, kind)) }
    }

    /**
     * Write policy: an expired subscription shows the block, a closed shift (when [needsShift])
     * shows the shift block.
     */
    private fun allow(needsShift: Boolean): Boolean {
        // The subscription is read from the billing state's current value, so each call sees the
        // latest plan.
        val ctx = WriteContext(shiftOpen = shift.isOpen, subscriptionActive = billing.state.value.canWrite())
        // Every call requires an active subscription. A closed shift or an expired subscription
        // sets a blocking flag, while a station limit only shows SUB_LIMIT.
        return when (writePolicy(ctx, WriteRequirements(needsShift = needsShift, needsActiveSub = true))) {
            WriteDecision.Allowed -> true
            WriteDecision.ShiftClosed -> { setState { copy(shiftBlocked = true) }; false }
            WriteDecision.SubscriptionExpired -> { setState { copy(subBlocked = true) }; false }
            is WriteDecision.StationLimitReached -> { notify(UserMessage.SUB_LIMIT); false }
        }
    }

    /** Runs a session write; a success closes the open sheet and, with [success], says so. */
    private fun write(success: UserMessage? = null, block: suspend () -> AppResult<*>) {
        // Only the subscription is checked here, so pause, resume, caps, discounts and plan
        // changes also go through while the shift is closed.
        if (!allow(needsShift = false)) return
        viewModelScope.launch {
            val r = block()
            closeSheetOn(r)
            // The result is already known, so the lambda just hands r back for the success message
            // or the generic error.
            if (success != null) launchThenDismiss({ r }, success, UserMessage.ERROR_GENERIC)
            else notifyIfFailed(r)
        }
    }

    /** A success closes the open sheet; the action's error (or null) goes to [StationsState.actionError]. */
    private fun closeSheetOn(r: AppResult<*>) {
        // On success actionError is set to null as well, because the cast to Error gives null.
        if (r is AppResult.Success) setState { copy(activeSheet = null) }
        setState { copy(actionError = (r as? AppResult.Error)?.message) }
    }

    private fun start(stationId: String, plan: PlanType, cap: Cap?, startedAt: Instant?, reservationId: String?) {
        // Every start path needs an open shift, including a replay from a reservation warning.
        if (!allow(needsShift = true)) return
        viewModelScope.launch {
            var r = stations.startSession(stationId, plan, startedAt, reservationId)
            // The cap is set only after a successful start; if setting it fails, r becomes that
            // error even though the session is already running.
            if (r is AppResult.Success && cap != null) r = stations.setCap(stationId, cap)
            closeSheetOn(r)
            // "too_old" is the repository's code for a start time too far in the past.
            val failure = failureOn(r, "too_old", UserMessage.TOO_OLD)
            notify(r, UserMessage.SESSION_STARTED, failure)
        }
    }

    /**
     * Closes the session with [StationsEvent.Checkout.payMethod]; the bill is computed by the
     * repository. A debt request records the unpaid rest against the debtor; a receipt is printed
     * on the chosen printer with the saved template when asked.
     */
    private fun checkout(e: StationsEvent.Checkout) {
        if (!allow(needsShift = true)) return
        // The station is read before the stop, so the debt and the receipt use the session as it
        // was while still running.
        val before = current.station(e.stationId)
        viewModelScope.launch {
            // The receipt time falls back to the server clock, while the repository gets endedAt
            // as given, possibly null.
            val closedAt = e.endedAt ?: ServerClock.now()
            val r = stations.stopSession(e.stationId, e.payMethod, e.discount, endedAt = e.endedAt)
            closeSheetOn(r)
            notify(r, UserMessage.PAYMENT_ACCEPTED)
            // Debt, receipt and review prompt run only after a successful stop.
            if (r !is AppResult.Success) return@launch
            val session = before?.session
            // The debt note is the station name and its reference is the session uid, both empty
            // strings when unknown; only a failed debt write is reported.
            e.debt?.let { d ->
                notifyIfFailed(debts.addDebt(d.debtorId, d.name, d.phone, d.amount, e.payMethod,
                    note = before?.name.orEmpty(), refId = session?.uid.orEmpty()))
            }
            // No receipt is printed when the station or session was missing before the stop.
            if (e.printReceipt && before != null && session != null) print(before, session, closedAt, e)
            // Any failure of the review prompt is ignored, so it cannot affect the finished
            // checkout.
            runCatching { reviewPrompt.afterSessionClosed() }
        }
    }

    private suspend fun print(station: Station, session: uz.clubtime.domain.model.Session, at: Instant, e: StationsEvent.Checkout) {
        // Receipt labels use the strings for the saved app language, and times use the device's
        // default time zone.
        val s = stringsFor(auth.language)
        val data = BuildReceiptUseCase()(station, session, at, e.discount, e.payMethod, s, TimeZone.currentSystemDefault())
        val address = auth.printerAddress
        // A missing printer address counts as a failed print, the same as a print call that
        // returns a failure.
        val printed = address != null &&
            printer.printRaw(address, toPrintBytes(auth.receiptTemplate.render(data, s), auth.printerLanguage)).isSuccess
        if (!printed) notify(UserMessage.PRINT_FAILED)
    }

    /** The logged session a past one would overlap, and the open shift's start when it begins before it. */
    private suspend fun manualConflict(stationId: String, from: Instant, to: Instant) =
        stations.findOverlappingSession(stationId, from, to) to shift.startedAt.value?.takeIf { from < it }

    /** [message] when [r] failed with [code], else the generic error. */
    private fun failureOn(r: AppResult<*>, code: String, message: UserMessage) =
        if ((r as? AppResult.Error)?.message == code) message else UserMessage.ERROR_GENERIC

    /** A past session; refused when it overlaps a logged one or starts before the open shift. */
    private fun addManual(e: StationsEvent.AddManualSession) {
        // A past session also needs an open shift.
        if (!allow(needsShift = true)) return
        viewModelScope.launch {
            val (clash, shiftStart) = manualConflict(e.stationId, e.startedAt, e.endedAt)
            // Either an overlap or a start before the open shift refuses the write; both are kept
            // in state for display, and a generic error is shown.
            if (clash != null || shiftStart != null) {
                setState { copy(manualClash = clash, manualBeforeShift = shiftStart) }
                notify(UserMessage.ERROR_GENERIC)
                return@launch
            }
            val r = stations.addManualSession(e.stationId, e.startedAt, e.endedAt, e.plan, e.payMethod, e.total)
            // As with a normal start, a session too far in the past maps to TOO_OLD.
            val failure = failureOn(r, "too_old", UserMessage.TOO_OLD)
            notify(r, UserMessage.SESSION_ADDED, failure)
        }
    }

    private fun power(stationId: String, on: Boolean) {
        // Power goes through the control check only, not allow, so neither the shift nor the
        // subscription is checked.
        if (!control.allowWrite()) return
        viewModelScope.launch {
            // The result of setPower is not inspected: the sheet closes and the on or off message
            // is shown whatever it returns.
            stations.setPower(stationId, on)
            setState { copy(activeSheet = null) }
            notify(if (on) UserMessage.POWER_ON else UserMessage.POWER_OFF)
        }
    }
}
