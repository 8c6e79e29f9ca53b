package uz.clubtime.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import uz.clubtime.core.i18n.stringsFor
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.newId
import uz.clubtime.core.util.titleCased
import uz.clubtime.data.local.NotificationLocalDataSource
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.local.ProductLocalDataSource
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.StationDesignLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.local.StationTypeLocalDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.IdAliasStore
import uz.clubtime.data.tuya.PlugController
import uz.clubtime.data.tuya.PlugEventBus
import uz.clubtime.data.tuya.PlugFailure
import uz.clubtime.data.tuya.TuyaClient
import uz.clubtime.data.tuya.TuyaResult
import uz.clubtime.domain.model.AppNotification
import uz.clubtime.domain.model.NotificationKind
import uz.clubtime.domain.model.NotificationSource
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationTypeDef
import uz.clubtime.domain.repository.StationRepository

class StationRepositoryImpl(
    private val local: StationLocalDataSource,
    private val outbox: OutboxDataSource,
    private val sales: SaleLocalDataSource,
    private val products: ProductLocalDataSource,
    private val sessionLog: SessionLogLocalDataSource,
    private val tuya: TuyaClient,
    private val plugEvents: PlugEventBus,
    private val plugs: PlugController,
    private val notifications: NotificationLocalDataSource,
    private val appScope: CoroutineScope,
    private val prefs: AppPreferences,
    private val aliases: IdAliasStore,
    private val types: StationTypeLocalDataSource,
    private val designs: StationDesignLocalDataSource,
    private val control: ControlManager,
    private val api: TimeClubApi
) : StationRepository {
    // Locks for rental and bar-tab changes.
    private val rentalMutex = Mutex()
    private val barTabMutex = Mutex()

    /**
     * Station ids pass through the alias store before use.
     */
    private fun rid(id: String) = aliases.station(id)

    /** True when [at] lies further back than the allowed backdating window. */
    private fun tooOld(at: Instant): Boolean =
        ServerClock.now().epochSeconds - at.epochSeconds > prefs.backdateMaxMinutes.toLong() * 60

    /**
     * Fire-and-forget Tuya switch ON (`true`) / OFF (`false`). Does not suspend
     * the caller: the switch runs in a launch on the app scope. A failure is
     * reported via [PlugEventBus] and recorded as a notification, so the
     * operator learns that the physical lamp did not follow. `sdk:` ids are
     * skipped (no call, no failure event).
     */
    private fun fireSwitch(station: Station?, on: Boolean) {
        val deviceId = station?.tuyaDeviceId ?: return
        // An "sdk:" id never reaches the plug controller, so no switch call is made and no failure
        // event or notification follows.
        if (deviceId.startsWith("sdk:")) return        // never a real Tuya device id
        // Without Tuya configured the switch is skipped quietly, so the operator is not shown a
        // lamp failure for a setup that was never done.
        if (!tuya.isConfigured()) return               // unconfigured → configure, not "failed"
        // The switch runs on the app scope rather than the caller's, so it still completes if the
        // calling screen's scope is cancelled.
        appScope.launch {
            val outcome = plugs.setSwitch(deviceId, on)
            val res = if (outcome.ok) TuyaResult.Ok(Unit) else TuyaResult.Err(outcome.message)
            if (res is TuyaResult.Err) {
                // The failure event carries the station name and the requested on/off state, so
                // the message can say which lamp did not follow.
                plugEvents.report(PlugFailure(station.name, on, res.message))
                // Persist a notification; failures while recording are swallowed.
                runCatching {
                    // The id is built from the current epoch milliseconds, so two failures
                    // recorded in the same millisecond share one id.
                    notifications.record(
                        AppNotification(
                            id = "n_${Clock.System.now().toEpochMilliseconds()}_tuya",
                            at = Clock.System.now(),
                            source = NotificationSource.APP,
                            kind = NotificationKind.INFO,
                            title = station.name,
                            body = "${if (on) stringsFor(prefs.language).lampOnFailed else stringsFor(prefs.language).lampOffFailed}: ${res.message}",
                            stationId = station.id,
                            false,
                        ),
                    )
                }
            }
        }
    }

    override fun observeStations(): Flow<List<Station>> = local.observe()
    override fun observeTypes(): Flow<List<StationTypeDef>> = types.observe()
    override fun observeDesigns(): Flow<List<StationDesign>> = designs.observe()

    // ----- station types -----
    override suspend fun saveType(def: StationTypeDef): AppResult<Unit> {
        // Only the controlling device may change station types; any other device gets
        // "not_controller" and nothing is stored or queued.
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        // Surrounding whitespace is trimmed before title-casing, so names typed with stray spaces
        // are stored in a single form.
        val name = def.name.trim().titleCased()
        // A blank id marks a new type and gets a fresh id; a non-blank id makes the upsert replace
        // the existing type.
        val fixed = def.copy(name = name, id = def.id.ifBlank { newId() })
        types.upsert(fixed)
        // The local upsert happens before the outbox entry, so the stored type is the same
        // trimmed, title-cased copy that is queued.
        enqueueType(fixed)
        return AppResult.Success(Unit)
    }

}
