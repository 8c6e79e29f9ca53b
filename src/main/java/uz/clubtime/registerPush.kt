package uz.clubtime

import kotlinx.coroutines.CoroutineScope
import uz.clubtime.core.push.PushRegistrar
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.sync.SyncManager

/**
 * Bootstrap the cache and register the device push token.
 * `syncNow`/`refresh` are best-effort: a failure never blocks push setup.
 */
suspend fun CoroutineScope.registerPush(
    pushRegistrar: PushRegistrar,
    syncManager: SyncManager,
    subscription: SubscriptionManager,
) {
    // Each step is wrapped so a failed sync or refresh still reaches push registration below.
    runCatching { syncManager.syncNow() }
    runCatching { subscription.refresh() }
    pushRegistrar.register()
}
