/*
 * Queues analytics events in memory and posts them in JSON batches to the Google Analytics 4
 * Measurement Protocol. The public calls only hand a block to one daemon worker thread. Because of
 * that, the queue, user properties, user id and session fields are read and written only on that
 * thread, with no locking. Every 15 seconds, and once at JVM shutdown, flush sends up to 25 events
 * per POST. It removes them only after a 2xx response, so failed batches wait for the next tick.
 * The client id is kept in Preferences, so it stays the same across restarts.
 */
package uz.clubtime.core.analytics

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

import uz.clubtime.core.util.DesktopConfig
import uz.clubtime.core.util.DesktopProfile

/**
 * Отправка событий в Google Analytics 4 через Measurement Protocol (HTTP POST
 * на https://www.google-analytics.com/mp/collect).
 *
 * client_id — стабильный анонимный UUID установки (Preferences), переживает
 * рестарты. user_id — идентификатор пользователя, задаётся вызовом setUserId.
 */
internal class MeasurementProtocolSink(
    measurementId: String,
    apiSecret: String,
) : AnalyticsSink {

    private val url = URI.create(
        "https://www.google-analytics.com/mp/collect" +
            "?measurement_id=$measurementId&api_secret=$apiSecret",
    )
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()
    /**
     * A single thread means every queued block and every flush runs one at a time. Being a daemon,
     * it does not keep the JVM alive.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "analytics").apply { isDaemon = true }
    }
    private val clientId = clientId()
    /**
     * Any os.name that does not contain "Windows" (case-insensitive) is labelled mac.
     */
    private val os = if ((System.getProperty("os.name") ?: "").contains("Windows", true)) "windows" else "mac"
    private val queue = ArrayList<JsonObject>()
    private val userProps = HashMap<String, String>()
    private var userId: String? = null
    /**
     * Seconds since epoch at construction. event replaces it after a long idle gap.
     */
    private var sessionId = nowMs() / 1000
    private var lastEventMs = 0L

    init {
        // With fixed delay, the next flush starts 15 s after the previous one ends, so slow POSTs
        // never overlap.
        worker.scheduleWithFixedDelay(::flush, FLUSH_SEC, FLUSH_SEC, TimeUnit.SECONDS)
        // Waits at most 3 s for the final flush. A timeout or error is swallowed so shutdown
        // continues.
        Runtime.getRuntime().addShutdownHook(Thread { runCatching { worker.submit { flush() }.get(3, TimeUnit.SECONDS) } })
    }

    override fun event(name: String, params: Map<String, Any?>) = onWorker {
        val now = nowMs()
        // Новая сессия — только после простоя > SESSION_GAP_MS. engagement_time — время от
        // прошлого события (кэп 60с).
        if (lastEventMs != 0L && now - lastEventMs > SESSION_GAP_MS) sessionId = now / 1000
        // Example: the previous event was 45 min ago, so the gap of 2,700,000 ms exceeds
        // 1,800,000. A new session starts and engagement is capped to 60000. The very first event
        // reports 1.
        val engaged = if (lastEventMs == 0L) 1L else (now - lastEventMs).coerceIn(1, 60_000)
        lastEventMs = now
        val screen = params["screen_name"] as? String
        // screen_name also adds page_title and page_location, so the screen shows up as a page.
        val gaName = if (name == "screen_view") "page_view" else name
        val e = buildJsonObject {
            put("name", gaName)
            put("timestamp_micros", now * 1000)
            putJsonObject("params") {
                // Null values are dropped. Keys put later (page_title, session_id,
                // engagement_time_msec) replace same-named caller params.
                params.forEach { (k, v) -> if (v != null) put(k, toJson(v)) }
                if (screen != null) {
                    put("page_title", screen)
                    put("page_location", "https://desktop.analytics.example/$screen")
                }
                put("session_id", sessionId.toString())
                put("engagement_time_msec", engaged)
            }
        }
        if (queue.size >= MAX_QUEUE) queue.removeAt(0)   // фон-очередь ограничена: старое отбрасываем
        queue.add(e)
    }

    override fun setUserId(id: String?) = onWorker { userId = id }

    override fun setUserProperty(name: String, value: String?) = onWorker {
        if (value == null) userProps.remove(name) else userProps[name] = value
    }

    /**
     * Both scheduling errors and errors inside the block are swallowed. Callers return at once and
     * never see failures.
     */
    private fun onWorker(block: () -> Unit) { runCatching { worker.execute { runCatching(block) } } }

    private fun flush() {
        // Runs until the queue is empty or a batch fails. User properties, user id and device data
        // are read fresh for each batch.
        while (queue.isNotEmpty()) {
            // Copies without removing. Example: 60 queued events go out as 25, 25, then 10.
            val batch = queue.take(BATCH)
            val body = buildJsonObject {
                put("client_id", clientId)
                userId?.let { put("user_id", it) }
                putJsonObject("user_properties") {
                    (userProps + mapOf("os" to os, "app_version" to DesktopConfig.version))
                        .forEach { (k, v) -> putJsonObject(k) { put("value", v) } }
                }
                putJsonObject("device") {
                    put("category", "desktop")
                    put("operating_system", if (os == "windows") "Windows" else "Macintosh")
                    put("operating_system_version", System.getProperty("os.version") ?: "")
                    put("language", Locale.getDefault().toLanguageTag().lowercase())
                }
                // Страна из региона локали; передаётся только двухбуквенный код.
                Locale.getDefault().country.takeIf { it.length == 2 }?.let {
                    putJsonObject("user_location") { put("country_id", it) }
                }
                put("events", buildJsonArray { batch.forEach { add(it) } })
            }
            val req = HttpRequest.newBuilder(url)
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build()
            // Network exceptions and non-2xx codes both count as failure.
            val ok = runCatching {
                val code = http.send(req, HttpResponse.BodyHandlers.discarding()).statusCode()
                code in 200..299
            }.getOrDefault(false)
            if (!ok) return   // нет сети/ошибка — батч остаётся в очереди, повтор на след. тике
            // Safe to drop from the front only because nothing else touches the queue while flush
            // runs on the worker.
            repeat(batch.size) { queue.removeAt(0) }
        }
    }

    private fun toJson(v: Any): JsonPrimitive = when (v) {
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(if (v) 1 else 0)
        else -> JsonPrimitive(v.toString().take(100))   // строки обрезаются до 100 символов
    }

    private companion object {
        const val FLUSH_SEC = 15L
        const val BATCH = 25            // событий в одном POST
        const val MAX_QUEUE = 1000      // лимит фон-очереди
        const val SESSION_GAP_MS = 30 * 60_000L   // ≤30 мин между событиями = одна сессия
        fun nowMs(): Long = System.currentTimeMillis()

        fun clientId(): String {
            // Stored under a per-profile node, so each profile keeps its own id.
            val node = Preferences.userRoot().node("${DesktopProfile.prefsNode}_analytics")
            node.get("client_id", null)?.let { return it }
            val id = UUID.randomUUID().toString()
            node.put("client_id", id)
            // A failed flush is ignored. The id is still used for this run, but if it was not
            // saved, a new one may be generated next launch.
            runCatching { node.flush() }
            return id
        }
    }
}
