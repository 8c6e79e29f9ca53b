package uz.clubtime.data.tuya

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Returns an empty list when result is not an object or lacks a "devices" array. Entries without
 * an id are dropped after mapping, and a non-object entry throws.
 */
fun parseDevices(result: JsonElement): List<TuyaDevice> =
    ((result as? JsonObject)?.get("devices") as? JsonArray ?: emptyList()).map { d ->
        val o = d.jsonObject
        // first "switch*" status entry that carries a boolean value
        val sw = (o["status"] as? JsonArray ?: emptyList()).firstOrNull { s ->
            val eo = s as? JsonObject
            // A status entry that is not an object or has no code gets "", so it never matches.
            val code = eo?.get("code")?.jsonPrimitive?.content ?: ""
            code.startsWith("switch") && eo?.get("value")?.jsonPrimitive?.booleanOrNull != null
        }?.jsonObject
        // A device with no matching switch entry keeps on and switchCode null.
        TuyaDevice(
            id = o["id"]?.jsonPrimitive?.content ?: "",
            name = o["name"]?.jsonPrimitive?.content ?: "",
            category = o["category"]?.jsonPrimitive?.content ?: "",
            online = o["online"]?.jsonPrimitive?.booleanOrNull ?: false,
            on = sw?.get("value")?.jsonPrimitive?.booleanOrNull,
            switchCode = sw?.get("code")?.jsonPrimitive?.content,
            localKey = (o["local_key"] as? JsonPrimitive)?.contentOrNull,
        )
    }.filter { it.id.isNotBlank() }
