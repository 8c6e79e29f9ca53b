package uz.clubtime.presentation.feature.stations

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import uz.clubtime.core.util.AppResult
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.tuya.TuyaClient
import uz.clubtime.data.tuya.TuyaResult
import uz.clubtime.domain.model.StationTypeDef
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.BindTuyaDeviceUseCase
import uz.clubtime.domain.usecase.CheckWritePolicyUseCase
import uz.clubtime.domain.usecase.WriteContext
import uz.clubtime.domain.usecase.WriteDecision
import uz.clubtime.domain.usecase.WriteRequirements
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

/**
 * Управление типами/группами станций (контракт — [StationTypesEvent]/[StationTypesState]).
 *
 * Станции, типы и дизайны приходят из репозитория потоками; события только выполняют запись.
 * Результаты записи показываются как [UserMessage] через [notify].
 */
class StationTypesViewModel(
    private val repo: StationRepository,
    private val subscription: SubscriptionManager,
    private val control: ControlManager,
    private val tuya: TuyaClient,
    private val bind: BindTuyaDeviceUseCase,
) : MviViewModel<StationTypesState, StationTypesEvent>(StationTypesState()) {

    private val writePolicy = CheckWritePolicyUseCase()

    init {
        // Станции/типы/дизайны подставляются из репозитория; первая выдача станций отмечает готовность.
        repo.observeStations().collectWhileObserved { list ->
            setState { it.copy(stations = list, stationsLoaded = true) }
        }
        // Types and designs do not affect readiness. Only the station stream sets `stationsReady`.
        repo.observeTypes().collectWhileObserved { list -> setState { it.copy(types = list) } }
        repo.observeDesigns().collectWhileObserved { list -> setState { it.copy(designs = list) } }
    }

    /**
     * Можно ли писать. Чтение списков не блокируем.
     * [addingStations] — сколько станций создаёт действие (для проверки лимита подписки).
     * Истёкшая подписка показывает блок, превышение лимита — тост.
     */
    private fun allow(addingStations: Int = 0): Boolean {
        // The shift is always treated as open here, so the ShiftClosed decision is not expected.
        // It still maps to true to keep the `when` exhaustive.
        val ctx = WriteContext(
            shiftOpen = true,
            subscriptionActive = subscription.state.value.canWrite(),
            stationCount = current.stations.size,
            maxStations = subscription.state.value.maxStations,
        )
        val reqs = WriteRequirements(addingStations = addingStations)
        return when (writePolicy(ctx, reqs)) {
            is WriteDecision.Allowed -> true
            is WriteDecision.SubscriptionExpired -> { setState { it.copy(subBlocked = true) }; false }
            is WriteDecision.StationLimitReached -> { notify(UserMessage.SUB_LIMIT); false }
            is WriteDecision.ShiftClosed -> true
        }
    }

    override fun onEvent(event: StationTypesEvent) {
        // Tuya-устройства подгружаются без проверки права на запись.
        if (event is StationTypesEvent.LoadTuyaDevices) { loadTuyaDevices(); return }
        // Запись разрешает ControlManager, но скрытие блока подписки работает всегда.
        if (event !is StationTypesEvent.DismissSubBlocked && !control.allowWrite()) return
        when (event) {
            is StationTypesEvent.DismissSubBlocked -> setState { it.copy(subBlocked = false) }
            // This branch is never reached because the event returns early above. It is kept only
            // so that the `when` stays exhaustive.
            StationTypesEvent.LoadTuyaDevices -> Unit // обработано выше
            is StationTypesEvent.SubmitNewType -> submitNewType(event)
            is StationTypesEvent.RenameType -> viewModelScope.launch { renameType(event) }
            is StationTypesEvent.DeleteCategory ->
                viewModelScope.launch { notify(repo.deleteType(event.prefix), UserMessage.DELETED) }
            is StationTypesEvent.ReorderTypes ->
                viewModelScope.launch { repo.reorderTypes(event.names) }
            is StationTypesEvent.AddNamedStation -> viewModelScope.launch {
                // Only adding a station counts toward the limit. Renames and type changes call
                // `allow()` with zero, or skip it entirely.
                if (!allow(addingStations = 1)) return@launch
                notify(
                    repo.addStation(event.name.trim(), event.type, event.rateHourly, null, event.prefix),
                    UserMessage.SAVED,
                )
            }
            is StationTypesEvent.RenameStation -> viewModelScope.launch {
                // The station is looked up in the current state. Its type and rates are written
                // back unchanged, so only the name changes.
                val s = current.stations.find { it.id == event.stationId }
                if (s == null || event.name.isBlank()) { notify(UserMessage.ERROR_GENERIC); return@launch }
                notify(
                    repo.updateStation(
                        stationId = s.id, name = event.name.trim(), type = s.type,
                        rateHourly = s.rateHourly, rateVip = s.rateVip,
                    ),
                    UserMessage.SAVED,
                )
            }
            is StationTypesEvent.DeleteStation -> viewModelScope.launch {
                val result = repo.deleteStation(event.stationId)
                // The busy case is recognised by the exact message text "station_busy". Any other
                // error text shows the generic message.
                val busy = result is AppResult.Error && result.message == "station_busy"
                notify(when {
                    result is AppResult.Success -> UserMessage.DELETED
                    busy -> UserMessage.STATION_BUSY
                    else -> UserMessage.ERROR_GENERIC
                })
            }
            is StationTypesEvent.SetTuyaDevice -> viewModelScope.launch {
                // The current station list is passed to `assign`, so the binding is checked
                // against the stations currently in the state.
                val result = bind.assign(current.stations, event.stationId, event.deviceId)
                // Only an error whose message is exactly "no_internet" gets its own message; any
                // other failure, including a non-error result that still did not save, falls back
                // to the generic one.
                val failure = if ((result as? AppResult.Error)?.message == "no_internet")
                    UserMessage.NO_INTERNET else UserMessage.ERROR_GENERIC
                notify(result, UserMessage.SAVED, failure)
            }
        }
    }

    /**
     * Подтянуть Tuya-устройства в выпадашку «Связать с Tuya».
     *
     * - Уже идёт — повторно не запрашиваем.
     * - Клиент Tuya не настроен — в сеть не ходим: сразу пустой список без загрузки.
     * - Иначе — индикатор загрузки во время запроса, а при ошибке — её текст.
     */
    private fun loadTuyaDevices() {
        // This guard stops overlapping requests, because repeated opens while loading are ignored.
        // It works only because the flag is set synchronously, before the coroutine is launched.
        if (current.tuyaLoading) return
        if (!tuya.isConfigured()) {
            // An empty string, rather than null, marks the "not configured" state, so that it is
            // distinguishable from a failed request and from no error at all.
            setState { it.copy(tuyaDevices = emptyList(), tuyaLoading = false, tuyaError = "") }
            return
        }
        setState { it.copy(tuyaLoading = true, tuyaError = null) }
        viewModelScope.launch {
            when (val r = tuya.devices()) {
                is TuyaResult.Ok -> setState {
                    it.copy(tuyaDevices = r.value, tuyaLoading = false, tuyaError = null)
                }
                is TuyaResult.Err -> setState {
                    it.copy(tuyaLoading = false, tuyaError = r.message)
                }
            }
        }
    }

    /**
     * Создание типа с валидацией. Ошибка → [StationTypesState.addError];
     * истёкшая подписка → блок, превышение лимита → тост; успех → запись (поток типов подставит).
     */
    private fun submitNewType(e: StationTypesEvent.SubmitNewType) {
        val name = e.name.trim()
        // The duplicate check uses the grouped prefixes and ignores case. With "PC" already
        // present, entering " pc " is rejected after trimming.
        val dup = groupStations(current.stations, current.types).any { it.prefix.equals(name, ignoreCase = true) }
        val err = when {
            name.isEmpty() -> AddError.EMPTY_NAME
            dup -> AddError.DUPLICATE_NAME
            // A rate of zero or a negative rate is rejected. The check runs after the name checks,
            // so a name error always takes priority.
            e.rate <= 0L -> AddError.INVALID_RATE
            else -> null
        }
        // Validation happens before the policy check. An invalid form never shows the subscription
        // block or the limit toast.
        if (err != null) { setState { it.copy(newTypeError = err) }; return }
        if (!allow()) return

        viewModelScope.launch {
            // Дизайн типа задаётся сразу при создании.
            val result = repo.saveType(StationTypeDef(name, e.type, e.rate, designId = e.designId))
            // The form error is cleared after the save whether or not the save succeeded. A
            // failure is reported only as a message.
            setState { it.copy(newTypeError = null) }
            notifyIfFailed(result)
        }
    }

    /** Переименовать тип и все его станции (префикс-синхронизация), с обновлением ставки и тарифов. */
    private suspend fun renameType(event: StationTypesEvent.RenameType) {
        val group = groupStations(current.stations, current.types).firstOrNull { it.prefix == event.prefix }
        if (group == null || event.name.isBlank()) { notify(UserMessage.ERROR_GENERIC); return }
        val newPrefix = event.name.trim()
        // If no stored type matches the group prefix, the new definition gets sort 0 and an empty
        // id.
        val old = current.types.find { it.name == group.prefix }
        // Тип: новое имя, тип, ставка и дизайн; порядок и id сохраняются от прежнего типа.
        val typeResult = repo.renameType(
            oldName = group.prefix,
            def = StationTypeDef(
                newPrefix, event.type, event.rateHourly, old?.sort ?: 0, old?.id.orEmpty(),
                designId = event.designId,
            )
        )
        // Станции группы получают новый префикс, тип, ставку и тарифы; любая неудача даёт ошибку.
        var ok = typeResult is AppResult.Success
        group.stations.forEach { s ->
            val r = repo.updateStation(
                stationId = s.id, name = s.name, type = event.type, rateHourly = event.rateHourly,
                rateVip = s.rateVip, category = newPrefix, tariffs = event.tariffs,
            )
            // One failed station update is enough to mark the whole rename as failed, but the
            // remaining stations are still updated. A failed rename can therefore leave some
            // stations already moved to the new prefix.
            if (r !is AppResult.Success) ok = false
        }
        // The type result is passed along, but the success message is chosen from `ok`. So a saved
        // type with even one failed station still shows the generic error.
        notify(typeResult, if (ok) UserMessage.SAVED else UserMessage.ERROR_GENERIC)
    }
}
