/*
 * Talks to a device cloud over signed HTTP requests. Each public operation goes through call. call
 * reads the stored credentials and gets a cached or freshly fetched token from validToken. rawCall
 * then signs and sends the request, unwraps the success/result envelope and passes the result
 * element to a per-call parse lambda. connect has to succeed first, because it is what stores the
 * access id, secret and region that call needs. A per-device switch-code map, filled from device
 * lists, preferences and /status probes, decides which command code setSwitch sends.
 */
package uz.clubtime.data.tuya

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import uz.clubtime.core.i18n.stringsFor
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.hmacSha256HexUpper
import uz.clubtime.core.util.sha256Hex

/**
 * Tuya Smart Cloud REST client.
 *
 * Auth: signed requests — HMAC-SHA256 over `clientId + accessToken + t +
 * stringToSign`, hex-uppercased, sent in headers.
 */
class TuyaClient(
    engine: HttpClientEngine,
    private val prefs: AppPreferences,
) : CountdownCloud {

    private val http = HttpClient(engine)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Guards the three token fields below. validToken holds it across the network fetch, so
     * concurrent callers wait for one refresh instead of each fetching their own.
     */
    private val tokenMutex = Mutex()

    /**
     * Null until the first successful token fetch. It is always written together with
     * tokenExpiresAt and tokenKey under tokenMutex.
     */
    private var cachedToken: String? = null
    /**
     * Epoch milliseconds from ServerClock at or after which the token counts as expired. The
     * initial 0 makes the first check refresh.
     */
    private var tokenExpiresAt: Long = 0L
    /**
     * The access id joined with the region code, e.g. "abc" and "xy" give "abcxy". Changing either
     * stored value makes the cached token stale.
     */
    private var tokenKey: String = ""

    // Per-device realtime switch DP code. Filled from the device list and
    // lazily via /status detection below.
    private val switchCodes = mutableMapOf<String, String>()

    /** Whether cloud credentials are stored. */
    fun isConfigured(): Boolean =
        prefs.tuyaAccessId != null && prefs.tuyaSecret != null && prefs.tuyaRegion != null

    /**
     * Authenticate. Validates [accessId]/[secret], fetches an access token,
     * and persists the credentials on success.
     *
     * Pass [region] to verify a known region quickly, or null to **auto-detect**:
     * we probe each region's token endpoint — whichever returns a token is the right one.
     */
    suspend fun connect(accessId: String, secret: String, region: TuyaRegion?): TuyaResult<TuyaRegion> {
        // With a null region, every TuyaRegion entry is tried in declaration order, and the first
        // one that yields a token is returned.
        val candidates = if (region != null) listOf(region) else TuyaRegion.entries
        // Only the error from the last region tried is reported.
        var lastErr = "connection failed"
        for (r in candidates) {
            when (val res = fetchToken(accessId, secret, r)) {
                is TuyaResult.Ok -> {
                    // Credentials are persisted only after a token has been obtained, so a failed
                    // connect leaves the stored values unchanged.
                    prefs.tuyaAccessId = accessId
                    prefs.tuyaSecret = secret
                    prefs.tuyaRegion = r.code
                    // Seeds the cache with the same key format validToken checks, so the next call
                    // reuses this token.
                    tokenMutex.withLock {
                        cachedToken = res.value.first
                        tokenExpiresAt = res.value.second
                        tokenKey = "$accessId${r.code}"
                    }
                    return TuyaResult.Ok(r)
                }
                is TuyaResult.Err -> lastErr = res.message
            }
        }
        return TuyaResult.Err(lastErr)
    }

    /** List the account's devices. */
    suspend fun devices(): TuyaResult<List<TuyaDevice>> = call(
        method = "GET",
        path = "/v1.0/iot-01/associated-users/devices?size=50",
        body = null,
    ) { result ->
        val list = parseDevices(result)
        // Every successful device listing refreshes the cached switch codes and the persisted
        // local keys as a side effect.
        rememberSwitchCodes(list)
        list
    }

    /** Harvest each device's realtime switch DP code + local key. */
    private fun rememberSwitchCodes(list: List<TuyaDevice>) {
        // Devices without a switch code are skipped. New entries overwrite existing ones for the
        // same id in both the in-memory and the persisted maps.
        list.mapNotNull { d -> d.switchCode?.let { d.id to it } }.toMap().takeIf { it.isNotEmpty() }?.let {
            switchCodes.putAll(it)
            // A failing preference write is swallowed. The in-memory map above has already been
            // updated.
            runCatching { prefs.tuyaSwitchCodes = prefs.tuyaSwitchCodes + it }
        }
        // Missing or blank local keys are skipped, and nothing is written when no device has one.
        list.mapNotNull { d -> d.localKey?.takeIf { it.isNotBlank() }?.let { d.id to it } }.toMap().takeIf { it.isNotEmpty() }?.let {
            runCatching { prefs.tuyaLocalKeys = prefs.tuyaLocalKeys + it }
        }
    }

    /** Switch a device on/off. Uses the cached switch DP code, probing once
     *  via /status when unknown; a stale cached code is forgotten so the next
     *  attempt re-detects. */
    suspend fun setSwitch(deviceId: String, on: Boolean): TuyaResult<Unit> {
        // Lookup order is memory, then preferences, then one /status probe, then the literal
        // "switch_1". A failed probe falls through to "switch_1" without caching anything.
        val code = switchCodes[deviceId]
            ?: prefs.tuyaSwitchCodes[deviceId]?.also { switchCodes[deviceId] = it }
            ?: (detectSwitchCode(deviceId) as? TuyaResult.Ok)?.value?.also { switchCodes[deviceId] = it }
            ?: "switch_1"
        // Boolean interpolation yields true/false. For example, code switch_1 with on=true gives
        // {"commands":[{"code":"switch_1","value":true}]}.
        val body = """{"commands":[{"code":"$code","value":$on}]}"""
        val res = call("POST", "/v1.0/devices/$deviceId/commands", body) { }
        // Any failure, whether from the network or the API, drops the code from both stores so the
        // next attempt runs the lookup chain again.
        if (res is TuyaResult.Err) {
            switchCodes.remove(deviceId)
            runCatching { prefs.tuyaSwitchCodes = prefs.tuyaSwitchCodes - deviceId }
        }
        return res
    }

    // MARK: - Countdown-device support

    /** Countdown DP spec for a device, derived from its cloud thing model. */
    override suspend fun countdownSpec(deviceId: String): TuyaResult<CountdownSpec?> =
        call("GET", "/v2.0/cloud/thing/$deviceId/model", null) { result ->
            val model = result.jsonObject["model"]?.jsonPrimitive?.contentOrNull ?: ""
            // Reads only the caches and never probes, so it stays null until devices, isOn or
            // setSwitch has learned this device's code.
            val switchCode = switchCodes[deviceId] ?: prefs.tuyaSwitchCodes[deviceId]
            parseCountdownSpec(model, switchCode)
        }

    /** Raw single-DP numeric write. */
    override suspend fun sendNumber(deviceId: String, code: String, value: Int): TuyaResult<Unit> =
        call(
            "POST", "/v1.0/devices/$deviceId/commands",
            """{"commands":[{"code":"$code","value":$value}]}""",
        ) { }

    /** Current switch state. */
    suspend fun isOn(deviceId: String): TuyaResult<Boolean> =
        call("GET", "/v1.0/devices/$deviceId/status", null) { result ->
            val entry = result.jsonArray.firstOrNull { el ->
                val c = el.jsonObject["code"]?.jsonPrimitive?.content ?: ""
                // Matches the first entry whose code starts with "switch" and whose value is a
                // boolean. Entries with switch-prefixed codes but non-boolean values are skipped.
                c.startsWith("switch") &&
                    el.jsonObject["value"]?.jsonPrimitive?.booleanOrNull != null
            } ?: error("switch topilmadi")
            // The found code is cached in memory only and is not persisted.
            switchCodes[deviceId] = entry.jsonObject["code"]!!.jsonPrimitive.content
            entry.jsonObject["value"]!!.jsonPrimitive.boolean
        }

    /** Probe /status for the boolean DP whose code starts with "switch". */
    private suspend fun detectSwitchCode(deviceId: String): TuyaResult<String> =
        call("GET", "/v1.0/devices/$deviceId/status", null) { result ->
            result.jsonArray.firstNotNullOfOrNull { el ->
                val o = el.jsonObject
                val c = o["code"]?.jsonPrimitive?.content ?: ""
                // Uses the same match as isOn, but when nothing matches it returns Ok("switch_1")
                // instead of an error.
                if (c.startsWith("switch") && o["value"]?.jsonPrimitive?.booleanOrNull != null) c
                else null
            } ?: "switch_1"
        }

    // MARK: - Auth plumbing

    /** GET a fresh access token for the given credentials and region. */
    private suspend fun fetchToken(
        accessId: String, secret: String, region: TuyaRegion,
    ): TuyaResult<Pair<String, Long>> =
        rawCall(region.base, accessId, secret, null, "GET", "/v1.0/token?grant_type=1", null) { result ->
            val o = result.jsonObject
            // A missing token throws here. rawCall catches the throw and returns it as Err.
            val tok = o["access_token"]?.jsonPrimitive?.content
                ?: error("token yo'q")
            // expire_time is in seconds. It defaults to 3600 when it is absent or not numeric.
            val expSec = o["expire_time"]?.jsonPrimitive?.content?.toLongOrNull() ?: 3600L
            // The expiry is set 60 s early. For example, expSec 7200 gives now + 7,140,000 ms.
            tok to (ServerClock.now().toEpochMilliseconds() + (expSec - 60) * 1000)
        }

    /**
     * Returns the cached token when its key matches and it has not expired. Otherwise it fetches a
     * new one and stores it. A failed fetch leaves the old cache fields as they were.
     */
    private suspend fun validToken(): TuyaResult<String> {
        // Error messages follow the app's language setting.
        val s = stringsFor(prefs.language)
        // Missing preferences produce localized errors before the lock is taken.
        val id = prefs.tuyaAccessId ?: return TuyaResult.Err(s.tuyaErrNoId)
        val secret = prefs.tuyaSecret ?: return TuyaResult.Err(s.tuyaErrNoSecret)
        val region = TuyaRegion.fromCode(prefs.tuyaRegion) ?: return TuyaResult.Err(s.tuyaErrNoRegion)
        return tokenMutex.withLock {
            val key = "$id${region.code}"
            // Refreshes when there is no token, the credentials or region have changed, or the
            // expiry time has passed.
            if (cachedToken == null || key != tokenKey || ServerClock.now().toEpochMilliseconds() >= tokenExpiresAt) {
                when (val r = fetchToken(id, secret, region)) {
                    is TuyaResult.Ok -> {
                        cachedToken = r.value.first
                        tokenExpiresAt = r.value.second
                        tokenKey = key
                        TuyaResult.Ok(r.value.first)
                    }
                    is TuyaResult.Err -> TuyaResult.Err(r.message)
                }
            } else {
                TuyaResult.Ok(cachedToken!!)
            }
        }
    }

    /** Signed API call using stored credentials + a valid token. */
    private suspend fun <T> call(
        method: String, path: String, body: String? = null, parse: (JsonElement) -> T,
    ): TuyaResult<T> {
        // Error messages follow the user's in-app language choice.
        val s = stringsFor(prefs.language)
        // Re-reads the same preferences as validToken, because signing needs the id and secret and
        // the URL needs the region base.
        val id = prefs.tuyaAccessId ?: return TuyaResult.Err(s.tuyaErrNoId)
        val secret = prefs.tuyaSecret ?: return TuyaResult.Err(s.tuyaErrNoSecret)
        val region = TuyaRegion.fromCode(prefs.tuyaRegion) ?: return TuyaResult.Err(s.tuyaErrNoRegion)
        val token = when (val t = validToken()) {
            is TuyaResult.Ok -> t.value
            is TuyaResult.Err -> return TuyaResult.Err(t.message)
        }
        return rawCall(region.base, id, secret, token, method, path, body, parse)
    }

    /** One signed request + envelope unwrap + decode. */
    private suspend fun <T> rawCall(
        base: String, accessId: String, secret: String, token: String?,
        method: String, path: String, body: String?, parse: (JsonElement) -> T,
    ): TuyaResult<T> = try {
        // The same timestamp goes into both the t header and the signed string, so they must not
        // be read separately.
        val t = ServerClock.now().toEpochMilliseconds().toString()
        // A body-less request is hashed as the empty string.
        val contentHash = sha256Hex(body ?: "")
        // The lines are the method, the body hash, an empty line and the path including its query.
        // For example: "GET\n<hash>\n\n/v1.0/token?grant_type=1".
        val stringToSign = "$method\n$contentHash\n\n$path"
        // For the token request, token is null, so only the id, timestamp and stringToSign are
        // signed.
        val sign = hmacSha256HexUpper(secret, accessId + (token ?: "") + t + stringToSign)

        val resp = http.request("$base$path") {
            this.method = HttpMethod.parse(method)
            header("client_id", accessId)
            header("t", t)
            header("sign", sign)
            header("sign_method", "HMAC-SHA256")
            // The access_token header is sent only on token-authenticated calls.
            token?.let { header("access_token", it) }
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
        val text = resp.bodyAsText()
        val root = json.parseToJsonElement(text).jsonObject
        // Only a JSON boolean true counts as success. A missing or non-boolean success field takes
        // the error branch.
        val success = root["success"]?.jsonPrimitive?.booleanOrNull == true
        if (success) {
            // A missing result is passed as JsonNull. Lambdas that ignore their argument, such as
            // the command writes, still succeed.
            TuyaResult.Ok(parse(root["result"] ?: JsonNull))
        } else {
            val msg = root["msg"]?.jsonPrimitive?.content ?: "noma'lum xato"
            val code = root["code"]?.jsonPrimitive?.content ?: ""
            println("[TuyaCloud] $method $path → $msg ($code)")
            // The API code, when present, is appended in parentheses to the message.
            TuyaResult.Err(if (code.isBlank()) msg else "$msg ($code)")
        }
    } catch (e: Exception) {
        // Network, JSON and parse-lambda exceptions all end here and become Err, so callers never
        // see a throw.
        println("[TuyaCloud] $method $path → ${e::class.simpleName}: ${e.message}")
        TuyaResult.Err(e.message ?: "tarmoq xatosi")
    }

}

/**
 * A non-object result or a missing devices array yields an empty list. Entries with a blank id are
 * dropped after mapping.
 */
fun parseDevices(result: JsonElement): List<TuyaDevice> =
    ((result as? JsonObject)?.get("devices") as? JsonArray ?: emptyList()).map { d ->
        val o = d.jsonObject
        // first "switch*" status entry that carries a boolean value
        val sw = (o["status"] as? JsonArray ?: emptyList()).firstOrNull { s ->
            val eo = s as? JsonObject
            val code = eo?.get("code")?.jsonPrimitive?.content ?: ""
            code.startsWith("switch") && eo?.get("value")?.jsonPrimitive?.booleanOrNull != null
        }?.jsonObject
        // Missing fields default to empty strings or false. on and switchCode stay null when no
        // boolean switch entry was found.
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
