package uz.clubtime.data.tuya.lan

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Tuya LAN buyruqlari uchun payload JSON’larini yaratadi.
 */
@StabilityInferred(parameters = 0)
object TuyaLanPayloads {
    private val json = Json

    /**
     * Komanda payload. Buyruq kodi = DP-CONTROL (7) yoki CONTROL_NEW (13). t — sekundlarda.
     */
    fun control(version: TuyaLanVersion, devId: String, dp: Int, on: Boolean, tSec: Long): Pair<Int, ByteArray> =
        control(version, devId, dp, JsonPrimitive(on), tSec)

    /**
     * Komanda payload (har qanday DP turi — bool/int/string). DP qiymati [value] ko‘rinishida
     * tayyor JsonPrimitive. Buyruq kodi = DP-CONTROL (7) yoki CONTROL_NEW (13).
     */
    fun control(version: TuyaLanVersion, devId: String, dp: Int, value: JsonPrimitive, tSec: Long): Pair<Int, ByteArray> {
        // V33 sends t as a string and repeats devId as uid; every other version sends t as a
        // number under protocol 5 with dps nested in data.
        return if (version == TuyaLanVersion.V33) {
            val payload = buildJsonObject {
                put("devId", devId)
                put("uid", devId)
                put("t", tSec.toString())
                // DP ids are JSON keys, so dp 1 becomes "dps": {"1": value}.
                putJsonObject("dps") { put(dp.toString(), value) }
            }
            // The Int is the command code, returned alongside the payload so the caller frames it
            // with the matching code.
            7 to payload.bytes()
        } else {
            // Yangi protokol — protocol 5, vaqt sekundda
            val payload = buildJsonObject {
                put("protocol", 5)
                put("t", tSec)
                putJsonObject("data") {
                    putJsonObject("dps") { put(dp.toString(), value) }
                }
            }
            13 to payload.bytes()
        }
    }

    /**
     * Holat so‘rovi payload’i: v3.3 uchun DP_QUERY (10), aks holda 16 bilan bo‘sh JSON.
     */
    fun query(version: TuyaLanVersion, devId: String, tSec: Long): Pair<Int, ByteArray> {
        // V33 queries need gwId, devId and uid all set to the device id; other versions take an
        // empty body with code 16.
        return if (version == TuyaLanVersion.V33) {
            val payload = buildJsonObject {
                put("gwId", devId)
                put("devId", devId)
                put("uid", devId)
                put("t", tSec.toString())
            }
            10 to payload.bytes()
        } else {
            // Bo‘sh JSON
            16 to "{}".encodeToByteArray()
        }
    }

    /**
     * Serialised with the default Json configuration, then encoded as UTF-8 bytes.
     */
    private fun JsonObject.bytes(): ByteArray =
        json.encodeToString(JsonObject.serializer(), this).encodeToByteArray()
}
