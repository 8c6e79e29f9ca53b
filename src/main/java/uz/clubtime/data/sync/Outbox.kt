package uz.clubtime.data.sync

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Единый Json для записи/чтения очереди (настройки в одном месте). */
internal val outboxJson = Json {
    // Old queued payloads stay readable after fields are removed, and default values are written
    // explicitly.
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** Закодировать payload операции в строку. */
internal fun OutboxPayload.encode(): String = outboxJson.encodeToString(this)

/** Раскодировать строку обратно в типизированный payload. */
internal fun decodeOutboxPayload(s: String): OutboxPayload = outboxJson.decodeFromString(s)

/** Call form used by the repositories: `encode(payload)`. */
@JvmName("encodePayload")
internal fun encode(payload: OutboxPayload): String = payload.encode()
