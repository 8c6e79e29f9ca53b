// Stand-in for the Tuya Cloud OpenAPI (the real region hosts can't be reached from here): a small
// in-memory Ktor server for the paths TuyaClient signs and calls: token, device list, device
// status, device commands (switch and countdown) and the thing model. Each region is served under
// /<region code>, so the region auto-detection works as against the real data centres: a project
// answers only in its own region. Requests are checked like the real cloud does (client_id, t,
// sign = HMAC-SHA256 over clientId [+ accessToken] + t + method\nsha256(body)\n\npath).
// Plug states live in memory; a running countdown switches its plug off when it runs out.
// Point the program at it with -Dclubtime.tuya.base=http://127.0.0.1:PORT (see TuyaRegion).
package uz.clubtime.stub.tuya

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.request.uri
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class TuyaCloudStub {
    class Plug(val id: String, val name: String, var online: Boolean, val localKey: String) {
        var on = false
        var countdown = 0
        var countdownEndsAt = 0L

        /** A countdown that has run out has switched the plug off. */
        fun settle(now: Long) {
            if (countdown > 0 && now >= countdownEndsAt) { on = false; countdown = 0 }
        }
    }

    class Project(val accessId: String, val secret: String, val region: String) {
        val plugs = linkedMapOf<String, Plug>()
    }

    private val projects = hashMapOf<String, Project>()
    private val tokens = hashMapOf<String, Pair<String, Long>>()   // token → (accessId, expiresAt)

    fun addProject(accessId: String, secret: String, region: String) = synchronized(this) {
        projects[accessId] = Project(accessId, secret, region)
    }

    fun addPlug(accessId: String, id: String, name: String, online: Boolean = true): Plug = synchronized(this) {
        Plug(id, name, online, UUID.randomUUID().toString().take(16)).also { projects.getValue(accessId).plugs[id] = it }
    }

    fun plug(id: String): Plug? = synchronized(this) {
        projects.values.firstNotNullOfOrNull { it.plugs[id] }?.also { it.settle(System.currentTimeMillis()) }
    }

    fun start(port: Int, wait: Boolean = false): EmbeddedServer<*, *> =
        embeddedServer(CIO, port = port, host = "127.0.0.1") {
            routing {
                // Each region is served as a path prefix on one host here, whereas the real Tuya
                // cloud gives each data centre its own host with no region segment in the path.
                route("/{region}") {
                    get("/v1.0/token") { call.answer(token = false) { p, _ -> issueToken(p) } }
                    get("/v1.0/iot-01/associated-users/devices") { call.answer { p, _ -> deviceList(p) } }
                    get("/v1.0/devices/{id}/status") { call.answer { p, _ -> status(plugOf(p, call)) } }
                    post("/v1.0/devices/{id}/commands") { call.answer { p, body -> command(plugOf(p, call), body) } }
                    get("/v2.0/cloud/thing/{id}/model") { call.answer { p, _ -> model(plugOf(p, call)) } }
                }
            }
        }.start(wait = wait)

    private class Refused(val code: Int, val msg: String) : Exception(msg)

    /** Checks the signature (and the token on signed calls), then answers in Tuya's envelope. */
    private suspend fun ApplicationCall.answer(token: Boolean = true, handle: (Project, String) -> JsonElement) {
        val body = receiveText()
        val region = parameters["region"].orEmpty()
        val path = request.uri.removePrefix("/$region")
        val out = try {
            val result = synchronized(this@TuyaCloudStub) {
                val clientId = request.headers["client_id"].orEmpty()
                // A project of another data centre is unknown here, as on the real cloud.
                val p = projects[clientId]?.takeIf { it.region == region } ?: throw Refused(1005, "clientId is invalid")
                val accessToken = request.headers["access_token"].orEmpty()
                if (token) {
                    val held = tokens[accessToken]
                    if (held == null || held.first != clientId || held.second < System.currentTimeMillis()) throw Refused(1010, "token invalid")
                }
                val stringToSign = "${request.httpMethod.value}\n${sha256(body)}\n\n$path"
                // The nonce is left out of the signed string, and the Signature-Headers line is
                // always empty, whereas the real cloud includes them when a client sends them; a
                // client that signs a nonce gets "sign invalid" from this stub.
                val expected = hmac(p.secret, clientId + (if (token) accessToken else "") + request.headers["t"].orEmpty() + stringToSign)
                if (request.headers["sign"] != expected) throw Refused(1004, "sign invalid")
                handle(p, body)
            }
            buildJsonObject { put("success", true); put("result", result); put("t", System.currentTimeMillis()) }
        } catch (e: Refused) {
            buildJsonObject { put("success", false); put("code", e.code); put("msg", e.msg); put("t", System.currentTimeMillis()) }
        }
        respondText(out.toString(), ContentType.Application.Json)
    }

    private fun issueToken(p: Project): JsonElement {
        val tok = UUID.randomUUID().toString().replace("-", "")
        tokens[tok] = p.accessId to System.currentTimeMillis() + 7_200_000L
        return buildJsonObject { put("access_token", tok); put("expire_time", 7200); put("uid", p.accessId) }
    }

    private fun plugOf(p: Project, call: ApplicationCall): Plug =
        p.plugs[call.parameters["id"]]?.also { it.settle(System.currentTimeMillis()) } ?: throw Refused(1106, "permission deny")

    private fun statusOf(d: Plug) = buildJsonArray {
        add(buildJsonObject { put("code", "switch_1"); put("value", d.on) })
        add(buildJsonObject { put("code", "countdown_1"); put("value", d.countdown) })
    }

    private fun deviceList(p: Project): JsonElement = buildJsonObject {
        put("devices", JsonArray(p.plugs.values.map { d ->
            d.settle(System.currentTimeMillis())
            buildJsonObject {
                put("id", d.id); put("name", d.name); put("category", "cz"); put("online", d.online)
                put("local_key", d.localKey); put("status", statusOf(d))
            }
        }))
        // The whole list always comes back in one page, whereas the real endpoint pages its
        // results through last_row_key.
        put("has_more", false)
    }

    private fun status(d: Plug): JsonElement = statusOf(d)

    private fun command(d: Plug, body: String): JsonElement {
        if (!d.online) throw Refused(2001, "device is offline")
        val commands = runCatching { Json.parseToJsonElement(body).jsonObject["commands"]!!.jsonArray }
            .getOrElse { throw Refused(1109, "param is illegal") }
        for (c in commands) {
            val code = c.jsonObject["code"]?.jsonPrimitive?.contentOrNull
            val value = c.jsonObject["value"] as? JsonPrimitive
            when (code) {
                "switch_1" -> d.on = value?.booleanOrNull ?: throw Refused(1109, "param is illegal")
                "countdown_1" -> {
                    val n = value?.intOrNull?.takeIf { it in 0..86400 } ?: throw Refused(1109, "param is illegal")
                    // The countdown reported back keeps the value that was set until it runs out,
                    // whereas a real plug reports the seconds it has left.
                    d.countdown = n
                    d.countdownEndsAt = System.currentTimeMillis() + n * 1000L
                }
                else -> throw Refused(2008, "command or value not support")
            }
        }
        return JsonPrimitive(true)
    }

    private fun model(d: Plug): JsonElement = buildJsonObject {
        val model = buildJsonObject {
            put("modelId", d.id)
            put("services", buildJsonArray {
                add(buildJsonObject {
                    put("properties", buildJsonArray {
                        add(buildJsonObject { put("abilityId", 1); put("code", "switch_1"); put("typeSpec", buildJsonObject { put("type", "bool") }) })
                        add(buildJsonObject {
                            put("abilityId", 9); put("code", "countdown_1")
                            put("typeSpec", buildJsonObject { put("type", "value"); put("min", 0); put("max", 86400) })
                        })
                    })
                })
            })
        }
        put("model", model.toString())
    }

    private fun sha256(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.encodeToByteArray()).joinToString("") { "%02x".format(it) }

    private fun hmac(key: String, s: String) = Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(key.encodeToByteArray(), "HmacSHA256")) }
        .doFinal(s.encodeToByteArray()).joinToString("") { "%02X".format(it) }
}

/** Args: port accessId secret region [plug names…]. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8078
    val stub = TuyaCloudStub()
    val accessId = args.getOrNull(1) ?: "stub-access-id"
    stub.addProject(accessId, args.getOrNull(2) ?: "stub-secret", args.getOrNull(3) ?: "eu")
    args.drop(4).forEachIndexed { i, name -> stub.addPlug(accessId, "plug${i + 1}", name) }
    println("Tuya cloud stand-in on http://127.0.0.1:$port (-Dclubtime.tuya.base=http://127.0.0.1:$port)")
    stub.start(port, wait = true)
}
