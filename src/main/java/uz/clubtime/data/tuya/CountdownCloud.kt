package uz.clubtime.data.tuya

/** Cloud calls used to discover and run a plug's off-countdown. */
interface CountdownCloud {
    /**
     * A successful result may still carry null, meaning the model has no countdown.
     */
    suspend fun countdownSpec(deviceId: String): TuyaResult<CountdownSpec?>
    suspend fun sendNumber(deviceId: String, code: String, value: Int): TuyaResult<Unit>
}
