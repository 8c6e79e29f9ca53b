package uz.clubtime

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uz.clubtime.core.push.PushRegistrar
import uz.clubtime.core.util.ClubSwitch
import uz.clubtime.core.util.SessionStores
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.data.tuya.lan.TuyaLanDiscovery
import uz.clubtime.data.tuya.lan.TuyaLanRegistry
import uz.clubtime.presentation.feature.shift.ShiftManager

/**
 * Reacts to every club switch: drops the old club's cached state and reruns
 * the data and push bootstrap against the new club.
 */
suspend fun CoroutineScope.observeClubSwitch(
    clubSwitch: ClubSwitch,
    sandbox: Boolean,
    scope: CoroutineScope,
    subscription: SubscriptionManager,
    lanDiscovery: TuyaLanDiscovery,
    lanRegistry: TuyaLanRegistry,
    reservations: ReservationRepository,
    shiftManager: ShiftManager,
    sessionStores: SessionStores,
    authSession: MutableState<Int>,
    pushRegistrar: PushRegistrar,
    syncManager: SyncManager,
) {
    clubSwitch.switched.collect {
        // Sandbox ignores switches entirely, keeping its cached state untouched.
        if (sandbox) return@collect
        // Wipe and store clearing run before either launch, so neither job reads the old club's
        // data.
        runCatching { syncManager.wipe() }
        sessionStores.clearAll()
        // This job and the push job below run concurrently; their syncNow calls may overlap.
        scope.launch {
            subscription.refresh()
            lanDiscovery.ensureStarted(scope)
            // A failure here aborts the rest of this job, including the session bump and registry
            // clear.
            reservations.loadOnce()
            reservations.start()
            shiftManager.reset()
            shiftManager.loadOnce()
            // Repopulate the room cache for the new club.
            runCatching { syncManager.syncNow() }
            // Bump the auth session so the cached identity is dropped.
            authSession.value += 1
            lanRegistry.clear()
        }
        // Rebind the device push token to the new club.
        scope.launch {
            // Sync and refresh failures are swallowed so the token is still rebound.
            runCatching { syncManager.syncNow() }
            runCatching { subscription.refresh() }
            pushRegistrar.register()
        }
    }
}
