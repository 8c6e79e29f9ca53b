/*
 * Builds the shared Ktor HttpClient on an engine the caller supplies. Failed responses throw,
 * timeouts are bounded, and JSON is handled leniently. Each response's Date header resyncs
 * ServerClock, logging runs only in debug builds, and default headers carry auth, language and
 * device identity. The Authorization header is read from TokenStore as each request is built.
 */
package uz.clubtime.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.appPlatform
import uz.clubtime.core.util.appVersionCode
import uz.clubtime.core.util.appVersionName
import uz.clubtime.core.util.isDebugBuild
import uz.clubtime.core.util.osVersion
import uz.clubtime.core.util.parseHttpDateMillis

/**
 * Shared Ktor client; the platform engine is passed in by the caller.
 */
fun createHttpClient(engine: HttpClientEngine, tokenStore: TokenStore, prefs: AppPreferences): HttpClient =
    HttpClient(engine) {
        // Non-2xx responses make the call throw instead of returning, so callers must catch
        // failures.
        expectSuccess = true

        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
            // The total cap covers the whole exchange, so a slow transfer that keeps the socket
            // active still ends after 120 s.
            requestTimeoutMillis = 120_000
        }

        install(ContentNegotiation) {
            json(
                Json {
                    // Unknown server fields are skipped and loosely formatted JSON is accepted;
                    // properties are sent even when they equal their defaults.
                    ignoreUnknownKeys = true
                    isLenient = true
                    encodeDefaults = true
                },
            )
        }

        // Серверные часы: ServerClock синхронизируется по заголовку Date
        // каждого ответа.
        install(ResponseObserver) {
            // A missing or unparsable Date header leaves ServerClock as it was.
            onResponse { response ->
                response.headers[HttpHeaders.Date]
                    ?.let { dateHeader -> parseHttpDateMillis(dateHeader)?.let(ServerClock::sync) }
            }
        }

        // Debug build: basic request/response logging.
        install(Logging) {
            level = if (isDebugBuild()) LogLevel.INFO else LogLevel.NONE
        }

        defaultRequest {
            header(HttpHeaders.ContentType, ContentType.Application.Json)
            // The token is read per request, so a later set or clear applies to the next call;
            // with no token, no Authorization header is sent.
            tokenStore.current()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            // Every request carries language + device identity.
            header(HttpHeaders.AcceptLanguage, prefs.language.code)
            header("X-Device-Id", prefs.deviceId)
            header("X-Device-Name", prefs.deviceName)
            // Formatted as name then code, e.g. "1.4.2 (42)".
            header("X-App-Version", "${appVersionName()} (${appVersionCode()})")
            header("X-Platform", appPlatform())
            header("X-Os-Version", osVersion())
        }
    }
