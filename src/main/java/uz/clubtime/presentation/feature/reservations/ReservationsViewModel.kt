/*
 * Drives the reservations screen by copying the repository's items, loading flag and last error,
 * plus the station list, into ReservationsState, and by turning user events into state changes or
 * repository calls. The editor held in state is the reservation being created or edited. Opening
 * it seeds a start time passed through ReservationRules.clampStart, and any edit that moves the
 * date or time is clamped again. Save checks the draft locally before handing it to saveDraft in a
 * coroutine. Cancelling takes two steps: AskCancel stores the id and ConfirmCancel uses it. The
 * list-view choice is stored in AppPreferences.
 */
package uz.clubtime.presentation.feature.reservations

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import uz.clubtime.domain.model.ReservationDraft
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalTime
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.newId
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.ReservationRules
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

/** Maps the editor to the domain draft; a blank phone becomes null. */
fun ReservationEditor.toDraft(tz: TimeZone, clientUid: String? = null): ReservationDraft =
    ReservationDraft(
        stationId = stationId,
        customerName = name.trim(),
        phone = phone.trim().ifBlank { null },
        note = note.trim(),
        startsAt = LocalDateTime(date, time).toInstant(tz),
        durationMin = durationMin,
        clientUid = clientUid,
    )

/**
 * The first state already holds the repository's current items, the stored limits and the stored
 * view choice, so the first frame does not wait for the collectors in init.
 */
class ReservationsViewModel(
    internal val repo: ReservationRepository,
    private val stationRepo: StationRepository,
    private val prefs: AppPreferences,
) : MviViewModel<ReservationsState, ReservationsEvent>(
    ReservationsState(
        day = ServerClock.now().toLocalDateTime(TimeZone.currentSystemDefault()).date,
        items = repo.items.value,
        maxDays = prefs.reservationMaxDays,
        graceMin = prefs.reservationGraceMin,
        // Запомненный выбор вида восстанавливаем.
        listView = prefs.reservationsListView,
    ),
) {

    // Read once, so every conversion between Instant and local date or time uses the zone in
    // effect when the view model was created.
    private val tz = TimeZone.currentSystemDefault()

    // Each source writes only its own state field, so an update from one flow never overwrites
    // what another flow wrote.
    init {
        repo.items.collectWhileObserved { list -> setState { copy(items = list) } }
        repo.loading.collectWhileObserved { l -> setState { copy(loading = l) } }
        repo.lastError.collectWhileObserved { e -> setState { copy(loadError = e) } }
        stationRepo.observeStations().collectWhileObserved { list -> setState { copy(stations = list) } }
    }

    override fun onEvent(event: ReservationsEvent) {
        when (event) {
            ReservationsEvent.Refresh -> viewModelScope.launch {
                // Перечитываем лимиты из настроек и обновляем список с сервера;
                // без сети показываем уведомление.
                setState { copy(maxDays = prefs.reservationMaxDays, graceMin = prefs.reservationGraceMin) }
                // Only an error whose message is "no_internet" raises the notice; success and all
                // other errors leave the state as it is.
                when (val r = repo.refresh()) {
                    is AppResult.Error -> if (r.message == "no_internet") setState { copy(offlineNotice = true) }
                    else -> Unit
                }
            }
            ReservationsEvent.DismissOfflineNotice -> setState { copy(offlineNotice = false) }
            is ReservationsEvent.SelectDay -> setState { copy(day = event.day) }

            is ReservationsEvent.OpenNew -> openNew(event)

            is ReservationsEvent.OpenEdit -> {
                // An id that is not in the current items makes this event do nothing.
                val r = current.items.firstOrNull { it.id == event.id } ?: return
                val lt = r.startsAt.toLocalDateTime(tz)
                // A duration counts as custom when it is non-zero and not one of the presets, so
                // 90 gives true while 120 or 0 give false. A null phone is shown as an empty
                // field.
                val ed = ReservationEditor(
                    id = r.id,
                    stationId = r.stationId,
                    date = lt.date,
                    time = lt.time,
                    durationMin = r.durationMin,
                    custom = r.durationMin != 0 && r.durationMin !in listOf(60, 120, 180),
                    name = r.customerName,
                    phone = r.phone.orEmpty(),
                    note = r.note,
                )
                // Clears a leftover cancelled flag so an earlier cancellation is not reported
                // against this editor.
                setState { copy(editor = ed, cancelled = false) }
            }

            is ReservationsEvent.Edit -> setState {
                // With no editor open the change is dropped. Any change clears the editor's error.
                copy(
                    editor = editor?.let { e ->
                        val next = event.change(e)
                        // смена даты или времени — пересчитать старт в актуальное окно
                        val time = if (next.date != e.date || next.time != e.time) {
                            // Only a date or time change is clamped against the server clock;
                            // editing only the name keeps the time as it was.
                            ReservationRules.clampStart(next.date, next.time, ServerClock.now(), tz)
                        } else next.time
                        next.copy(time = time, error = null)
                    },
                )
            }
            ReservationsEvent.Save -> save()
            // Closing resets every editor-related flag, including a pending cancel confirmation.
            ReservationsEvent.CloseEditor -> setState { copy(editor = null, cancelled = false, confirmCancelId = null, editorDone = false) }

            is ReservationsEvent.AskCancel -> setState { copy(confirmCancelId = event.id) }
            ReservationsEvent.DismissCancel -> setState { copy(confirmCancelId = null) }
            ReservationsEvent.ConfirmCancel -> {
                // The id is read before confirmCancelId is cleared; without a pending id the event
                // does nothing.
                val id = current.confirmCancelId ?: return
                setState { copy(confirmCancelId = null) }
                viewModelScope.launch {
                    val r = repo.cancel(id)
                    notifyIfFailed(r, UserMessage.ERROR_NETWORK)
                    // current is read after the suspend call, so the editor closes only if that
                    // same reservation is still open when the cancel succeeds.
                    if (r is AppResult.Success && current.editor?.id == id) {
                        setState { copy(editor = null, cancelled = true) }
                    }
                }
            }

            is ReservationsEvent.SetStatus -> viewModelScope.launch {
                val r = repo.setStatus(event.id, event.status)
                notifyIfFailed(r, UserMessage.ERROR_NETWORK)
            }

            is ReservationsEvent.SetListView -> {
                // The choice is written to preferences as well, so the initial state can restore
                // it next time.
                prefs.reservationsListView = event.list
                setState { copy(listView = event.list) }
            }
        }
    }

    private fun openNew(event: ReservationsEvent.OpenNew) {
        // Uses the event's station, otherwise the first known station; with neither, no editor
        // opens.
        val stationId = event.stationId
            ?: current.stations.firstOrNull()?.id ?: return
        val now = ServerClock.now()
        val seed = event.startsAt ?: run {
            // Для будущего дня предлагаем 18:00, иначе ближайший следующий час
            // (клампится ниже).
            val nowLocal = now.toLocalDateTime(tz)
            val today = nowLocal.date
            val day = current.day
            // A future selected day is seeded at 18:00 on that day. Any other day, past days
            // included, is seeded on today at the next full hour, capped at 23: at 14:37 this
            // gives 15:00, and at 23:10 it gives 23:00, which is already past, so the clamp below
            // has to correct it.
            if (day > today) {
                kotlinx.datetime.LocalDateTime(
                    day,
                    kotlinx.datetime.LocalTime(18, 0),
                ).toInstant(tz)
            } else {
                val nextHour = kotlinx.datetime.LocalDateTime(
                    today,
                    kotlinx.datetime.LocalTime(minOf(23, nowLocal.hour + 1), 0),
                )
                nextHour.toInstant(tz)
            }
        }
        val lt = seed.toLocalDateTime(tz)
        // Seconds are dropped before clamping against the current server time.
        val time = ReservationRules.clampStart(lt.date, LocalTime(lt.hour, lt.minute), now, tz)
        // A new editor has no id and a duration of 0.
        setState {
            copy(
                editor = ReservationEditor(
                    stationId = stationId,
                    date = lt.date,
                    time = time,
                    durationMin = 0,
                    stationLocked = event.lockStation,
                ),
                cancelled = false,
            )
        }
    }

    private fun save() {
        val e = current.editor ?: return
        // A save already in flight makes further Save events do nothing.
        if (e.saving) return
        // A client uid is generated only for a new reservation.
        val draft = e.toDraft(tz, if (e.isNew) newId() else null)
        val validation = ReservationRules.validate(draft, ServerClock.now(), current.maxDays)
        val err: String? = when (validation) {
            ReservationRules.DraftError.NAME_REQUIRED -> "name"
            ReservationRules.DraftError.DURATION -> "duration"
            ReservationRules.DraftError.PAST -> "past"
            ReservationRules.DraftError.TOO_FAR -> "too_far"
            // The clash check runs only after every rule in validate has passed, and it gets the
            // editor's id.
            null -> if (ReservationRules.clashes(current.items, draft, e.id) != null) "clash" else null
        }
        if (err != null) {
            setState { copy(editor = editor?.copy(error = err)) }
            return
        }
        // saving is set before the coroutine starts, so repeated taps are ignored until saveDraft
        // clears it or closes the editor.
        setState { copy(editor = editor?.copy(saving = true, error = null)) }
        viewModelScope.launch {
            // The editor and draft captured at tap time are what get sent; edits made while saving
            // are not.
            saveDraft(e, draft)
        }
    }
}
