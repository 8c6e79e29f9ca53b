/*
 * Backs the Tuya smart-plug settings screen. It seeds its state from stored preferences and keeps
 * it in step with the station list and with the LAN devices seen recently. Load refreshes the link
 * fields and the guide video. When connected, Load also starts LAN discovery and hint sync, then
 * chains LoadDevices and Recheck. Device lists come from the Tuya client, fall back to the
 * preference cache, and then get one bulk live-status pass through the plug controller. Credential
 * entry goes through WizInput, WizVerify and WizReset, and WizVerify hands off to
 * SubmitTuyaCredentials. Disconnect clears local keys only after the server delete succeeds.
 */
package uz.clubtime.presentation.feature.settings.tuya

import androidx.lifecycle.viewModelScope
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import uz.clubtime.core.network.TokenStore
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.TuyaVerifyDto
import uz.clubtime.data.tuya.PlugController
import uz.clubtime.data.tuya.TuyaClient
import uz.clubtime.data.tuya.TuyaDevice
import uz.clubtime.data.tuya.TuyaResult
import uz.clubtime.data.tuya.toDevice
import uz.clubtime.data.tuya.lan.TuyaLanDiscovery
import uz.clubtime.data.tuya.lan.TuyaLanHintSync
import uz.clubtime.data.tuya.lan.TuyaLanRegistry
import uz.clubtime.domain.model.TuyaLinkState
import uz.clubtime.domain.model.TuyaLinkStatus
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.BindTuyaDeviceUseCase
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

/**
 * The initial state is built from preferences at construction. wizId starts as the stored access
 * id, so the wizard opens prefilled, while the secret field starts empty.
 */
class TuyaViewModel(
    private val tuya: TuyaClient,
    internal val prefs: AppPreferences,
    internal val api: TimeClubApi,
    private val stationRepo: StationRepository,
    private val bind: BindTuyaDeviceUseCase,
    private val plugs: PlugController,
    private val registry: TuyaLanRegistry,
    internal val discovery: TuyaLanDiscovery,
    internal val hintSync: TuyaLanHintSync,
    internal val appScope: CoroutineScope,
    tokenStore: TokenStore,
) : MviViewModel<TuyaState, TuyaEvent>(
    TuyaState(
        accessId = prefs.tuyaAccessId.orEmpty(),
        hasSecret = prefs.tuyaSecret != null,
        link = prefs.tuyaLink,
        realLogin = tokenStore.isRealLogin(),
        regionHint = prefs.tuyaRegion,
        lanMode = prefs.tuyaLanMode,
        autoOffAtLimit = prefs.autoOffAtLimit,
        videoUrl = prefs.tuyaVideoUrl.orEmpty(),
        wizId = prefs.tuyaAccessId.orEmpty(),
    ),
) {
    /**
     * A lenient parser that skips JSON fields the target type does not declare.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    init {
        // The station list is copied into state, so Assign can pass the current stations to the
        // bind use case.
        stationRepo.observeStations().collectWhileObserved { stations ->
            setState { copy(stations = stations) }
        }
        registry.devices.collectWhileObserved { devices ->
            val nowMs = ServerClock.now().toEpochMilliseconds()
            // A device is live when it was last seen less than 120 000 ms (two minutes) ago. For
            // example, a device seen 90 s ago is kept and one seen 150 s ago is dropped. The
            // filter only runs when the registry emits, so a device drops out at the next
            // emission, not exactly at two minutes.
            val live = devices.filterValues { nowMs - it.lastSeenMs < 120_000L }
            // lanDevices = faqat oxirgi 2 daqiqada ko'ringan LAN deviceId'lar.
            setState { copy(lanIds = live.keys) }
        }
    }

    override fun onEvent(event: TuyaEvent) {
        when (event) {
            TuyaEvent.Load -> {
                setState {
                    copy(
                        accessId = prefs.tuyaAccessId.orEmpty(),
                        hasSecret = prefs.tuyaSecret != null,
                        link = prefs.tuyaLink,
                        regionHint = prefs.tuyaRegion,
                    )
                }
                // Qo'llanma havolasini yangilash (prefs'ga saqlanadi).
                viewModelScope.launch {
                    // Any failure is swallowed here, so the state keeps the video URL already
                    // stored in preferences.
                    val cfg = runCatching { api.getTuyaGuide() }.getOrNull()
                    if (cfg != null) {
                        prefs.tuyaVideoUrl = cfg.videoUrl
                        prefs.tuyaGuideUrl = cfg.guideUrl
                        setState { copy(videoUrl = cfg.videoUrl) }
                    }
                }
                // LAN discovery va qurilmalar faqat ulangan bo'lsa.
                if (current.connected) {
                    // Discovery and hint sync are started on appScope, so they can keep running
                    // after this view model is cleared. The one-off hint pull is tied to
                    // viewModelScope.
                    discovery.ensureStarted(appScope)
                    hintSync.start(appScope)
                    viewModelScope.launch { hintSync.pull() }
                    // Both events are dispatched directly, and each one applies its own guard. A
                    // load already in progress or a recheck already running turns them into
                    // no-ops.
                    onEvent(TuyaEvent.LoadDevices)
                    onEvent(TuyaEvent.Recheck)   // ulanishni bir marta tekshir
                }
            }
            is TuyaEvent.SetLanMode -> {
                prefs.tuyaLanMode = event.mode
                // The state is read back from preferences rather than from the event, so the
                // screen shows the value actually stored.
                setState { copy(lanMode = prefs.tuyaLanMode) }
            }
            is TuyaEvent.SetAutoOff -> {
                prefs.autoOffAtLimit = event.on
                setState { copy(autoOffAtLimit = event.on) }
            }
            TuyaEvent.Recheck -> {
                // This guard stops overlapping rechecks and skips the server call entirely when no
                // link is stored.
                if (current.rechecking || !current.connected) return
                setState { copy(rechecking = true, recheckFailure = null) }
                viewModelScope.launch {
                    runCatching { api.recheckTuyaCredentials() }
                        .onSuccess { v ->
                            applyVerify(v)
                            // An empty device list from the recheck leaves the current list
                            // untouched instead of blanking it.
                            if (v.devices.isNotEmpty()) {
                                setState { copy(devices = v.devices.map { it.toDevice() }, devicesFailure = null) }
                            }
                        }
                        .onFailure { e -> setState { copy(recheckFailure = e.toFailure()) } }
                    // runCatching absorbs any failure, so this line clears the flag on both
                    // success and error.
                    setState { copy(rechecking = false) }
                }
            }
            TuyaEvent.LoadDevices -> {
                // This skips the call while a load is in flight or while the Tuya client reports
                // it is not configured.
                if (current.devicesLoading || !tuya.isConfigured()) return
                setState { copy(devicesLoading = true, devicesFailure = null) }
                viewModelScope.launch {
                    // API-first: avval serverdan, muvaffaqiyatli bo'lsa keshga yoziladi.
                    val result: List<TuyaDevice>? = when (val r = tuya.devices()) {
                        is TuyaResult.Ok -> {
                            // The cache is overwritten only on a successful fetch, so an API error
                            // never erases the last good list.
                            prefs.tuyaDevicesCache = r.value
                            r.value
                        }
                        is TuyaResult.Err -> {
                            // API o'lsa — keshdan (stale-last). Faqat kesh ham bo'sh bo'lsa xato.
                            val cached = prefs.tuyaDevicesCache
                            if (cached.isEmpty()) setState { copy(devicesFailure = TuyaFailure.Tuya(r.message)) }
                            // An empty cache yields null, so the device list stays as it was and
                            // only the failure is shown.
                            cached.ifEmpty { null }
                        }
                    }
                    if (result != null) {
                        // devicesLoading is cleared before the bulk status refresh, so the list
                        // appears before live states arrive. The second setState then replaces the
                        // devices still as listed with the refreshed ones; a plug toggled meanwhile
                        // keeps its new state.
                        setState { copy(devices = result, devicesLoading = false) }
                        // Jonli holatni (status) bir marta bulk tekshirish.
                        val live = plugs.refreshStates(result)
                        // Membership uses data equality, so only entries that still equal their
                        // fetched copy are replaced. For example, if plug A was fetched as off and
                        // then toggled on, A no longer matches and keeps its on state. A device
                        // missing from the live results also stays as it was.
                        setState { copy(devices = devices.map { d -> if (d in result) live.firstOrNull { it.id == d.id } ?: d else d }) }
                    }
                    // This also clears the flag on the error path, where result is null and the
                    // earlier setState never ran.
                    setState { copy(devicesLoading = false) }
                }
            }
            is TuyaEvent.Toggle -> {
                // Only one toggle per device can be in flight, so a repeated tap on the same plug
                // is ignored until the first one finishes.
                if (event.deviceId in current.toggling) return
                setState { copy(toggling = toggling + event.deviceId) }
                viewModelScope.launch {
                    val out = plugs.setSwitch(event.deviceId, event.on)
                    if (out.ok) {
                        setState {
                            copy(devices = devices.map {
                                // The local on state changes only after the controller reports
                                // success, not optimistically.
                                if (it.id == event.deviceId) it.copy(on = event.on) else it
                            })
                        }
                    } else {
                        // The timestamp is paired with the message, so two failures with identical
                        // text still produce different state values.
                        setState { copy(toggleFailure = ServerClock.now().toEpochMilliseconds() to out.message) }
                    }
                    // The device id is removed from the in-flight set on both success and failure.
                    setState { copy(toggling = toggling - event.deviceId) }
                }
            }
            is TuyaEvent.Assign -> viewModelScope.launch {
                val r = bind.bindDevice(current.stations, event.deviceId, event.stationId)
                // Only an error whose message equals "no_internet" maps to the offline notice.
                // Every other error, including non-error results that fall through, picks the
                // generic failure, which notify uses only if the result is not a success.
                val failure = if ((r as? AppResult.Error)?.message == "no_internet") {
                    UserMessage.NO_INTERNET
                } else {
                    UserMessage.ERROR_GENERIC
                }
                notify(r, UserMessage.SAVED, failure)
            }
            // uzilgach kalitlar va holat tozalanadi; stansiyalar va realLogin saqlanadi.
            TuyaEvent.Disconnect -> viewModelScope.launch {
                // Avval serverda o'chiramiz; xato bo'lsa lokal holat o'zgarmaydi.
                runCatching { api.deleteTuyaCredentials() }.onFailure { e ->
                    setState { copy(recheckFailure = e.toFailure()) }
                    // Returning here leaves the preferences and state untouched, so a failed
                    // server delete keeps the device connected locally.
                    return@launch
                }
                // These lines clear the keys, region, link, switch codes and countdown specs. LAN
                // mode, auto-off and the video URL are left in preferences.
                prefs.tuyaAccessId = null; prefs.tuyaSecret = null; prefs.tuyaRegion = null
                prefs.tuyaLink = null; prefs.tuyaSwitchCodes = emptyMap(); prefs.tuyaCountdownSpecs = emptyMap()
                // state ni boshidan yig'amiz (faqat realLogin va stations olinadi)
                setState {
                    // A fresh TuyaState resets the link fields; realLogin and stations are carried
                    // over, and lanMode, autoOffAtLimit and videoUrl show the stored settings.
                    TuyaState(
                        realLogin = realLogin,
                        stations = stations,
                        lanMode = prefs.tuyaLanMode,
                        autoOffAtLimit = prefs.autoOffAtLimit,
                        videoUrl = prefs.tuyaVideoUrl.orEmpty(),
                    )
                }
            }
            is TuyaEvent.WizInput -> setState {
                // Editing either field discards the previous verify outcome and the saved flag, so
                // a stale result is never shown for new input.
                copy(
                    wizId = event.accessId,
                    wizSecret = event.secret,
                    verify = null,
                    verifyFailure = null,
                    saved = false,
                )
            }
            TuyaEvent.WizVerify -> {
                val id = current.wizId.trim()
                val secret = current.wizSecret.trim()
                // Both values are trimmed before the check, so input made only of whitespace
                // counts as blank and is ignored.
                if (current.verifying || id.isBlank() || secret.isBlank()) return
                // kalitni saqlash faqat haqiqiy login bilan.
                if (!current.realLogin) {
                    // NeedLogin is reported without contacting the server.
                    setState { copy(verifyFailure = TuyaFailure.NeedLogin) }; return
                }
                setState { copy(verifying = true, verify = null, verifyFailure = null, saved = false) }
                // The submission receives this view model, and it runs in viewModelScope, so it is
                // cancelled with the screen.
                viewModelScope.launch { SubmitTuyaCredentials(this@TuyaViewModel, id, secret)() }
            }
            TuyaEvent.WizReset -> setState {
                // Reset restores the stored access id but always blanks the secret, and it also
                // drops any in-progress verifying flag.
                copy(
                    wizId = prefs.tuyaAccessId.orEmpty(),
                    wizSecret = "",
                    verifying = false,
                    verify = null,
                    verifyFailure = null,
                    saved = false,
                )
            }
        }
    }

    /** Serverdan kelgan verify natijasini link statusga aylantiradi va prefs'ga saqlaydi. */
    private fun applyVerify(v: TuyaVerifyDto) {
        // The same timestamp is used for lastCheckedAt and, when the status is healthy, for
        // lastOkAt.
        val now = ServerClock.now().toEpochMilliseconds()
        val prev = prefs.tuyaLink
        val status = TuyaLinkState.fromCode(v.status)
        // A healthy status takes the new counts. Otherwise the previous counts are kept: for
        // example, a stored deviceCount of 5 with an unhealthy response showing 0 stays 5, and
        // with no previous link it becomes 0. The error code and message always come from the
        // latest response.
        val link = TuyaLinkStatus(
            status = v.status,
            region = v.region ?: prev?.region,
            deviceCount = if (status.healthy) v.deviceCount else prev?.deviceCount ?: 0,
            onlineCount = if (status.healthy) v.onlineCount else prev?.onlineCount ?: 0,
            lastCheckedAt = now,
            lastOkAt = if (status.healthy) now else prev?.lastOkAt ?: 0L,
            lastErrorCode = v.code,
            lastErrorMessage = v.message,
        )
        // The link is persisted before state is updated, so a later Load reads the same value
        // back.
        prefs.tuyaLink = link
        // The region preference is written only when the server returns a region that differs from
        // the stored one. A null region never clears it.
        if (v.region != null && v.region != prefs.tuyaRegion) prefs.tuyaRegion = v.region
        // The state's link object matches the one just stored, keeping the screen and preferences
        // in agreement.
        setState { copy(link = link) }
    }

    /** 401 → NeedLogin, boshqa 4xx → Tuya xabari, qolgan hammasi → ServerUnreachable. */
    internal fun Throwable.toFailure(): TuyaFailure = when (this) {
        is ClientRequestException -> if (response.status.value == 401) TuyaFailure.NeedLogin
                                     else TuyaFailure.Tuya(message.orEmpty())
        is ServerResponseException -> TuyaFailure.ServerUnreachable
        else -> TuyaFailure.ServerUnreachable
    }
}
