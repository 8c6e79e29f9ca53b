/*
 * Converts remote Tuya DTOs into app models: credentials become a TuyaLinkStatus, device entries
 * become TuyaDevice, and isoToMs turns optional ISO timestamps into epoch millis.
 */
package uz.clubtime.data.tuya

import kotlinx.datetime.Instant
import uz.clubtime.data.remote.dto.TuyaCredentialsDto
import uz.clubtime.data.remote.dto.TuyaDeviceDto
import uz.clubtime.domain.model.TuyaLinkState
import uz.clubtime.domain.model.TuyaLinkStatus

/**
 * A null status falls back to the UNKNOWN state's code, absent or unparseable timestamps become 0
 * through isoToMs, and missing error fields become empty strings.
 */
fun TuyaCredentialsDto.toLink(): TuyaLinkStatus = TuyaLinkStatus(
    status = status ?: TuyaLinkState.UNKNOWN.code,
    region = region,
    deviceCount = deviceCount,
    onlineCount = onlineCount,
    lastCheckedAt = isoToMs(checkedAt),
    lastOkAt = isoToMs(lastOkAt),
    lastErrorCode = lastErrorCode.orEmpty(),
    lastErrorMessage = lastError.orEmpty(),
)

/** Parses an ISO-8601 instant to epoch millis; `0` when absent or unparseable. */
fun isoToMs(iso: String?): Long = iso?.let { runCatching { Instant.parse(it).toEpochMilliseconds() }.getOrNull() } ?: 0L

/**
 * Copies each field one-to-one, with no defaults or conversion.
 */
fun TuyaDeviceDto.toDevice(): TuyaDevice = TuyaDevice(
    id = id,
    name = name,
    category = category,
    online = online,
    on = on,
    switchCode = switchCode,
)
