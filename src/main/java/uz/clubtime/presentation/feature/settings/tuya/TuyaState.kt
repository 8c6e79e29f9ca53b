package uz.clubtime.presentation.feature.settings.tuya

import androidx.compose.runtime.internal.StabilityInferred
import uz.clubtime.data.remote.dto.TuyaVerifyDto
import uz.clubtime.data.tuya.TuyaDevice
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.TuyaLinkState
import uz.clubtime.domain.model.TuyaLinkStatus

/** UI state for the Tuya settings screen. */
@StabilityInferred(parameters = 0)
data class TuyaState(
    val accessId: String = "",
    val hasSecret: Boolean = false,
    val link: TuyaLinkStatus? = null,
    val realLogin: Boolean = false,
    val regionHint: String? = null,
    val rechecking: Boolean = false,
    val recheckFailure: TuyaFailure? = null,
    val devices: List<TuyaDevice> = emptyList(),
    val devicesLoading: Boolean = false,
    val devicesFailure: TuyaFailure? = null,
    val stations: List<Station> = emptyList(),
    /** Ids of devices with a toggle in flight. */
    val toggling: Set<String> = emptySet(),
    val toggleFailure: Pair<Long, String>? = null,
    val lanIds: Set<String> = emptySet(),
    val lanMode: String = "auto",
    val autoOffAtLimit: Boolean = true,
    val videoUrl: String = "",
    val wizId: String = "",
    val wizSecret: String = "",
    val verifying: Boolean = false,
    val verify: TuyaVerifyDto? = null,
    val verifyFailure: TuyaFailure? = null,
    val saved: Boolean = false,
) {
    /**
     * Connection is judged only by whether a secret is stored, not by the link status, so the
     * screen can show connected while link is null or still unknown.
     */
    val connected: Boolean get() = hasSecret
    /**
     * Null when no link status has been loaded yet; callers must handle null separately from any
     * TuyaLinkState value.
     */
    val linkState: TuyaLinkState? get() = link?.state
    /** Some plug was seen on the LAN lately and the LAN is not switched off. */
    val localAvailable: Boolean get() = lanMode != "cloud" && lanIds.isNotEmpty()
}
