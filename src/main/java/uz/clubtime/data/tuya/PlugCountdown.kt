package uz.clubtime.data.tuya

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Extract a switch's "turn off after X time" countdown DP from its device model.
 * Tries the switch's own DP index first (switch_2 → `countdown_2`), then falls back
 * to `countdown_1` and `countdown`. null = model has no countdown.
 */
fun parseCountdownSpec(modelJson: String, switchCode: String?): CountdownSpec? {
    // Malformed JSON gives null, the same as a model with no countdown.
    val root = runCatching { Json.parseToJsonElement(modelJson).jsonObject }.getOrNull() ?: return null
    val props = root["services"]?.jsonArray.orEmpty()
        .flatMap { svc -> (svc as? JsonObject)?.get("properties")?.jsonArray.orEmpty().filterIsInstance<JsonObject>() }

    // "switch_2" gives "2"; "switch" or "switch_a" gives null, so only the fallbacks are tried.
    val index = switchCode?.substringAfter("switch_", "")?.takeIf { it.isNotBlank() && it.all { c -> c.isDigit() } }
    val wanted = listOfNotNull(index?.let { "countdown_$it" }, "countdown_1", "countdown")

    for (code in wanted) {
        val p = props.firstOrNull { it["code"]?.jsonPrimitive?.contentOrNull == code } ?: continue
        val dp = p["abilityId"]?.jsonPrimitive?.intOrNull ?: continue
        val type = p["typeSpec"] as? JsonObject
        // Skips only when the type is present and not "value"; a missing typeSpec or type is
        // accepted.
        if (type?.get("type")?.jsonPrimitive?.contentOrNull?.let { it != "value" } == true) continue
        // Defaults to 86400 when max is absent.
        val max = type?.get("max")?.jsonPrimitive?.intOrNull ?: 86400
        return CountdownSpec(code, dp, max)
    }
    return null
}
