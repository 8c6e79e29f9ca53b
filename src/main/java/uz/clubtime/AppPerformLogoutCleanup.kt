package uz.clubtime

import uz.clubtime.core.network.TokenStore
import uz.clubtime.data.billing.SubscriptionManager
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.data.tuya.lan.TuyaLanDiscovery
import uz.clubtime.data.tuya.lan.TuyaLanRegistry
import uz.clubtime.domain.repository.AuthRepository
import uz.clubtime.presentation.feature.shift.ShiftManager

/**
 * Logout'dan keyingi tozalash. Logout xatosi tashqariga chiqadi, keyingi tozalash
 * qadamlaridagi xatolar e'tiborsiz qoldiriladi.
 */
suspend fun performLogoutCleanup(
    auth: AuthRepository,
    shiftManager: ShiftManager,
    tokenStore: TokenStore,
    subscription: SubscriptionManager,
    lanDiscovery: TuyaLanDiscovery,
    lanRegistry: TuyaLanRegistry,
    reservations: ReservationRepository,
) {
    // Runs first and is not wrapped, so a logout failure stops every later step, including clearing
    // the shift.
    auth.logout()
    // Each reset is isolated so one failing step cannot skip the remaining cleanup.
    runCatching { subscription.reset() }
    runCatching { lanDiscovery.stop() }
    runCatching { lanRegistry.clear() }
    runCatching { reservations.reset() }
    // Runs last and unwrapped; it is reached only if logout succeeded. The shift is cleared on this
    // device only: nothing is queued for the signed-out account.
    shiftManager.reset()
}
