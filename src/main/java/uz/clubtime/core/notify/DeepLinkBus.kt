package uz.clubtime.core.notify

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** In-app deep links (station focus, rental catalog, paywall), consumed by the navigation. */
class DeepLinkBus {
    private val _openStation = MutableStateFlow<String?>(null)
    val openStation: StateFlow<String?> = _openStation.asStateFlow()
    private val _openRentalCatalog = MutableStateFlow(false)
    val openRentalCatalog: StateFlow<Boolean> = _openRentalCatalog.asStateFlow()
    /** Promo/reason for the paywall; null = none. */
    private val _openPaywall = MutableStateFlow<String?>(null)
    val openPaywall: StateFlow<String?> = _openPaywall.asStateFlow()

    /**
     * StateFlow ignores equal values: opening the same station twice emits once until consume()
     * resets it to null.
     */
    fun openStation(stationId: String) { _openStation.value = stationId }

    /**
     * Clears the station and catalog links once navigation has acted, so they do not reopen; the
     * paywall is cleared apart.
     */
    fun consume() {
        _openStation.value = null
        _openRentalCatalog.value = false
    }

    fun consumePaywall() { _openPaywall.value = null }
}
