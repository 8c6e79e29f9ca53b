package uz.clubtime.data.tuya.lan

import kotlinx.serialization.json.JsonElement

/** Domain port for local (LAN) control of a Tuya device. */
interface LanSwitcher {
    /**
     * Returns a Result rather than throwing; timeoutMs bounds the whole exchange.
     */
    suspend fun setSwitch(target: LanTarget, dp: Int, on: Boolean, timeoutMs: Long = 2500L): Result<Unit>
    /** Write an integer DP; unsupported unless overridden. */
    suspend fun setNumber(target: LanTarget, dp: Int, value: Int, timeoutMs: Long = 2500L): Result<Unit> =
        Result.failure(UnsupportedOperationException("setNumber"))
    /**
     * Default implementation reports unsupported, so only overriding switchers can read DP values.
     */
    suspend fun queryDps(target: LanTarget, timeoutMs: Long = 2500L): Result<Map<String, JsonElement>> =
        Result.failure(UnsupportedOperationException("queryDps"))
}
