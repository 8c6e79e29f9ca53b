package uz.clubtime.data.billing

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Парсинг ошибки autopay → типизированный код: тело вида
 * `{"detail": "autopay:<code>"}`, `{"detail": "<code>"}` или `{"detail": {"code": "..."}}`.
 * Если явного кода нет, код выводится из HTTP-статуса [status].
 */
fun autopayErrorCode(status: Int, body: String): String {
    // A malformed or non-object body yields null here rather than throwing, so the status mapping
    // still applies.
    val detail = runCatching {
        lenientJson.parseToJsonElement(body).jsonObject["detail"]
    }.getOrNull()
    (detail as? JsonPrimitive)?.contentOrNull?.let { s ->
        if (s.startsWith("autopay:")) return s.removePrefix("autopay:")
        // A blank or space-containing detail is treated as human text and falls through to the
        // nested code or the status mapping.
        if (s.isNotBlank() && !s.contains(' ')) return s  // detail без пробелов — уже готовый код
    }
    (detail as? JsonObject)?.get("code")?.jsonPrimitive?.contentOrNull?.let { return it }
    // This fallback is reached only when the body has no usable code; 401 maps to network, not to
    // an auth error.
    return when (status) {
        401 -> AutopayErrors.NETWORK
        503 -> AutopayErrors.UNAVAILABLE
        422 -> "card_invalid"
        else -> "server_$status"
    }
}

// Терпимый JSON-декодер для разбора тела ошибки.
private val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }
