/*
 * Runs Google sign-in in the desktop browser. `start` cancels any earlier attempt, closes its
 * socket and runs a new attempt in its own coroutine, emitting the outcome to `results`. `runFlow`
 * builds the PKCE verifier, challenge and state, then listens on a free loopback port and opens
 * the consent page. It reads the redirect's request line and checks the state, then posts the code
 * and verifier to the token endpoint and returns the `id_token`. Every failure surfaces as an
 * exception whose message starts with "google_", apart from socket and HTTP errors.
 */
package uz.clubtime.core.util

import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Google sign-in on desktop: OAuth authorization-code flow with PKCE and a loopback redirect.
 * The browser opens Google's consent page, the redirect lands on a one-shot local socket, and the
 * code is exchanged for the ID token. `-Dclubtime.googleOAuthBase=URL` points both endpoints
 * (`URL/auth`, `URL/token`) at another sign-in server.
 */
class DesktopGoogleLogin(
    private val openBrowser: (String) -> Unit = { DesktopUrlOpener().open(it) },
) : GoogleNativeLogin {
    // `SupervisorJob` keeps one failed attempt from cancelling the scope for later ones.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // There is no replay, so an outcome emitted while nothing collects is lost. The one-slot
    // buffer lets `emit` return without waiting for a slow collector.
    private val _results = MutableSharedFlow<Result<String>>(extraBufferCapacity = 1)

    // False when no client id is configured.
    override val isAvailable: Boolean get() = DesktopConfig.googleClientId.isNotBlank()
    override val results: SharedFlow<Result<String>> = _results

    /** The running attempt and its loopback socket; a new [start] ends them, so only its own outcome is emitted. */
    private var attempt: Job? = null
    // Written by the attempt's IO thread and read by `start` on the caller's thread. Closing it
    // makes a blocked `accept` throw, which ends the earlier attempt.
    @Volatile private var server: ServerSocket? = null

    override fun start() {
        attempt?.cancel()
        server?.close()
        // `runCatching` also catches cancellation, so `ensureActive` stops a superseded attempt
        // from emitting its failure.
        attempt = scope.launch { runCatching { awaitOutcome(this) }.let { ensureActive(); _results.emit(it) } }
    }

    /** Runs the whole browser flow and returns the ID token. */
    suspend fun runFlow(): String = withContext(Dispatchers.IO) {
        val base = System.getProperty("clubtime.googleOAuthBase")?.trimEnd('/')
        val authUrl = base?.let { "$it/auth" } ?: "https://accounts.google.com/o/oauth2/v2/auth"
        val tokenUrl = base?.let { "$it/token" } ?: "https://oauth2.googleapis.com/token"
        // 32 random bytes give a 43-character verifier, and the challenge is the base64url SHA-256
        // of it, as "S256" requires.
        val verifier = b64(secureRandomBytes(32))
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val state = b64(secureRandomBytes(16))
        // Port 0 lets the OS pick a free port. The socket is bound only to the loopback address,
        // with a backlog of one, and `use` closes it on every exit.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).also { server = it }.use { server ->
            server.soTimeout = TIMEOUT_MS
            // The token exchange must send this same redirect string.
            val redirect = "http://127.0.0.1:${server.localPort}"
            openBrowser(
                authUrl + "?" + form(
                    "client_id" to DesktopConfig.googleClientId,
                    "redirect_uri" to redirect,
                    "response_type" to "code",
                    "scope" to "openid email profile",
                    "code_challenge" to challenge,
                    "code_challenge_method" to "S256",
                    "state" to state,
                ),
            )
            // Waits at most `TIMEOUT_MS` for a connection and then throws. Only the first
            // connection's first line is read. For example, "GET /?code=abc&state=xyz HTTP/1.1"
            // gives "/?code=abc&state=xyz" and then the query "code=abc&state=xyz".
            val query = server.accept().use { socket ->
                val line = socket.getInputStream().bufferedReader().readLine().orEmpty()
                // The fixed OK page is sent before the query is checked, so the tab shows it even
                // when sign-in failed.
                socket.getOutputStream().write(
                    "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nConnection: close\r\n\r\n<html><body>OK</body></html>".toByteArray(),
                )
                // A line with no path or no '?' yields an empty map. The state check then fails
                // with "google_state_mismatch" before the missing code is noticed.
                parseQuery(line.split(' ').getOrElse(1) { "" }.substringAfter('?', ""))
            }
            // For example, "error=access_denied" fails the flow with the message
            // "google_access_denied".
            query["error"]?.let { error("google_$it") }
            check(query["state"] == state) { "google_state_mismatch" }
            val code = query["code"] ?: error("google_no_code")
            val body = form(
                "code" to code,
                "client_id" to DesktopConfig.googleClientId,
                "client_secret" to DesktopConfig.googleClientSecret,
                "redirect_uri" to redirect,
                "grant_type" to "authorization_code",
                "code_verifier" to verifier,
            )
            // A blocking send, which is acceptable because the flow runs on `Dispatchers.IO`.
            val response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI(tokenUrl))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            // Any status other than 200, for example 400, fails with "google_token_400".
            check(response.statusCode() == 200) { "google_token_${response.statusCode()}" }
            Json.parseToJsonElement(response.body()).jsonObject["id_token"]?.jsonPrimitive?.content
                ?: error("google_no_id_token")
        }
    }

    // URL-safe alphabet without padding, as required for PKCE values and usable unescaped in URLs.
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    // Only the values are URL-encoded; the keys are fixed ASCII. For example, the scope "openid
    // email profile" becomes "openid+email+profile".
    private fun form(vararg pairs: Pair<String, String>) =
        pairs.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, Charsets.UTF_8) }

    // Pieces without '=' are dropped, only the values are decoded, and a repeated key keeps its
    // last value.
    private fun parseQuery(q: String): Map<String, String> = q.split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

    private companion object {
        /**
         * Two minutes for the browser redirect to arrive.
         */
        const val TIMEOUT_MS = 120_000
    }
}
