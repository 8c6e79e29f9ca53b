package uz.clubtime.data.tuya

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import uz.clubtime.data.tuya.lan.LanTarget

/** One LAN read of the device's switch DP: current state + liveness, for the device's own target. */
internal suspend fun refreshDevice(
    controller: PlugController, target: LanTarget?, d: TuyaDevice,
): TuyaDevice {
    // Callers must pass a non-null target.
    val dps = controller.lan.queryDps(target!!).getOrNull()
    val on = (dps?.get(controller.dpFor(d.id).toString()) as? JsonPrimitive)?.booleanOrNull
    // A failed query returns the device unchanged. A reply without a boolean switch value marks it
    // online but keeps the old on state.
    return if (dps == null) d else d.copy(on = on ?: d.on, online = true)
}
